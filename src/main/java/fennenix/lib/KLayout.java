/*
 * Builds screens in code on a RelativeLayout: each added view gets an id, the caller's rules and
 * the flow rules that chain it after the current key view, and text views take the stored text
 * defaults. Names map to ids through one static table shared by all instances, so a name gives the
 * same id in every layout and in findViewById(String). Static helpers read the screen size, set
 * the window style, show or hide the soft keyboard and finish the activity.
 */
package fennenix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A RelativeLayout that places each added view after the key view: below it and left-aligned in "v"
 * style, right of it and top-aligned in "h" style. Explicit rules, pairs of {verb, subject}, replace that flow on
 * the axis they cover. Text defaults set here apply to text views added later.
 */
public class KLayout extends RelativeLayout {
// Fresh ids start above every literal id the screens use (chars, 99, 124) and below aapt's ids.
static int nextID = 0x10000;
/**
 * Shared by every KLayout and filled lazily by ID; the synchronized methods guard it and the id
 * counter.
 */
static final HashMap<String, Integer> names = new HashMap<String, Integer>();
/**
 * The verbs that fix a view's vertical or horizontal position; CENTER_IN_PARENT sits in both
 * because it centres on both axes.
 */
static final int[] VERTICAL = {ABOVE, BELOW, ALIGN_BASELINE, ALIGN_TOP, ALIGN_BOTTOM, ALIGN_PARENT_TOP, ALIGN_PARENT_BOTTOM, CENTER_IN_PARENT, CENTER_VERTICAL};
static final int[] HORIZONTAL = {LEFT_OF, RIGHT_OF, ALIGN_LEFT, ALIGN_RIGHT, ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_IN_PARENT, CENTER_HORIZONTAL};
String style;
/**
 * key is the view the next one is placed after and last is the latest added id; both start at 0,
 * so the first view gets no flow rules.
 */
int key, last;
/**
 * A value of 0 means unset, so fully transparent black cannot be chosen as a text or background
 * colour.
 */
int textSize, textGravity, textColor, color;
Typeface typeface;
String textStyle = "";

public KLayout(Context ctx, String style) { super(ctx); setLayoutStyle(style); }

public static synchronized int ID(String name) {
	Integer id = names.get(name);
	// The first call for a name takes a fresh id; later calls return that same id.
	if (id == null) names.put(name, id = nextID());
	return id;
}
public int lastID() { return last; }
public KLayout setKey(int id) { key = id; return this; }
public KLayout setKey(String name) { return setKey(ID(name)); }
public KLayout setLayoutStyle(String style) { this.style = style; return this; }
public KLayout setTextSize(int size) { textSize = size; return this; }
public KLayout setTextTypeface(Typeface tf) { typeface = tf; return this; }
public KLayout setTextGravity(int gravity) { textGravity = gravity; return this; }
public KLayout setTextColor(int c) { textColor = c; return this; }
public KLayout setColor(int c) { color = c; return this; }
public KLayout setTextStyle(String s) { textStyle = s; return this; }
public View findViewById(String name) { return findViewById(ID(name)); }

/**
 * Measures through a throwaway TextView, which reads the int size as scaled pixels.
 */
public int getTextLineHeight(int size) {
	TextView tv = new TextView(getContext()); tv.setTextSize(size);
	return tv.getLineHeight();
}
static boolean covers(int[] rules, int[] axis) {
	// Only the verbs at even positions are checked; the odd entries are subjects.
	for (int i = 0; rules != null && i < rules.length; i += 2) for (int verb : axis) if (rules[i] == verb) return true;
	return false;
}
public void addView(View v, int[] rules, int w, int h) {
	// Views built elsewhere without an id get a fresh one, since flow rules and later keys refer
	// to ids.
	if (v.getId() == View.NO_ID) v.setId(nextID());
	// A size of 0 stands for WRAP_CONTENT; MATCH_PARENT and pixel sizes pass through.
	LayoutParams lp = new LayoutParams(w == 0 ? LayoutParams.WRAP_CONTENT : w, h == 0 ? LayoutParams.WRAP_CONTENT : h);
	// The i + 1 bound skips a trailing verb that has no subject.
	for (int i = 0; rules != null && i + 1 < rules.length; i += 2) lp.addRule(rules[i], rules[i + 1]);
	if (key != 0) {
		// Example in "v" style: rules {RIGHT_OF, x} cover the horizontal axis, so only BELOW key
		// is added and the view sits below key and right of x.
		boolean v2 = covers(rules, VERTICAL), h2 = covers(rules, HORIZONTAL);
		if (style.equalsIgnoreCase("h")) { if (!h2) lp.addRule(RIGHT_OF, key); if (!v2) lp.addRule(ALIGN_TOP, key); }
		else { if (!v2) lp.addRule(BELOW, key); if (!h2) lp.addRule(ALIGN_LEFT, key); }
	}
	addView(v, lp);
	// The new view becomes the key, so later additions chain after it.
	key = last = v.getId();
}
static synchronized int nextID() { return nextID++; }
<T extends View> T add(T v, int id, int[] rules, int w, int h) {
	// An id of 0 asks for a fresh id; a named id from ID is kept.
	v.setId(id != 0 ? id : nextID());
	if (v instanceof TextView) {
		TextView tv = (TextView) v;
		if (textSize > 0) tv.setTextSize(textSize);
		if (typeface != null) tv.setTypeface(typeface);
		if (textGravity != 0) tv.setGravity(textGravity);
		if (textColor != 0) tv.setTextColor(textColor);
		// Only "u" is read from the style string; it adds underlining.
		if (textStyle.contains("u")) tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	if (color != 0) v.setBackgroundColor(color);
	addView(v, rules, w, h);
	return v;
}
<T extends TextView> T text(T v, int id, int[] rules, int w, int h, String text) { v.setText(text); return add(v, id, rules, w, h); }
public TextView addTextView(int id, int[] rules, int w, int h, String text) { return text(new TextView(getContext()), id, rules, w, h, text); }
public TextView addTextView(String name, int[] rules, int w, int h, String text) { return addTextView(ID(name), rules, w, h, text); }
public TextView addTextView(int id, String text) { return addTextView(id, null, 0, 0, text); }
public TextView addTextView(String text) { return addTextView(0, text); }
public EditText addEditText(int id, int[] rules, int w, int h, String text) { return text(new EditText(getContext()), id, rules, w, h, text); }
public EditText addEditText(String name, int[] rules, int w, int h, String text) { return addEditText(ID(name), rules, w, h, text); }
public Button addButton(int id, int[] rules, int w, int h, String text) { return text(new Button(getContext()), id, rules, w, h, text); }
public Button addButton(String name, int[] rules, int w, int h, String text) { return addButton(ID(name), rules, w, h, text); }
public ImageView addImageView(int id, int[] rules, int w, int h) { return add(new ImageView(getContext()), id, rules, w, h); }
public ImageView addImageView(String name, int[] rules, int w, int h) { return addImageView(ID(name), rules, w, h); }
public View addDivider(int id, int[] rules, int w, int h) { return add(new View(getContext()), id, rules, w, h); }

//===========	SCREEN
public static Point getScreenSize(Activity act) {
	DisplayMetrics dm = act.getResources().getDisplayMetrics();
	return new Point(dm.widthPixels, dm.heightPixels);
}
public static void setScreenStyle(Activity act, String style) {
	if (style.contains("Vertical")) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	// requestWindowFeature only works before the activity sets its content view, so this must be
	// called early.
	if (style.contains("Titleless")) act.requestWindowFeature(Window.FEATURE_NO_TITLE);
	if (style.contains("Fullscreen")) act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
}
public static void showKeyboard(Activity act, EditText et) {
	et.requestFocus();
	((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
}
public static void hideKeyboard(Activity act, EditText et) {
	((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
}
public static void exitApp(Activity act) { act.finish(); }
}
