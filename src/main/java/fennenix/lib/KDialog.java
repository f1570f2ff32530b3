package fennenix.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Alert dialogs on a light theme, so the menus' BLACK and LTGRAY items read well. Every dlg shows
 * its dialog and returns it; a choice reaches the OnClickListener as an index. A cancel of a list
 * does not; a cancel of the button dialog reports -1, which no button has.
 */
public class KDialog {
public interface OnClickListener { void onClick(int index); }

static AlertDialog.Builder builder(Context ctx, Drawable icon, String title, boolean cancelable) {
	AlertDialog.Builder b = new AlertDialog.Builder(ctx, android.R.style.Theme_Holo_Light_Dialog);
	if (icon != null) b.setIcon(icon);
	if (title != null) b.setTitle(title);
	return b.setCancelable(cancelable);
}
/** Reports the list item clicked, or the given button's index when that is not negative. */
static DialogInterface.OnClickListener report(final OnClickListener l, final int button) {
	return new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface d, int which) { if (l != null) l.onClick(button >= 0 ? button : which); } };
}
/** A message that closes itself after the given seconds; 0 keeps it open. */
public static AlertDialog splash(Context ctx, Drawable icon, String title, String msg, int seconds, boolean cancelable) {
	return splash(ctx, icon, title, msg, (double) seconds, cancelable);
}
public static AlertDialog splash(Context ctx, String msg, double seconds, boolean cancelable) {
	return splash(ctx, null, null, msg, seconds, cancelable);
}
static AlertDialog splash(Context ctx, Drawable icon, String title, String msg, double seconds, boolean cancelable) {
	final AlertDialog dlg = builder(ctx, icon, title, cancelable).setMessage(msg).show();
	if (seconds > 0) new Handler(ctx.getMainLooper()).postDelayed(new Runnable() {
		@Override public void run() { if (dlg.isShowing()) dlg.dismiss(); } }, (long) (seconds * 1000));
	return dlg;
}
public static AlertDialog dlg(Context ctx, Drawable icon, String title, String[] items, boolean cancelable, OnClickListener l) {
	return dlg(ctx, icon, title, items, (int[]) null, cancelable, l);
}
/** A list; each item is drawn in its colour from colors, when given. */
public static AlertDialog dlg(Context ctx, Drawable icon, String title, String[] items, final int[] colors, boolean cancelable, OnClickListener l) {
	AlertDialog.Builder b = builder(ctx, icon, title, cancelable);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(b.getContext(), android.R.layout.select_dialog_item, items) {
		@Override public View getView(int i, View v, ViewGroup parent) {
			TextView tv = (TextView) super.getView(i, v, parent);
			if (colors != null && i < colors.length) tv.setTextColor(colors[i]);
			return tv;
		} };
	return b.setAdapter(adapter, report(l, -1)).show();
}
/** A check list that stays open; each tick reports its index at once. */
public static AlertDialog dlg(Context ctx, Drawable icon, String title, String[] items, boolean[] checks, final OnClickListener l) {
	return builder(ctx, icon, title, true).setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
		@Override public void onClick(DialogInterface d, int which, boolean checked) { l.onClick(which); } }).show();
}
/** Up to three buttons, b0, b1 and b2 reporting 0, 1 and 2; a null button is left out; a cancel reports -1. */
public static AlertDialog dlg(Context ctx, Drawable icon, String title, String message, String b0, String b1, String b2, boolean cancelable, final OnClickListener l) {
	AlertDialog.Builder b = builder(ctx, icon, title, cancelable);
	if (message != null) b.setMessage(message);
	if (b0 != null) b.setPositiveButton(b0, report(l, 0));
	if (b1 != null) b.setNeutralButton(b1, report(l, 1));
	if (b2 != null) b.setNegativeButton(b2, report(l, 2));
	if (l != null) b.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override public void onCancel(DialogInterface d) { l.onClick(-1); } });
	return b.show();
}
public static AlertDialog dlg(Context ctx, Drawable icon, String title, View content, boolean cancelable) {
	return builder(ctx, icon, title, cancelable).setView(content).show();
}
}
