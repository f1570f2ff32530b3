/*
 * Loads bitmaps from a file path or a content Uri, optionally subsampled, mutable and turned
 * upright by their EXIF orientation. It also offers two drawing helpers: shrinking a rectangle to
 * an aspect ratio about its centre, and drawing a bar graph into a new bitmap.
 */
package fennenix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

public class KBitmap {
public static Bitmap loadImageFile(String path) { return loadImageFile(path, 0, ""); }
/** n above 1 reads every n-th pixel; options "mutable" and "autoRotate" (by the EXIF orientation). */
public static Bitmap loadImageFile(String path, int n, String options) {
	Bitmap bm = BitmapFactory.decodeFile(path, decodeOptions(n, options));
	if (bm == null || !options.contains("autoRotate")) return bm;
	// An unreadable EXIF block leaves the decoded bitmap unrotated rather than failing the load.
	try { return rotate(bm, new ExifInterface(path)); } catch (Exception e) { return bm; }
}
public static Bitmap loadImageFile(Context ctx, Uri uri, int n, String options) {
	Bitmap bm;
	try {
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		bm = BitmapFactory.decodeStream(in, null, decodeOptions(n, options)); in.close();
		if (bm == null || !options.contains("autoRotate")) return bm;
		in = ctx.getContentResolver().openInputStream(uri);
		bm = rotate(bm, new ExifInterface(in)); in.close();
	} catch (Exception e) { return null; }
	return bm;
}
static BitmapFactory.Options decodeOptions(int n, String options) {
	BitmapFactory.Options o = new BitmapFactory.Options();
	// An n of 0 or less means full size; BitmapFactory rounds other values down to a power of two,
	// so 3 samples like 2.
	o.inSampleSize = Math.max(1, n);
	o.inMutable = options.contains("mutable");
	return o;
}
static Bitmap rotate(Bitmap bm, ExifInterface exif) {
	int degrees;
	// Mirrored orientations fall to the default case and come back unturned.
	switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
	case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
	case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
	case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
	default: return bm;
	}
	Matrix m = new Matrix(); m.postRotate(degrees);
	// For 90 or 270 degrees the width and height swap: a 40x30 image becomes 30x40.
	return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
}
/** Shrinks r about its centre to the given width to height ratio. */
public static void adjustRect(Rect r, double widthToHeight) {
	int w = r.width(), h = r.height();
	// Example: a 200x100 rect at ratio 1.0 has 200 > 100, so w becomes 100 and h stays 100.
	if (w > h * widthToHeight) w = (int) Math.round(h * widthToHeight); else h = (int) Math.round(w / widthToHeight);
	// Offsetting from the old centre keeps the box centred: with left 0 and centreX 100, the new
	// edges are 50 and 150.
	r.set(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() - w / 2 + w, r.centerY() - h / 2 + h);
}
/** values run 0..1 from the bottom; style "bar" draws a bar each, side by side. */
public static Bitmap drawGraph(int w, int h, double[] values, int background, int foreground, String style) {
	Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	Canvas c = new Canvas(bm); c.drawColor(background);
	Paint p = new Paint(); p.setColor(foreground);
	float bw = w / (float) Math.max(1, values.length);
	// Each bar is bw pixels wide; a value of 0.25 on h = 100 fills from y 75 down to the bottom.
	for (int i = 0; i < values.length; i++) c.drawRect(i * bw, (float) (h - values[i] * h), (i + 1) * bw, h, p);
	return bm;
}
}
