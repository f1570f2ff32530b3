/*
 * Robolectric tests that open GPSDatabase on GPX files in a temporary GPS folder in its modes 'E',
 * 'L', 'T' and 'S', then check the buttons shown, the layouts walked, the results handed back and
 * the files written. GPSDatabase's static helpers for places, tracks and degree text are tested
 * directly. setUp resets the static unit and delete switches each test relies on. MediaStoreHost
 * lets the camera flow run.
 */
package fennenix.trax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static fennenix.trax.Ui.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennenix.lib.KLayout;

@RunWith(RobolectricTestRunner.class)
public class GPSDatabaseTest {
	/**
	 * A fresh root per test; GPS sits under it, and photos land in its Photos folder beside GPS.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	String folder;
	/**
	 * Three waypoints: b at 21.51, -157.8 with 100 m, A at -33.5, 151.25 with 0 m, and one with
	 * neither name nor elevation.
	 */
	static final String PLACES = "<gpx><wpt lat=\"21.51\" lon=\"-157.8\"><ele>100</ele><name>b</name></wpt>"
		+ "<wpt lat=\"-33.5\" lon=\"151.25\"><ele>0</ele><name>A</name></wpt><wpt lat=\"1\" lon=\"2\"/></gpx>";

	/**
	 * These statics outlive a test, so each one resets them: metric off, which the feet checks
	 * expect, and deleting allowed.
	 */
	@Before public void setUp() { folder = tmp.getRoot() + "/GPS"; new File(folder).mkdirs(); MainActivity.metric = false; MainActivity.allowDelete = true; }

