/*
 * An Android activity for choosing a folder of GPX region files, listing the waypoints or tracks
 * in one region, and adding or editing a waypoint through a degree/minute/second form with an
 * optional photo. The intent's mode decides the flow. 'L' and 'T' only pick a name to return to
 * the caller. 'S' saves a supplied location. 'E' browses and edits. Three screens share the
 * database path and layoutMode, and back steps between them. The path grows by one segment when a
 * region is chosen and shrinks on back. Static helpers convert DMS text and read and write GPX
 * through Xml.
 */
package fennenix.trax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import fennenix.lib.InteractiveImageView;
import fennenix.lib.KBitmap;
import fennenix.lib.KDialog;
import fennenix.lib.KLayout;
import fennenix.lib.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GPSDatabase extends Activity implements View.OnClickListener {
/**
 * Extension that marks region files. It filters the folder listing, and the region name is cut out
 * of a path between the last '/' and this suffix.
 */
String ext = ".gpx";
/**
 * database is the current path: the region folder while picking, with '/<region>.gpx' appended
 * once a region is chosen. folder keeps the starting path and is used to build photo paths.
 */
String database, folder;
/**
 * layoutMode is the screen shown ('P' pick, 'L' list, 'E' edit) and steers onBackPressed.
 * activityMode is the caller's mode char.
 */
int layoutMode, activityMode;
/**
 * A waypoint copied by a long press in the location list. Name and location are set together and
 * cleared after a paste into another region.
 */
String clipboardName; Location clipboardLoc;
/**
 * The edit screen's photo view. Each createEditLayout call replaces it, and the photo dialogs and
 * onActivityResult read it.
 */
InteractiveImageView photoView;
double[] trackPoints = null;
/**
 * Location handed in by the intent in 'S' mode, or in 'E' mode when a latitude extra is present,
 * and null otherwise. It prefills a new location's form.
 */
Location suppliedLoc;

//===========	LATLON FNS
public static void dbt(Context ctx, String s) { KDialog.splash(ctx, s, 1.5, true); }
public void dbt(String s) { KDialog.splash(this, s, 1.5, true); }

/**
 * Each entry adds its value divided by 60^i, so index 0 is degrees, 1 is minutes and 2 is seconds.
 * The first entry starting with N, E, S or W ends the scan and fixes the sign. Example:
 * {"45","30","36","South"} gives 45 + 0.5 + 0.01 = 45.51, which is returned as -45.51. Null or
 * empty entries are written back into the caller's array as "0".
 */
public static double text2Deg(String[] s) {
	//expects strings: DEG, [MIN], [SEC], [HEM] -- returns degrees decimal value for string array of DMS values
	double d = 0;
	for (int i = 0; i < s.length; i++) {
		//always expects degree value, and processes minutes & seconds
		if (s[i] == null || s[i].isEmpty()) s[i] = "0";
		char c = Character.toUpperCase(s[i].charAt(0));
		// Only the first character is tested, so a whole word such as the form's hemisphere button
		// text also matches.
		if (c == 'N' || c == 'E') return d;
		if (c == 'S' || c == 'W') return -d;
		// A negative degree entry makes d negative, so later minutes and seconds are subtracted to
		// grow its magnitude: {"-45","30"} gives -45.5.
		if (d >= 0) d += Double.parseDouble(s[i]) / Math.pow(60., i);
		else d -= Double.parseDouble(s[i]) / Math.pow(60., i);
	}
	return d;
}
/**
 * Each slot but the last gets the whole part as an integer, and the fraction times 60 carries into
 * the next slot. The last slot gets a fixed decimal format. Example: -33.5125 into 3 slots with
 * "NS" gives 33 deg; 0.5125*60 = 30.75 gives 30 min; 0.75*60 = 45.0 sec. The result is
 * {"33","30","45.0S"}.
 */
public static String[] deg2Text(double deg, String[] s, String pos_neg) {
	//expects s is a String[1..3] for output of: [DEG], [MIN], [SEC] -- returns s
	double d = deg; boolean neg = false;
	if (deg < 0) { d = -deg; neg = true; }
	// An array outside 1..3 slots would index past decPlaces, so it is returned untouched.
	if (s == null || s.length < 1 || s.length > 3) return s;
	// Indexed by array length minus one: 5 decimals when only degrees are written, 3 for minutes,
	// 1 for seconds.
	String[] decPlaces = {"%.5f", "%.3f", "%.1f"};
	for (int i = 0; i < s.length - 1; i++) {
		s[i] = String.valueOf((int) d);
		d = Math.abs((d - ((int) d)) * 60.);
	}
	s[s.length - 1] = String.format(Locale.US, decPlaces[s.length - 1], d);
	//check for '60.00000': nudge away from zero so the carry reaches the next whole unit
	if (s.length > 1 && s[s.length - 1].startsWith("60")) return deg2Text(deg + (neg ? -0.000001 : 0.000001), s, pos_neg);
	// The hemisphere letter is appended to the last slot. The first char of pos_neg is used for
	// zero or positive values, the second for negative. createEditLayout reads the letter and
	// strips it again.
	if (pos_neg != null && pos_neg.length() == 2) {
		if (neg) s[s.length - 1] += pos_neg.charAt(1);
		else s[s.length - 1] += pos_neg.charAt(0);
	}
	return s;
}
//===========	XML PARSING
public static Location getLocation(Node n) {
	//expects a <wpt> or <trkpt> node
	if (n == null) return null;
	// Builds a GPS-provider Location from the lat and lon attributes and the first <ele> child.
	// Altitude is left unset when no <ele> exists.
	Location loc = null;
	NamedNodeMap  attr = n.getAttributes();
	NodeList  kids = n.getChildNodes();
	String lat = attr.getNamedItem("lat").getTextContent();
	if (lat == null) return null;
	String lon = attr.getNamedItem("lon").getTextContent();
	if (lon == null) return null;
	String ele = null;
	// Only the first <ele> child is used; the loop stops there.
	for (int j = 0; kids != null && j < kids.getLength(); j++) {
		if (kids.item(j).getNodeName().equals("ele")) { ele = kids.item(j).getTextContent(); break; }
	}
	loc = new Location(LocationManager.GPS_PROVIDER);
	loc.setLatitude(Double.parseDouble(lat));
	loc.setLongitude(Double.parseDouble(lon));
	if (ele != null) loc.setAltitude(Double.parseDouble(ele));
	return loc;
}
public static Location getLocation(String file, String name) {
	if (file == null || name == null) return null;
	// Loads the whole file on every call and looks up the <wpt> whose <name> equals name. When the
	// lookup finds nothing, the null node makes the result null.
	return getLocation(Xml.find(Xml.load(new File(file)), "wpt", "name", name));
}
/**
 * Flattens every <trkpt> of every <trkseg> under a <trk> node into lat, lon, alt triples in
 * document order, so point k sits at indices 3k..3k+2.
 */
public static double[] getTrack(Node n) {
	if (n == null) return null;
	NodeList kids = n.getChildNodes();
	if (kids == null || kids.getLength() <= 0) return null;
	Location loc;
	ArrayList<Double> lst = new ArrayList<Double>();
	for (int i = 0; i < kids.getLength(); i++) {
		if (!kids.item(i).getNodeName().contentEquals("trkseg")) continue;
		NodeList points = kids.item(i).getChildNodes();
		if (points == null) continue;
		for (int j = 0; j < points.getLength(); j++) {
			if (!points.item(j).getNodeName().contentEquals("trkpt")) continue;
			loc = getLocation(points.item(j));
			if (loc == null) continue;
			lst.add(loc.getLatitude());
			lst.add(loc.getLongitude());
			lst.add(loc.getAltitude());
		}
	}
	// Unboxed into a primitive array. An empty result becomes null, so callers need to test only
	// for null.
	double[] db = new double[lst.size()];
	for (int i = 0; i < db.length; i++) db[i] = lst.get(i);
	return db.length > 0 ? db : null;
}
public static double[] getTrack(String file, String name) {
	return getTrack(file, name, null);
}
/**
 * When stats is given it needs five slots. [0] gets the summed horizontal distance in meters
 * between consecutive points, [1] the first altitude, [2] the highest, [3] the lowest and [4] the
 * last. Example: two points give six values. At i=2 the pair (db[0],db[1])-(db[3],db[4]) is
 * measured, and at i=5 there is no next point.
 */
public static double[] getTrack(String file, String name, double[] stats) {
	double[] db = null;
	if (file != null && name != null) db = getTrack(Xml.find(Xml.load(new File(file)), "trk", "name", name));
	if (db != null && stats != null) {
		stats[0] = 0; stats[1]=stats[2]=stats[3]=db[2]; stats[4]=db[db.length-1];
		// i walks the altitude slot of each triple (2, 5, 8...). i < length-1 holds only while a
		// following point exists, whose lat and lon sit at i+1 and i+2.
		for (int i = 2; i < db.length; i+=3) {
			if (i < db.length-1) {
				Location a = new Location(LocationManager.GPS_PROVIDER); a.setLatitude(db[i-2]); a.setLongitude(db[i-1]);
				Location b = new Location(LocationManager.GPS_PROVIDER); b.setLatitude(db[i+1]); b.setLongitude(db[i+2]);
				stats[0] += a.distanceTo(b);
			}
			if (db[i] > stats[2]) stats[2] = db[i];
			if (db[i] < stats[3]) stats[3] = db[i];
		}
	}
	return db;
}
//===========	ACTIVITY
@Override
public void onCreate(Bundle savedInstanceState) {
	trackPoints = null;
	// Intent extras: "folder" is the start path, "mode" the mode char, and "lat"/"lon"/"alt" a
	// location for 'S' or 'E'. A lowercase 'l' is folded to 'L' so later tests need only check
	// 'L'.
	database = getIntent().getStringExtra("folder");
	activityMode = getIntent().getCharExtra("mode", (char) 0);
	if (activityMode == 'l') activityMode = 'L';
	if (activityMode == 'S') {
		suppliedLoc = new Location(LocationManager.GPS_PROVIDER);
		suppliedLoc.setLatitude(getIntent().getDoubleExtra("lat", 0));
		suppliedLoc.setLongitude(getIntent().getDoubleExtra("lon", 0));
		suppliedLoc.setAltitude(getIntent().getDoubleExtra("alt", 0));
	} else if (activityMode == 'E') {
		// In 'E' mode, -999 marks an absent latitude because no real latitude has that value. Only
		// then does a new form start empty.
		if (getIntent().getDoubleExtra("lat", -999.) != -999.) {
			suppliedLoc = new Location(LocationManager.GPS_PROVIDER);
			suppliedLoc.setLatitude(getIntent().getDoubleExtra("lat", 0));
			suppliedLoc.setLongitude(getIntent().getDoubleExtra("lon", 0));
			suppliedLoc.setAltitude(getIntent().getDoubleExtra("alt", 0));
		} else suppliedLoc = null;
	} else suppliedLoc = null;
	clipboardName = null; clipboardLoc = null;
	folder = database;
	super.onCreate(savedInstanceState);
	KLayout.setScreenStyle(this, "Vertical Fullscreen");
	// A directory shows the region list, where new regions can be added except in 'L' and 'T'. Any
	// other path is treated as a region file and opens its list, or a new-location form for modes
	// other than 'L' and 'T'.
	File fh = new File(database); fh.mkdirs();
	if (fh.isDirectory()) createPickLayout(database, (!(activityMode == 'L' || activityMode == 'T')));
	else {
		if (activityMode == 'L' || activityMode == 'T') createLoadLayout();
		else createEditLayout(null, suppliedLoc);
	}
}
@Override
public void onBackPressed() {
	// The name field has id 'E' on the edit screen. On other screens the lookup gives null and the
	// keyboard is left alone.
	EditText et = (EditText) findViewById('E');
	if (et != null) KLayout.hideKeyboard(this, et);
	// Back unwinds one level. The pick screen exits; the edit screen in 'E' mode returns to its
	// location list. Any other screen drops the last path segment and shows that folder's regions,
	// so "/a/GPS/Hikes.gpx" becomes "/a/GPS".
	if (layoutMode == 'P') super.onBackPressed();
	else if (layoutMode == 'E' && activityMode == 'E') createLoadLayout();
	else {
		database = database.substring(0, database.lastIndexOf('/'));
		createPickLayout(database, (!(activityMode == 'L' || activityMode == 'T')));
	}
}
//===========	PICK DATABASE
public void createPickLayout(final String folder, final boolean addNew) {
	// Builds the region list for folder: an optional field for adding a region, then one button
	// per .gpx file in case-insensitive order, labeled without its extension. If the folder cannot
	// be listed, the activity ends.
	layoutMode = 'P';
	this.setTitle(R.string.gps_regions);
	String[] lst;
	File fh = new File(folder);
	try { lst = fh.list(); }
	catch (Exception e) { this.finish(); return; }
	if (lst == null) { this.finish(); return; }
	ScrollView sv;
	LinearLayout layout;
	EditText et;
	Button button;
	Arrays.sort(lst, new Comparator<String>() {
		public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
		} } );
	int count = 0;
	layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.VERTICAL);
	// Pressing Done creates '<folder>/<text>.gpx' and rebuilds this screen so the new region
	// shows. Blank text is ignored and errors are swallowed.
	if (addNew) {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		et = new EditText(this);
		et.setHint(R.string.gps_add_new_region);
		et.setSingleLine(true);
		layout.addView(et);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int a, KeyEvent e) {
				try {
					if (a == EditorInfo.IME_ACTION_DONE) {
						String s = ((EditText) v).getText().toString().trim();
						if (s.length() == 0) return false;
						createDatabase(folder + "/" + s + ext);
						createPickLayout(folder, addNew);
					}
				} catch (Exception e2) { }
				return false;
			} } );
	}
	for (String s : lst) if (s.toLowerCase().endsWith(ext)) {
		button = new Button(this); button.setText(s.substring(0, s.lastIndexOf('.')));
		// In pick-only modes an empty file has nothing to choose, so its button is disabled.
		if (!addNew && (new File(folder + "/" + s)).length() == 0) { button.setEnabled(false); }
		else button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// database is the folder at this point, so appending gives the region file
					// path that later screens read. 'S' goes straight to the form to save the
					// supplied location.
					database += "/" + ((Button) v).getText().toString() + ext;
					if (activityMode != 'S') { createLoadLayout(); }
					else createEditLayout(null, suppliedLoc);
				} } );
		if (activityMode == 'E') button.setOnLongClickListener(new View.OnLongClickListener() {
					@Override public boolean onLongClick(View v) {
						final String txt = ((Button) v).getText().toString();
						final String[] actions = {getString(R.string.gps_delete), getString(R.string.gps_cancel)};
						final String[] actionsEx = {getString(R.string.gps_paste) + " \"" + (clipboardName != null? clipboardName : "?") + "\"", getString(R.string.gps_delete), getString(R.string.gps_cancel)};
						KDialog.dlg(GPSDatabase.this, getResources().getDrawable(R.drawable.ic_launcher), txt, (clipboardName != null? actionsEx : actions), true, new KDialog.OnClickListener() {
							@Override public void onClick(int i) {
								// The paste item comes first only when the clipboard holds a name,
								// so the index shifts down by one. With a clipboard, items 0/1/2
								// become paste -1, delete 0 and cancel 1. Without one, delete is
								// already 0.
								if (clipboardName != null) i -= 1;
								switch (i) {
								case -1: // paste
									// A name that already exists in the target region needs a
									// confirmed replace. After a completed paste the clipboard is
									// emptied.
									if (searchDatabase(new File(database + "/" + txt + ext), clipboardName)) {
										KDialog.dlg(GPSDatabase.this, null, null, getString(R.string.gps_location) + " \"" + clipboardName + "\" " + getString(R.string.gps_already_exists), getString(R.string.gps_replace), null, getString(R.string.gps_cancel), true, new KDialog.OnClickListener() {
											@Override
											public void onClick(int n) {
												switch (n) {
												case 0: { addToDatabase(new File(database + "/" + txt + ext), clipboardName, clipboardLoc, GPSDatabase.this); clipboardName = null; clipboardLoc = null; break; }
												}	} } );
									} else { addToDatabase(new File(database + "/" + txt + ext), clipboardName, clipboardLoc, GPSDatabase.this); clipboardName = null; clipboardLoc = null; }
									break;
								case 0: // delete
									// Deletion needs the MainActivity.allowDelete option.
									// Otherwise a splash names the option and nothing is removed.
									if (!MainActivity.allowDelete) { dbt("<" + getString(R.string.app_options) + "/" + getString(R.string.app_options_allow_delete) + "> " + getString(R.string.gps_disabled)); break; }
									KDialog.dlg(GPSDatabase.this, null, null, getString(R.string.gps_delete_region) + "\"" + txt + "\" ?", getString(R.string.gps_delete), null, getString(R.string.gps_cancel), true, new KDialog.OnClickListener() {
										@Override
										public void onClick(int n) {
											switch (n) {
											case 0: {
												// Removes the whole region file, then rebuilds the
												// list so its button disappears.
												boolean b = (new File(database + "/" + txt + ext)).delete();
												dbt(b ? getString(R.string.gps_region_deleted) : getString(R.string.gps_error));
												createPickLayout(database, addNew);
												break; }
											}	} } );
									break;
								}
							} } );
						return true;
					} } );
		layout.addView(button);
		count++;
	}
	// When there is nothing to pick and no way to add a region, the activity closes after a
	// splash.
	if (count == 0 && !addNew) { dbt(getString(R.string.gps_no_database)); this.finish(); }
	else {
		sv = new ScrollView(this);
		sv.setFillViewport(true);
		sv.addView(layout);
		this.setContentView(sv);
	}
}
//===========	LOAD DATABASE
public void createLoadLayout() {
	// Lists the names in the chosen region through readDatabase: tracks in 'T' mode, waypoints
	// otherwise. The title is the file name between the last '/' and the extension.
	layoutMode = 'L';
	this.setTitle((database.substring(database.lastIndexOf("/") + 1, database.indexOf(ext))));
	ScrollView sv;
	LinearLayout layout;
	Button button;
	layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.VERTICAL);
	String[] lst = readDatabase(new File(database));
	if (lst == null) lst = new String[0];
	// A region whose name starts with '!' keeps the file's order instead of being sorted.
	if (!(database.substring(database.lastIndexOf("/") + 1, database.indexOf(ext)).startsWith("!")))
	Arrays.sort(lst, new Comparator<String>() {
		public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
		} } );
	if (activityMode == 'L' || activityMode == 'T') {
		// A pick mode with nothing to choose steps back to the region list.
		if (lst.length == 0 && suppliedLoc == null) {
			dbt(getString(R.string.gps_no_database));
			database = database.substring(0, database.lastIndexOf("/"));
			createPickLayout(database, false);
			return;
		}
	} else {
		// Modes other than 'L' and 'T' get a first button that opens a blank form. The form is
		// prefilled with the supplied location when there is one.
		button = new Button(this); button.setText(R.string.gps_add_new_location);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				createEditLayout(null, suppliedLoc);
			} } );
		layout.addView(button);
	}
	for (String s : lst) {
		button = new Button(this); button.setText(s);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final String txt = ((Button) v).getText().toString();
				// Pick modes hand the name back to the caller. Otherwise the waypoint is reloaded
				// from the file and opened in the form.
				if (activityMode == 'L' || activityMode == 'T') returnResult(txt);
				else createEditLayout(txt, getLocation(database, txt));
			} } );
		if (activityMode == 'E') button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				final String txt = ((Button) v).getText().toString();
				KDialog.dlg(GPSDatabase.this, getResources().getDrawable(R.drawable.ic_launcher), txt, new String[] {getString(R.string.gps_copy), getString(R.string.gps_delete), getString(R.string.gps_cancel)}, true, new KDialog.OnClickListener() {
					@Override public void onClick(int i) {
						switch (i) {
						// Copy stores both name and location, so a long press on a region in the
						// pick screen can paste it.
						case 0: clipboardLoc = getLocation(database, clipboardName = txt); break;
						case 1:
							if (!MainActivity.allowDelete) { dbt("<" + getString(R.string.app_options) + "/" + getString(R.string.app_options_allow_delete) + "> " + getString(R.string.gps_disabled)); break; }
							KDialog.dlg(GPSDatabase.this, null, null, getString(R.string.gps_delete_location) + "\"" + txt + "\" ?", getString(R.string.gps_delete), null, getString(R.string.gps_cancel), true, new KDialog.OnClickListener() {
								@Override
								public void onClick(int n) {
									switch (n) {
									// The list is rebuilt so the deleted name disappears.
									case 0: { deleteFromDatabase(new File(database), txt, GPSDatabase.this); createLoadLayout(); break; }
									}	} } );
							break;
						}
					} } );
				return true;
			} } );
		layout.addView(button);
	}
	sv = new ScrollView(this);
	sv.setFillViewport(true);
	sv.addView(layout);
	this.setContentView(sv);
}
//===========	SAVE DATABASE
public void createEditLayout(String name, Location loc) {
	// A null name means a new waypoint. loc, when given, fills the degree, minute, second and
	// hemisphere fields and the altitude.
	layoutMode = 'E';
	if (name == null) name = "";
	this.setTitle((database.substring(database.lastIndexOf("/") + 1, database.indexOf(ext))));
	// Hemisphere labels default to North and West. They change only when loc's converted text ends
	// in 'S' or 'E'.
	String[] lat_nums = { "", "", "" }; String lat_unit = getString(R.string.gps_north);
	String[] lon_nums = { "", "", "" }; String lon_unit = getString(R.string.gps_west);
	String[] alt_nums = { "", "", "" }; String alt_unit = MainActivity.metric ? "meters" : "feet";
	if (loc != null) {
		// deg2Text appends 'N'/'S' or 'E'/'W' to the seconds slot. The letter picks the label and
		// is then cut off so the field holds only the number.
		deg2Text(loc.getLatitude(), lat_nums, "NS"); if (lat_nums[2].endsWith("S")) lat_unit = getString(R.string.gps_south);
		deg2Text(loc.getLongitude(), lon_nums, "EW"); if (lon_nums[2].endsWith("E")) lon_unit = getString(R.string.gps_east);
		lat_nums[2] = lat_nums[2].substring(0, lat_nums[2].length() - 1); lon_nums[2] = lon_nums[2].substring(0, lon_nums[2].length() - 1);
		// Altitude is converted for display by MainActivity.vDistance and rounded to whole units.
		// The unit label follows MainActivity.metric.
		double alt = MainActivity.vDistance(loc.getAltitude());
		alt_nums[0] = String.format("%d", Math.round(alt));
	}
	//===========	LAYOUT
	final int colWidth = 60, rowHeight = 50;
	boolean hintAndFillButton = false;
	boolean test = true;
	EditText et;
	TextView b;
	KLayout layout = new KLayout(this, "v");
	layout.setTextSize(14).setTextTypeface(Typeface.MONOSPACE).setTextGravity(Gravity.CENTER_VERTICAL);
	// With test true, the Save and Cancel labels are laid out here. Clear appears only for a new
	// name with a location in 'E' mode. All three reach onClick through their char ids.
	if (test) {
		if (loc != null && name.isEmpty() && activityMode == 'E') {
			b = layout.addTextView('X', new int[] {10, 94, 14, 94}, 120, rowHeight, "[Clear]");
			b.setTextSize(16); b.setTextColor(0xFFFFFFFF); b.setBackgroundColor(0xFF000000); b.setGravity(Gravity.CENTER);
			b.setOnClickListener(this);
		}
		b = layout.addTextView('S', new int[] {10, 94, 9, 94}, 120, rowHeight, "[Save]");
		b.setTextSize(16); b.setTextColor(0xFF00FF00); b.setBackgroundColor(0xFF000000); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		b.setOnClickListener(this);
		b = layout.addTextView('C', new int[] {10, 94, 11, 94}, 120, rowHeight, "[Cancel] ");
		b.setTextSize(16); b.setTextColor(0xFFFF0000); b.setBackgroundColor(0xFF000000); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		b.setOnClickListener(this);
		layout.setKey('S');
	}
	//===========	REST OF LAYOUT
	if (name.isEmpty() && !hintAndFillButton) layout.addTextView("Enter location name:");
	et = layout.addEditText('E', null, LayoutParams.FILL_PARENT, rowHeight, name);
	et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	// A new name is prefilled with the current date and time and selected, so typing replaces it,
	// and the keyboard is opened.
	if (name.isEmpty()) {
		if (hintAndFillButton) { et.setHint("enter location name..."); }
		else {
			String dateStamp = new SimpleDateFormat("yyyy.MM.dd@HH:mm:ss").format(Calendar.getInstance().getTime());
			et.setText(dateStamp); et.setSelection(0, dateStamp.length());
		}
		KLayout.showKeyboard(this, et);
	}
	if (hintAndFillButton && activityMode == 'S') {
		b = layout.addButton(0, null, 0, rowHeight, getString(R.string.gps_fill_date_time));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ((EditText) findViewById('E')).setText((new SimpleDateFormat("yyyy.MM.dd@HH:mm:ss").format(Calendar.getInstance().getTime()))); }
		});
	}
	layout.addTextView("SPACER", null, 40, rowHeight, "");
	layout.setLayoutStyle("h").setTextColor(0xFFFFFFFF).setTextGravity(Gravity.CENTER | Gravity.BOTTOM);
	layout.addTextView("DEG", null, colWidth, rowHeight, "Deg"); layout.addTextView("MIN", null, colWidth, rowHeight, "Min");
	layout.addTextView("SEC", null, colWidth, rowHeight, "Sec");  layout.addTextView("HEM", null, colWidth, rowHeight, "Hem");
	layout.setLayoutStyle("v").setKey("SPACER").setTextGravity(Gravity.CENTER_VERTICAL);
	layout.addTextView("LAT", null, 40, rowHeight, "Lat:"); layout.addTextView("LON", null, 40, rowHeight, "Lon:"); layout.addTextView("ELEV", null, 40, rowHeight, "Alt:");
	layout.setLayoutStyle("h").setKey("LAT").setTextColor(0).setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	et = layout.addEditText("LATD", null, colWidth, rowHeight, lat_nums[0]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	et = layout.addEditText("LATM", null, colWidth, rowHeight, lat_nums[1]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	et = layout.addEditText("LATS", null, colWidth, rowHeight, lat_nums[2]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	// The hemisphere button text is passed whole to text2Deg, which reads only its first letter
	// for the sign.
	b = layout.setTextGravity(Gravity.CENTER).addButton("LATU", null, 90, rowHeight, lat_unit);
	b.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			((Button) v).setText(((Button) v).getText().toString().equals("North") ? "South" : "North");
		} } );
	layout.setKey("LON").setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	et = layout.addEditText("LOND", null, colWidth, rowHeight, lon_nums[0]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	et = layout.addEditText("LONM", null, colWidth, rowHeight, lon_nums[1]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	et = layout.addEditText("LONS", null, colWidth, rowHeight, lon_nums[2]); et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	b = layout.setTextGravity(Gravity.CENTER).addButton("LONU", null, 90, rowHeight, lon_unit);
	b.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			((Button) v).setText(((Button) v).getText().toString().equals("West") ? "East" : "West");
		} } );
	layout.setKey("ELEV").setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	// Altitude takes whole numbers only, at most five characters.
	et = layout.addEditText("ALT", null, 90, rowHeight, alt_nums[0]); et.setInputType(InputType.TYPE_CLASS_NUMBER); et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
	b = layout.setTextGravity(Gravity.CENTER).addButton("ALTU", null, 90, rowHeight, alt_unit);
	b.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			((Button) v).setText(((Button) v).getText().toString().contentEquals("feet") ? "meters" : "feet");
		} } );
	// Camera icon: a tap attaches or replaces the photo, and a long press deletes it after
	// confirmation.
	ImageView iv = layout.addImageView("CAM", new int[] {7, KLayout.ID("LONU")}, 90, rowHeight);
	iv.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.camera)); iv.setPadding(6, 6, 6, 6);
	iv.setOnLongClickListener(new View.OnLongClickListener() {
		@Override public boolean onLongClick(View v) {
			if (photoView.getImage() != null) KDialog.dlg(GPSDatabase.this, null, "Location photo", "Permanently delete photo?", "Delete", null, "Cancel", true, new KDialog.OnClickListener() {
				@Override public void onClick(int which) {
					switch (which) {
					case 0: {
						try { new File(photoFile()).delete(); } catch (Exception e) { break; }
						photoView.setImage(null, null); photoView.invalidate();
						break; }
					}	} } );
			return true;
		} } );
	iv.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			String name = ((EditText) findViewById('E')).getText().toString().trim();
			// The photo file is named after the location, so a name is required first.
			if (name.isEmpty()) { dbt(getString(R.string.gps_error) + ": " + getString(R.string.gps_no_name)); return; }
			KDialog.dlg(GPSDatabase.this, null, "Location photo", (((photoView.getImage() == null)? "Attach" : "Replace") + " location photo using:"), "Camera", null, "Gallery", true, new KDialog.OnClickListener() {
				@Override public void onClick(int which) {
					switch (which) {
					case 0: {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes straight into the photo path after its folder is made.
						// The 'C' result then reloads that file.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFile(true))));
						startActivityForResult(intent, 'C');
						break; }
					case 1: {
						KDialog.dlg(GPSDatabase.this, null, "Permanently delete photo?", null, "Delete", null, "Cancel", true, new KDialog.OnClickListener() {
							@Override public void onClick(int which) {
								switch (which) {
								case 0: {
									try { new File(photoFile()).delete(); } catch (Exception e) { break; }
									photoView.setImage(null, null); photoView.invalidate();
									break; }
								}	} } );
						break; }
					case 2: {
						// The gallery result arrives under 'G', where the picked image is shown
						// and copied into the photo path.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 'G');
						break; }
				}	} } );
		} } );
	//load image into InteractiveImageView
	Bitmap bm = KBitmap.loadImageFile(photoFile(name), 0, "autoRotate");
	// 350 pixels of screen height are left for the form. When a photo exists, the rect is fitted
	// to its aspect ratio.
	int ww = KLayout.getScreenSize(this).x, hh = KLayout.getScreenSize(this).y - 350;
	Rect r = new Rect(0,0,ww,hh);
	if (bm != null) KBitmap.adjustRect(r, bm.getWidth() / (double) bm.getHeight());
	layout.addView(photoView = new InteractiveImageView(this, r, bm), new int[] {12, 94, 14, 94}, ww, hh);
	if (!test) {
		layout.setColor(0xFF000000).setTextColor(0xFF00FF00).setTextStyle("u").addButton('S', new int[] {12, 94, 9, 94}, 120, rowHeight, "[Save]").setOnClickListener(this);
		layout.setColor(0xFF000000).setTextColor(0xFFFFFFFF).setTextStyle("u").addButton('C', new int[] {12, 94, 11, 94}, 120, rowHeight, "[Cancel]").setOnClickListener(this);
	}
	// When a supplied fix is saved under a new name, every coordinate field is locked, so the
	// stored values are the supplied ones.
	if (activityMode == 'S' && name.isEmpty() && loc != null) {
		((EditText) layout.findViewById("LATD")).setEnabled(false); ((EditText) layout.findViewById("LATM")).setEnabled(false); ((EditText) layout.findViewById("LATS")).setEnabled(false); ((Button) layout.findViewById("LATU")).setEnabled(false);
		((EditText) layout.findViewById("LOND")).setEnabled(false); ((EditText) layout.findViewById("LONM")).setEnabled(false); ((EditText) layout.findViewById("LONS")).setEnabled(false); ((Button) layout.findViewById("LONU")).setEnabled(false);
		((EditText) layout.findViewById("ALT")).setEnabled(false); ((Button) layout.findViewById("ALTU")).setEnabled(false);
	}
	this.setContentView(layout);
}
private String photoFile() { return photoFile(false, null); }
private String photoFile(boolean create) { return photoFile(create, null); }
private String photoFile(String name) { return photoFile(false, name); }
/**
 * Photos sit beside the region folder at '<folder>/../Photos/<region>/<name>.jpg'. Example: folder
 * "/a/GPS", database "/a/GPS/Hikes.gpx" and name "Peak" give "/a/GPS/../Photos/Hikes/Peak.jpg".
 * Without a name, the name field's current text is used, and create makes the directories.
 */
