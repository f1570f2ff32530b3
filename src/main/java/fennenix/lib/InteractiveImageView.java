/*
 * Paints a bitmap stretched into a given rectangle over the usual ImageView content; setImage
 * replaces both and invalidates, so the next onDraw repaints with them.
 */
package fennenix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

/** Shows an image scaled into its frame rectangle. */
public class InteractiveImageView extends ImageView {
Rect frame;
Bitmap image;

public InteractiveImageView(Context ctx, Rect frame, Bitmap image) { super(ctx); setImage(frame, image); }

public Bitmap getImage() { return image; }
public void setImage(Rect frame, Bitmap image) { this.frame = frame; this.image = image; invalidate(); }
@Override protected void onDraw(Canvas c) {
	super.onDraw(c);
	// A null source rect takes the whole bitmap, which is stretched to frame whatever its aspect
	// ratio.
	if (image != null && frame != null) c.drawBitmap(image, null, frame, null);
}
}
