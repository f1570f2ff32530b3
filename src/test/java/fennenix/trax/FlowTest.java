/*
 * Robolectric tests that drive MainActivity through its menus and long-click choices, finish each
 * GPSDatabase screen with pick or saveAs, and check the text views, the GPX files written under
 * the GPS folder and the mode each database screen opens in.
 */
package fennenix.trax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static fennenix.trax.Ui.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fennenix.lib.KLayout;

/** Flows that start on MainActivity, run GPSDatabase for a result and end on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
	/** Picks place of region in the GPSDatabase that a started, and hands the result back. */
	static void pick(MainActivity a, String region, String place) {
		GPSDatabase db = database(a);
		tap(db, region); tap(db, place);
		finish(a, db);
	}
	static void saveAs(MainActivity a, String name) {
		GPSDatabase db = database(a);
		// Always saves into the Airports region, the file saveCurrentLocation reads back; the name
		// field has the literal id 'E'.
		tap(db, "Airports");
		((EditText) db.findViewById('E')).setText(name);
		tap(db, "[Save]");
		finish(a, db);
	}

	@Test public void saveCurrentLocation() {
		MainActivity a = startMain();
		a.currNameView.performLongClick(); choose("Save");
		// Before any GPS reading, Save only reports that there is no current location.
		assertEquals("No current location!", message());
		fix(21.3069, -157.8583, 10);
		menu(a, "Database", "Save");
		saveAs(a, "Home");
		assertEquals("Location saved as:\nHome", message());
		assertEquals(21.3069, GPSDatabase.getLocation(a.Folder("GPS") + "/Airports.gpx", "Home").getLatitude(), 1e-4);
		a.currLocView.performClick();
		// Tapping the current location opens the database in save mode 'S'.
		assertEquals('S', database(a).activityMode);
	}
	@Test public void destinationShowsDistanceAndIsKept() {
		MainActivity a = startMain();
		menu(a, "Database", "Set Destination");
		pick(a, "Airports", "HNL Honolulu");
		assertEquals("HNL Honolulu", text(a.destNameView));
		assertEquals("Lat:  21°19'07\"N\nLon: 157°55'21\"W\nAlt: 13 ft\n", text(a.destLocView));
		fix(21.3069, -157.8583, 10); fix(21.3069, -157.8483, 10);
		// Moves startTime to exactly one hour before now: startTime - 3600000 + (now - startTime)
		// = now - 3600000.
		a.startTime -= 3600000 - (System.currentTimeMillis() - a.startTime); fix(21.3069, -157.8483, 10);
		// Only the hundredths and the minutes are left open; -20 is the 13 ft at HNL minus 33 ft,
		// the 10 m reading.
		assertTrue(text(a.destDistView), text(a.destDistView).matches("HNL Honolulu\n4\\.\\d\\d mi \\(-20 vt ft\\) \\[7:\\d\\d\\]"));
		// Pausing the first activity before a second start shows the destination is kept across
		// activities.
		main.pause();
		MainActivity b = startMain();
		assertEquals("HNL Honolulu", text(b.destNameView));
		b.destNameView.performLongClick(); choose("Clear Destination");
		assertEquals(b.getString(R.string.app_no_destination), text(b.destNameView));
		assertEquals("", text(b.destDistView));
		b.destLocView.performClick();
		assertEquals('L', database(b).activityMode);
	}
	@Test public void startingPointReplacesFixesUntilCleared() {
		MainActivity a = startMain();
		a.currNameView.performLongClick(); choose("Set Starting Point");
		pick(a, "Airports", "LIH Lihue");
		assertEquals("LIH Lihue", text(a.currNameView));
		assertEquals(MainActivity.ORANGE, a.currNameView.getCurrentTextColor());
		fix(21.3069, -157.8583, 10);
		// While a starting point is set, a GPS reading leaves currLoc at Lihue's 21.976.
		assertEquals(21.976, a.currLoc.getLatitude(), 1e-9);
		a.currNameView.performLongClick(); choose("Clear Starting Point");
		assertTrue(text(a.currNameView).contains("locating..."));
		fix(21.3069, -157.8583, 10);
		// After clearing, the next reading becomes currLoc again.
		assertEquals(21.3069, a.currLoc.getLatitude(), 1e-9);
	}
	@Test public void recordedTrackOpensWithStats() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 10);
		menu(a, "Database", "Start recording");
		String file = a.Folder("GPS") + "/(Recorded Tracks).gpx", name = a.breadCrumbName;
		// Each pass checks the counter, sends a reading 0.001 degrees east and 1 m higher, then
		// runs 20 s of main looper time.
		for (int i = 1; i <= 31; i++) {
			assertEquals("Rec:" + i, text(a.recView));
			// Track points are three doubles each, so 30 points make a length of 90.
			if (i == 30) assertEquals(30, GPSDatabase.getTrack(file, name).length / 3);
			fix(21.3069, -157.8583 + i * 0.001, 10 + i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The starting reading plus the 31 loop readings give 32.
		assertEquals("Rec:32", text(a.recView));
		menu(a, "Database", "Stop recording");
		assertEquals("", text(a.recView));
		assertEquals(32, GPSDatabase.getTrack(file, name).length / 3);
		assertNotNull(GPSDatabase.getLocation(file, name + " start"));
		menu(a, "Database", "Tracks");
		pick(a, "(Recorded Tracks)", name);
		String stats = text(find(dialog().getWindow().getDecorView(), "\nTotal"));
		// Worked: 31 steps of 0.001 degrees at latitude 21.3 are about 3.2 km, so 2.00 mi;
		// altitudes rise from 10 m (33 ft) to 41 m (135 ft).
		assertTrue(stats, stats.matches("(?s)\nTotal distance: 2\\.00 mi\n\nStarting altitude: 33 ft\nHighest altitude: 135 ft\nLowest altitude: 33 ft\nEnding altitude: 135 ft\n"));
		assertEquals(32 * 3, a.track.length);
		find(dialog().getWindow().getDecorView(), "Continue").performClick();
		assertFalse(dialog().isShowing());
	}
	@Test public void cancelledResultsChangeNothing() {
		MainActivity a = startMain();
		menu(a, "Database", "Set Destination");
		GPSDatabase db = database(a);
		db.onBackPressed();
		finish(a, db);
		assertEquals(a.getString(R.string.app_no_destination), text(a.destNameView));
		menu(a, "Database", "Tracks");
		db = database(a);
		db.onBackPressed();
		assertTrue(db.isFinishing());
		// A cancelled result with no data leaves track null.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(a.track);
	}
	@Test public void editReloadsDestination() {
		MainActivity a = startMain();
		menu(a, "Database", "Set Destination");
		pick(a, "Airports", "KOA Kona");
		menu(a, "Database", "Edit");
		GPSDatabase db = database(a);
		// Edit passes no lat extra, so the default -999 comes back.
		assertEquals(-999, db.getIntent().getDoubleExtra("lat", -999), 0);
		tap(db, "Airports"); tap(db, "KOA Kona");
		((EditText) db.findViewById(KLayout.ID("LATD"))).setText("20");
		tap(db, "[Save]"); button(0);
		// Three backs walk from the form to the place list, the regions, and then close the
		// database.
		db.onBackPressed(); db.onBackPressed(); db.onBackPressed();
		finish(a, db);
		// Only the degrees were edited, so Kona's minutes and seconds stay.
		assertTrue(text(a.destLocView), text(a.destLocView).startsWith("Lat:  20°44'20\"N"));
	}
}