private String photoFile(boolean create, String name) {
	String photoName = (name != null) ? name : ((EditText) findViewById('E')).getText().toString().trim();
	String photoDir = folder + "/../Photos/" + database.substring(database.lastIndexOf("/") + 1, database.indexOf(ext));
	if (create) (new File(photoDir)).mkdirs();
	return photoDir + "/" + photoName + ".jpg";
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request codes are the chars passed to startActivityForResult: 'G' for gallery, 'C' for
	// camera. The old bitmap is detached from the view before it is recycled, so the view never
	// draws a recycled bitmap.
	if (requestCode == 'G') {
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		Bitmap bm = photoView.getImage(); if (bm != null) { photoView.setImage(null, null); bm.recycle(); }
		bm = KBitmap.loadImageFile(this, data.getData(), 2, "autoRotate"); if (bm == null) return;
		Rect r = new Rect(0,0,photoView.getWidth(),photoView.getHeight());
		KBitmap.adjustRect(r, bm.getWidth() / (double) bm.getHeight());
		photoView.setImage(r, bm);
		// The picked image is stored at JPEG quality 80 in the photo path so the location keeps
		// its own copy. A failure only shows an error splash.
		try { String s = photoFile(true); FileOutputStream out = new FileOutputStream(new File(s)); bm.compress(Bitmap.CompressFormat.JPEG, 80, out); out.flush(); out.close(); } catch (Exception e) { dbt(getString(R.string.gps_error)); }
	}
	if (requestCode == 'C') {
		if (resultCode == RESULT_OK) {
			Bitmap bm = photoView.getImage(); if (bm != null) { photoView.setImage(null, null); bm.recycle(); }
			// The camera has already written the file, so it is reloaded from the path built from
			// the name field.
			bm = KBitmap.loadImageFile(photoFile(), 2, "autoRotate");
			if (bm != null) {
				Rect r = new Rect(0,0,photoView.getWidth(),photoView.getHeight());
				KBitmap.adjustRect(r, bm.getWidth() / (double) bm.getHeight());
				photoView.setImage(r, bm);
			}
		}
	}
}
/**
 * Returns the region file path, plus the location name when given. A null name reports
 * RESULT_CANCELED.
 */