	void write(String name, String text) throws Exception { Files.write(new File(folder, name).toPath(), text.getBytes()); }
	String read(String name) throws Exception { return new String(Files.readAllBytes(new File(folder, name).toPath())); }
	GPSDatabase open(char mode, Location loc) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GPSDatabase.class).putExtra("folder", folder).putExtra("mode", mode);
		if (loc != null) i.putExtra("lat", loc.getLatitude()).putExtra("lon", loc.getLongitude()).putExtra("alt", loc.getAltitude());
		// setup runs the activity through create, start and resume, so its first screen is built
		// when this returns.
		return Robolectric.buildActivity(GPSDatabase.class, i).setup().get();
	}
	static Location loc(double lat, double lon, double alt) { Location l = new Location("gps"); l.setLatitude(lat); l.setLongitude(lon); l.setAltitude(alt); return l; }
	/**
	 * Texts of every Button under the decor view in depth-first child order, which is the order
	 * the screen lists them.
	 */
	static List<String> buttons(Activity act) {
		List<String> lst = new ArrayList<>(); collect(act.getWindow().getDecorView(), lst); return lst;
	}
	static void collect(android.view.View v, List<String> lst) {
		if (v instanceof android.widget.Button) lst.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), lst);
	}
	/**
	 * KLayout.ID shares its table with the screens, so a name resolves to the view they
	 * registered.
	 */
	static String text(Activity act, String id) { return ((TextView) act.findViewById(KLayout.ID(id))).getText().toString(); }
	/**
	 * Takes a plain int, so literal ids such as 'E' work too.
	 */
	static void type(Activity act, int id, String s) { ((EditText) act.findViewById(id)).setText(s); }

	@Test public void regionListAddsRegionsAndSkipsEmptyOnes() throws Exception {
		write("b.gpx", PLACES); write("A.gpx", PLACES); write("c.txt", "");
		GPSDatabase db = open('E', null);
		// c.txt is not listed, and A comes before b.
		assertEquals(Arrays.asList("A", "b"), buttons(db));
		EditText et = find(db, "");
		// A blank name creates no file: there are still two .gpx files.
		et.setText("  "); et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(2, new File(folder).list((d, n) -> n.endsWith(".gpx")).length);
		et.setText("New"); et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(new File(folder, "New.gpx").exists());
		// New is appended after b rather than sorted in, since 'N' sorts before 'b'.
		assertEquals(Arrays.asList("A", "b", "New"), buttons(db));
		write("A.gpx", "");
		// An emptied file still appears in pick mode, but disabled.
		assertFalse(((TextView) find(open('L', null), "A")).isEnabled());
	}
	@Test public void pickModeWithoutFilesClosesWithNote() {
		GPSDatabase db = open('L', null);
		assertEquals(db.getString(R.string.gps_no_database), message());
		assertTrue(db.isFinishing());
	}
	@Test public void placeListPicksPlacesAndTracks() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('L', null);
		tap(db, "r");
		// The unnamed waypoint shows as <no-name>, first because '<' sorts before 'A'.
		assertEquals(Arrays.asList("<no-name>", "A", "b"), buttons(db));
		tap(db, "b");
		assertEquals(Activity.RESULT_OK, shadowOf(db).getResultCode());
		assertEquals(folder + "/r.gpx", shadowOf(db).getResultIntent().getStringExtra("file"));
		assertEquals("b", shadowOf(db).getResultIntent().getStringExtra("location"));
		write("!keep.gpx", PLACES.replace("<wpt lat=\"1\" lon=\"2\"/>", "<trk><name>z</name></trk><trk><name>y</name></trk>"));
		db = open('T', null);
		tap(db, "!keep");
		// Track mode lists only the trk names, in file order, z before y.
		assertEquals(Arrays.asList("z", "y"), buttons(db));
	}
	@Test public void emptyFileGoesBackToRegionList() throws Exception {
		write("r.gpx", "<gpx/>");
		GPSDatabase db = open('L', null);
		tap(db, "r");
		// A region with no places drops back to the region layout 'P' and resets database to the
		// folder.
		assertEquals('P', db.layoutMode);
		assertEquals(folder, db.database);
	}
	@Test public void formShowsEditsAndSavesPlace() throws Exception {
		write("r.gpx", PLACES);
		// Under a German default locale the fields still show 36.0 with a point, and the saved
		// file reads back.
		Locale.setDefault(Locale.GERMANY);
		GPSDatabase db = open('E', null);
		tap(db, "r"); tap(db, "b");
		// Worked: 21.51 degrees is 21 degrees and 0.51 x 60 = 30.6 minutes, so 30 minutes and 0.6
		// x 60 = 36.0 seconds.
		assertEquals("21", text(db, "LATD")); assertEquals("30", text(db, "LATM")); assertEquals("36.0", text(db, "LATS"));
		assertEquals("North", text(db, "LATU")); assertEquals("West", text(db, "LONU"));
		assertEquals("157", text(db, "LOND")); assertEquals("48", text(db, "LONM"));
		// 100 m over 0.3048 is 328.08, shown as 328 feet.
		assertEquals("328", text(db, "ALT")); assertEquals("feet", text(db, "ALTU"));
		// Each unit label toggles when tapped: North to South, West to East, and feet away from
		// feet, so 50 is stored as 50 m.
		tap(db, "North"); tap(db, "West"); tap(db, "feet");
		assertEquals("South", text(db, "LATU")); assertEquals("East", text(db, "LONU"));
		type(db, KLayout.ID("ALT"), "50");
		tap(db, "[Save]"); button(0);
		assertEquals('L', db.layoutMode);
		Location b = GPSDatabase.getLocation(folder + "/r.gpx", "b");
		assertEquals(-21.51, b.getLatitude(), 1e-5); assertEquals(157.8, b.getLongitude(), 1e-5); assertEquals(50, b.getAltitude(), 1e-5);
	}
	@Test public void formSaveRulesNewNamesReplaceAndEmptyNames() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('E', null);
		tap(db, "r"); tap(db, db.getString(R.string.gps_add_new_location));
		EditText name = (EditText) db.findViewById('E');
		// A new place is named with the current time, and the whole name is selected so typing
		// replaces it.
		assertTrue(name.getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d@\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(name.length(), name.getSelectionEnd() - name.getSelectionStart());
		name.setText(" ");
		tap(db, "[Save]");
		assertEquals(db.getString(R.string.gps_error) + ": " + db.getString(R.string.gps_no_name), message());
		name.setText("A"); type(db, KLayout.ID("LATD"), "10"); type(db, KLayout.ID("ALT"), "1000");
		tap(db, "[Save]");
		assertTrue(message().contains("\"A\" " + db.getString(R.string.gps_already_exists)));
		// Until the replace question is answered, A keeps its old latitude in the file.
		assertEquals(-33.5, GPSDatabase.getLocation(folder + "/r.gpx", "A").getLatitude(), 1e-9);
		button(0);
		Location a = GPSDatabase.getLocation(folder + "/r.gpx", "A");
		// Blank minutes and seconds count as 0, so LATD 10 gives 10.0; 1000 feet x 0.3048 = 304.8
		// m.
		assertEquals(10, a.getLatitude(), 1e-9); assertEquals(304.8, a.getAltitude(), 0.01);
		// Replacing keeps the waypoint count at three.
		assertEquals(3, read("r.gpx").split("<wpt").length - 1);
	}
	@Test public void saveModeLocksCoordinatesAndReturnsName() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('S', loc(21.3, -157.9, 12));
		tap(db, "r");
		// In save mode the coordinates come from the intent, and their fields are disabled.
		assertFalse(db.findViewById(KLayout.ID("LATD")).isEnabled());
		assertFalse(db.findViewById(KLayout.ID("ALTU")).isEnabled());
		type(db, 'E', "Home");
		tap(db, "[Save]");
		assertEquals(Activity.RESULT_OK, shadowOf(db).getResultCode());
		// The result carries the typed name, and the location is already in r.gpx.
		assertEquals("Home", shadowOf(db).getResultIntent().getStringExtra("location"));
		assertEquals(21.3, GPSDatabase.getLocation(folder + "/r.gpx", "Home").getLatitude(), 1e-4);
	}
	@Test public void cancelAndClearInForm() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('E', loc(21.3, -157.9, 12));
		tap(db, "r"); tap(db, db.getString(R.string.gps_add_new_location));
		// The intent location pre-fills a new place: 21.3 gives 21 degrees.
		assertEquals("21", text(db, "LATD"));
		tap(db, "[Clear]");
		for (String id : new String[] {"LATD", "LATM", "LATS", "LOND", "LONM", "LONS", "ALT"}) assertEquals("", text(db, id));
		tap(db, "[Cancel]");
		assertEquals('L', db.layoutMode);
	}
	/** Copies place b in region r, goes back to the regions and pastes it on region s. */
	static void copyPlaceBFromRToS(GPSDatabase db) {
		// Back from r's place list returns to the region list, where s can take the paste.
		tap(db, "r");
		find(db, "b").performLongClick(); choose(db.getString(R.string.gps_copy));
		db.onBackPressed();
		find(db, "s").performLongClick(); choose(db.getString(R.string.gps_paste));
	}
	@Test public void copyPastesPlaceOntoAnotherRegion() throws Exception {
		write("r.gpx", PLACES); write("s.gpx", "<gpx/>");
		GPSDatabase db = open('E', null);
		copyPlaceBFromRToS(db);
		assertEquals(21.51, GPSDatabase.getLocation(folder + "/s.gpx", "b").getLatitude(), 1e-9);
		find(db, "s").performLongClick();
		// After the paste, s's long-click menu leads with delete.
		assertEquals(db.getString(R.string.gps_delete), items().get(0));
		find(db, "r").performLongClick(); choose(db.getString(R.string.gps_cancel));
		// Copying leaves b in r, and cancel on r's menu changes nothing.
		assertTrue(read("r.gpx").contains("<name>b</name>"));
	}
	@Test public void pasteOnExistingNameAsksReplace() throws Exception {
		write("r.gpx", PLACES); write("s.gpx", PLACES.replace("21.51", "5"));
		GPSDatabase db = open('E', null);
		copyPlaceBFromRToS(db);
		// The existing b in s keeps latitude 5 until the replace question gets button 0.
		assertEquals(5, GPSDatabase.getLocation(folder + "/s.gpx", "b").getLatitude(), 1e-9);
		button(0);
		assertEquals(21.51, GPSDatabase.getLocation(folder + "/s.gpx", "b").getLatitude(), 1e-9);
	}
	@Test public void deletesPlacesAndRegionsOnlyWhenAllowed() throws Exception {
		write("r.gpx", PLACES); write("s.gpx", PLACES);
		GPSDatabase db = open('E', null);
		MainActivity.allowDelete = false;
		find(db, "s").performLongClick(); choose(db.getString(R.string.gps_delete));
		// With deleting disabled, the choice only reports that, and the file stays.
		assertTrue(message().endsWith(db.getString(R.string.gps_disabled)));
		assertTrue(new File(folder, "s.gpx").exists());
		MainActivity.allowDelete = true;
		find(db, "s").performLongClick(); choose(db.getString(R.string.gps_delete)); button(0);
		assertFalse(new File(folder, "s.gpx").exists());
		// Deleting a region removes both its file and its button.
		assertEquals(Arrays.asList("r"), buttons(db));
		tap(db, "r");
		find(db, "A").performLongClick(); choose(db.getString(R.string.gps_delete)); button(0);
		assertNull(GPSDatabase.getLocation(folder + "/r.gpx", "A"));
		assertFalse(buttons(db).contains("A"));
		MainActivity.allowDelete = false;
		find(db, "b").performLongClick(); choose(db.getString(R.string.gps_delete));
		assertTrue(message().endsWith(db.getString(R.string.gps_disabled)));
		assertNotNull(GPSDatabase.getLocation(folder + "/r.gpx", "b"));
	}
	void writeJpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		// A blank w x h JPEG, enough for the decoder to report its size.
		try (FileOutputStream out = new FileOutputStream(f)) { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
	}
	/** The host's media store, which Android asks to scan the camera's file:// output for a target below 30. */
	public static class MediaStoreHost extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Hands back a file Uri for the path given as arg.
			Bundle b = new Bundle(); b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg))); return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
	@Test public void placePhotoFromCameraAndGallery() throws Exception {
		// Registers the host under the media store authority before the camera flow needs it.
		Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);
		write("r.gpx", PLACES);
		GPSDatabase db = open('E', null);
		tap(db, "r"); tap(db, "b");
		db.findViewById(KLayout.ID("CAM")).performClick();
		// The camera icon asks first; button 0 takes a photo and button 2 picks one from the
		// gallery.
		assertTrue(message(), message().startsWith("Attach"));
		button(0);
		Intent camera = shadowOf(db).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(tmp.getRoot(), "Photos/r/b.jpg");
		// The photo path is Photos/r/b.jpg under the temp root; canonical paths make the same file
		// compare equal however it is spelled.
		assertEquals(photo.getCanonicalPath(), new File(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath()).getCanonicalPath());
		writeJpeg(photo, 40, 30);
		shadowOf(db).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The 40x30 photo loads 20 wide, so it is shown at half size.
		assertEquals(20, db.photoView.getImage().getWidth());
		db.onBackPressed(); tap(db, "A");
		// Place A has no photo, so opening it clears the view.
		assertNull(db.photoView.getImage());
		db.findViewById(KLayout.ID("CAM")).performClick(); button(2);
		Intent gallery = shadowOf(db).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction()); assertEquals("image/*", gallery.getType());
		File picked = tmp.newFile("picked.jpg"); writeJpeg(picked, 60, 20);
		shadowOf(db).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertNotNull(db.photoView.getImage());
		// A gallery pick is copied into the place's own photo file.
		assertTrue(new File(tmp.getRoot(), "Photos/r/A.jpg").length() > 0);
		db.onBackPressed(); tap(db, "b");
		// b's camera photo is shown again when b is reopened.
		assertNotNull(db.photoView.getImage());
		db.findViewById(KLayout.ID("CAM")).performLongClick(); button(0);
		// Long-clicking the camera icon and confirming deletes the file and clears the view.
		assertFalse(photo.exists());
		assertNull(db.photoView.getImage());
	}
	@Test public void photoNeedsName() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('E', null);
		tap(db, "r"); tap(db, db.getString(R.string.gps_add_new_location));
		type(db, 'E', "");
		db.findViewById(KLayout.ID("CAM")).performClick();
		// A photo needs a place name, just as saving does.
		assertEquals(db.getString(R.string.gps_error) + ": " + db.getString(R.string.gps_no_name), message());
	}
	@Test public void backWalksFormListRegionsThenCloses() throws Exception {
		write("r.gpx", PLACES);
		GPSDatabase db = open('S', loc(1, 2, 3));
		tap(db, "r");
		db.onBackPressed();
		// In save mode, back from the place list goes to the regions instead of closing.
		assertEquals('P', db.layoutMode);
		db = open('E', null);
		tap(db, "r"); tap(db, "A");
		db.onBackPressed(); assertEquals('L', db.layoutMode);
		db.onBackPressed(); assertEquals('P', db.layoutMode); assertEquals(folder, db.database);
		// Back from the region list closes the database.
		db.onBackPressed(); assertTrue(db.isFinishing());
		db = open('E', null);
		tap(db, "r");
		new File(folder, "r.gpx").delete(); new File(folder).delete();
		// With the region file and folder gone, back from its place list closes at once.
		db.onBackPressed(); assertTrue(db.isFinishing());
	}
	@Test public void degreesToAndFromText() {
		// Worked: 21 + 30/60 + 36/3600 = 21.51.
		assertEquals(21.51, GPSDatabase.text2Deg(new String[] {"21", "30", "36", "North"}), 1e-9);
		// W makes the value negative, and the blank seconds count as 0.
		assertEquals(-157.5, GPSDatabase.text2Deg(new String[] {"157", "30", "", "W"}), 1e-9);
		// A leading minus applies to the whole value: -(21 + 30/60) = -21.5.
		assertEquals(-21.5, GPSDatabase.text2Deg(new String[] {"-21", "30"}), 1e-9);
		assertArrayEquals(new String[] {"21", "30", "36.0N"}, GPSDatabase.deg2Text(21.51, new String[3], "NS"));
		// With two slots the minutes carry three decimals and the hemisphere letter.
		assertArrayEquals(new String[] {"157", "48.000W"}, GPSDatabase.deg2Text(-157.8, new String[2], "EW"));
		// Rounding carries upward: 21.99999999 gives 22 0 0.0, not 21 59 60.0.
		assertArrayEquals(new String[] {"22", "0", "0.0N"}, GPSDatabase.deg2Text(21.99999999, new String[3], "NS"));
		assertArrayEquals(new String[] {"22", "0", "0.0S"}, GPSDatabase.deg2Text(-21.99999999, new String[3], "NS"));
	}
	@Test public void databaseFilesReadAndWrite() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		File f = new File(folder, "t.gpx");
		assertTrue(GPSDatabase.createDatabase(f.getPath()));
		assertTrue(GPSDatabase.addToDatabase(f, "p", loc(1.5, 2.5, 3), null));
		// createDatabase refuses a file that already exists.
		assertFalse(GPSDatabase.createDatabase(f.getPath()));
		assertTrue(GPSDatabase.searchDatabase(f, "p"));
		assertEquals(2.5, GPSDatabase.getLocation(f.getPath(), "p").getLongitude(), 1e-9);
		assertNull(GPSDatabase.getLocation("", ""));
		assertEquals(2, GPSDatabase.addToDatabase(f, "trk", new Location[] {loc(0, 0, 100), loc(0, 0.01, 300)}));
		// Track adds return the number of points written, and a second add to trk joins the same
		// trkseg.
		assertEquals(1, GPSDatabase.addToDatabase(f, "trk", new Location[] {loc(0, 0.02, 50)}));
		// The first point is also kept as the waypoint 'trk start'.
		assertEquals(0, GPSDatabase.getLocation(f.getPath(), "trk start").getLongitude(), 1e-9);
		assertEquals(1, read("t.gpx").split("<trkseg").length - 1);
		double[] stats = new double[5];
		double[] track = GPSDatabase.getTrack(f.getPath(), "trk", stats);
		assertEquals(9, track.length);
		// Three doubles per point; index 7 is the third point's longitude, 0.02.
		assertEquals(0.02, track[7], 1e-9);
		// stats: distance 0.02 degrees x about 111.3 km = 2226 m, then the start, highest, lowest
		// and ending altitudes.
		assertEquals(2226, stats[0], 5); assertEquals(100, stats[1], 1e-9); assertEquals(300, stats[2], 1e-9);
		assertEquals(50, stats[3], 1e-9); assertEquals(50, stats[4], 1e-9);
		assertNull(GPSDatabase.getTrack(f.getPath(), "none"));
		assertTrue(GPSDatabase.deleteFromDatabase(f, "p", null));
		assertFalse(GPSDatabase.deleteFromDatabase(f, "p", null));
		assertFalse(GPSDatabase.searchDatabase(f, "p"));
		// A missing file makes a track add return -1.
		assertEquals(-1, GPSDatabase.addToDatabase(new File(folder, "missing.gpx"), "trk", new Location[] {loc(0, 0, 0)}));
	}
}