public void returnResult(String name) {
	Intent intent = new Intent(GPSDatabase.this, MainActivity.class);
	intent.putExtra("file", database);  if (name != null) intent.putExtra("location", name);
	setResult(name != null? RESULT_OK : RESULT_CANCELED, intent); finish();
}
//===========	CLICKLISTENER
@Override
public void onClick(View v) {
	// View ids are the chars given to KLayout: 'C' Cancel acts like back, 'S' saves, 'X' clears.
	switch (v.getId()) {
	case 'C': { onBackPressed(); break; }
	case 'S':
		if (((EditText) findViewById('E')).getText().toString().trim().isEmpty()) {
			dbt(getString(R.string.gps_error) + ": " + getString(R.string.gps_no_name));
		} else {
			final String name = ((EditText) findViewById('E')).getText().toString().trim();
			// An existing name needs a confirmed replace. In 'S' mode no context is passed, so no
			// splash appears. After a successful save, 'E' steps back one screen and other modes
			// finish with the name as result.
			if (searchDatabase(new File(database), name)) {
				KDialog.dlg(GPSDatabase.this, null, null, getString(R.string.gps_location) + " \"" + name + "\" " + getString(R.string.gps_already_exists), getString(R.string.gps_replace), null, getString(R.string.gps_cancel), true, new KDialog.OnClickListener() {
					@Override
					public void onClick(int n) {
						switch (n) {
						case 0:
							if (addToDatabase(new File(database), name, retrieveLoc(), (activityMode == 'S'? null : GPSDatabase.this))) {
								if (activityMode == 'E') onBackPressed(); else returnResult(name); }
							break;
						}	} } );
			} else if (addToDatabase(new File(database), name, retrieveLoc(), (activityMode == 'S'? null : GPSDatabase.this))) {
				if (activityMode == 'E') onBackPressed(); else returnResult(name); }
		}
		break;
	case 'X': {
		// Clear acts only when the fields are editable, which they are not for a locked supplied
		// fix.
		if (((EditText) findViewById(KLayout.ID("LATD"))).isEnabled()) {
			((EditText) findViewById(KLayout.ID("LATD"))).setText(""); ((EditText) findViewById(KLayout.ID("LATM"))).setText(""); ((EditText) findViewById(KLayout.ID("LATS"))).setText("");
			((EditText) findViewById(KLayout.ID("LOND"))).setText(""); ((EditText) findViewById(KLayout.ID("LONM"))).setText(""); ((EditText) findViewById(KLayout.ID("LONS"))).setText("");
			((EditText) findViewById(KLayout.ID("ALT"))).setText("");
		}
		break; }
	}
}
/**
 * Rebuilds a Location from the form. Each coordinate passes degrees, minutes, seconds and the
 * hemisphere button text to text2Deg, so 122, 15, 0, West gives -122.25.
 */
Location retrieveLoc() {
	//=====	GET INFO FROM FORM
	double lat = text2Deg(new String[] { ((EditText) findViewById(KLayout.ID("LATD"))).getText().toString(), ((EditText) findViewById(KLayout.ID("LATM"))).getText().toString(), ((EditText) findViewById(KLayout.ID("LATS"))).getText().toString(), ((Button) findViewById(KLayout.ID("LATU"))).getText().toString() } );
	double lon = text2Deg(new String[] { ((EditText) findViewById(KLayout.ID("LOND"))).getText().toString(), ((EditText) findViewById(KLayout.ID("LONM"))).getText().toString(), ((EditText) findViewById(KLayout.ID("LONS"))).getText().toString(), ((Button) findViewById(KLayout.ID("LONU"))).getText().toString() } );
	// An empty altitude counts as 0. A value labeled feet is divided by MainActivity.m2f before it
	// is stored.
	double alt = (((EditText) findViewById(KLayout.ID("ALT"))).getText().length() > 0 ? Double.parseDouble(((EditText) findViewById(KLayout.ID("ALT"))).getText().toString()) : 0);
	if (((Button) findViewById(KLayout.ID("ALTU"))).getText().toString().contentEquals("feet")) alt /= MainActivity.m2f;
	Location loc = new Location(LocationManager.GPS_PROVIDER);
	loc.setLatitude(lat); loc.setLongitude(lon); loc.setAltitude(alt);
	return loc;
}
/** unit: meters */
float distanceTo(Location a, Location b) { double d1 = a.distanceTo(b), d2 = a.getAltitude() - b.getAltitude(); return (float) Math.sqrt(d1*d1+d2*d2); }
//===========	DATABASE
String[] readDatabase(File fh) {
	// Collects the <name> text of each <trk> in 'T' mode or each <wpt> otherwise, in file order. A
	// missing name shows a splash and is listed as "<no-name>". On any exception the message is
	// splashed and the array is returned as far as it was filled, which is null if the failure
	// came before it was sized.
	String[] lst = null;
	try {
		Document doc = Xml.load(fh);
		NodeList trks = doc.getDocumentElement().getElementsByTagName("trk");
		NodeList rtes = doc.getDocumentElement().getElementsByTagName("rte");
		NodeList wpts = doc.getDocumentElement().getElementsByTagName("wpt");
		NodeList entries = (activityMode == 'T')? trks : wpts;
		lst = new String[entries.getLength()];
		String name;
		Node n;
		NodeList kids;
		for (int i = 0; i < entries.getLength(); i++) {
			name = ""; n = entries.item(i); kids = n.getChildNodes();
			for (int j = 0; kids != null && j < kids.getLength(); j++) {
				n = kids.item(j);
				if (n.getNodeName().equals("name")) name = n.getTextContent();
			}
			if (name.isEmpty()) { dbt("No Name"); name = "<no-name>"; }
			lst[i] = name;
		}
	} catch (Exception e) { dbt(e.getMessage()); }
	return lst;
}

/**
 * Appends locs as <trkpt> points to the first <trkseg> of the track named name, creating the track
 * if it is missing. Returns the number of points written, or -1 on bad input or a failed load,
 * lookup or save.
 */
static int addToDatabase(File file, String name, Location[] locs) {
	//warning: this fn drops gpx info from locs if present
	if (file == null || name == null || name.isEmpty() || locs == null || locs.length <= 0) return -1;
	Document doc;
	Node node, kid;
	doc = Xml.load(file);	if (doc == null) return -1;
	node = Xml.find(doc, "trk", "name", name);
	if (node == null) {
		// A new track first gets a '<name> start' waypoint at its first point. That call saves the
		// file itself, so the document is loaded again; saving the earlier copy would overwrite
		// the waypoint.
		addToDatabase(file, name + " start", locs[0], null);
		doc = Xml.load(file); Element elem;
		elem = doc.createElement("trk"); kid = doc.createElement("name"); kid.appendChild(doc.createTextNode(name)); elem.appendChild(kid);
		elem.appendChild(doc.createElement("trkseg"));
		doc.getDocumentElement().appendChild(elem);
		node = Xml.find(doc, "trk", "name", name); if (node == null) return -1;
	}
	node = Xml.find(node, "trkseg", null, null); if (node == null) return -1;
	for (Location loc : locs) {
		Element elem = doc.createElement("trkpt");
		// Locale.US keeps '.' as the decimal point whatever the device locale, and %f writes six
		// decimals.
		elem.setAttribute("lat", String.format(Locale.US, "%f", loc.getLatitude()));
		elem.setAttribute("lon", String.format(Locale.US, "%f", loc.getLongitude()));
		kid = doc.createElement("ele"); kid.appendChild(doc.createTextNode(String.format(Locale.US, "%f", loc.getAltitude())));
		elem.appendChild(kid);
		node.appendChild(elem);
	}
	return Xml.save(doc, file) ? locs.length : -1;
}
/**
 * Builds a <wpt> with lat, lon, <ele> and <name>. A waypoint with the same name is replaced in
 * place; otherwise the new one is appended at the end. With a context, a splash reports the
 * outcome.
 */
static boolean addToDatabase(File file, String name, Location loc, Context ctx) {
	Document doc;
	Node node;
	doc = Xml.load(file);
	//add to doc
	Element elem = doc.createElement("wpt");
	elem.setAttribute("lat", String.format(Locale.US, "%f", loc.getLatitude()));
	elem.setAttribute("lon", String.format(Locale.US, "%f", loc.getLongitude()));
	Element kid = doc.createElement("ele"); kid.appendChild(doc.createTextNode(String.format(Locale.US, "%f", loc.getAltitude())));
	elem.appendChild(kid);
	kid = doc.createElement("name"); kid.appendChild(doc.createTextNode(name));
	elem.appendChild(kid);
	node = Xml.find(doc, "wpt", "name", name);
	if (node != null) doc.getDocumentElement().replaceChild(elem, node); else doc.getDocumentElement().appendChild(elem);
	boolean ret = Xml.save(doc, file);
	if (ctx != null) dbt(ctx, ctx.getString(ret? R.string.gps_location_saved : R.string.gps_error));
	return ret;
}
static boolean deleteFromDatabase(File file, String name, Context ctx) {
	Document doc = Xml.load(file); Node node;
	// Returns false when no waypoint has that name or the save fails.
	boolean ret = false; if ((node = Xml.find(doc, "wpt", "name", name)) != null) {
		doc.getDocumentElement().removeChild(node); ret = Xml.save(doc, file); }
	if (ctx != null) dbt(ctx, ctx.getString(ret? R.string.gps_location_deleted : R.string.gps_error));
	return ret;
}
static boolean searchDatabase(File file, String name) {
	// Used before saving or pasting to decide whether a replace must be confirmed.
	return Xml.find(Xml.load(file), "wpt", "name", name) != null;
}

/**
 * Makes the parent folder and saves a new document with a <gpx> root only when loading the path
 * gives no document. Returns true only when that new file was saved, so an existing region yields
 * false.
 */
static boolean createDatabase(String file) {
	boolean rc = false;
	Document doc = Xml.load(new File(file));
	if (doc == null) { (new File(file.substring(0, file.lastIndexOf("/")))).mkdirs(); doc = Xml.make("gpx"); if (doc != null) rc = Xml.save(doc, new File(file)); }
	return rc;
}
}
