/*
 * Test helpers that run MainActivity and GPSDatabase under Robolectric. startMain keeps the
 * activity's controller in a static field and draws one frame, and fix feeds GPS fixes at
 * one-second steps. The dialog helpers all act on the most recent AlertDialog, and each click
 * drains the main looper so its effects have run when the call returns. database must come after
 * MainActivity has started GPSDatabase for a result, and finish must come after that GPSDatabase
 * has finished.
 */
package fennenix.trax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the screens as a user does: dialogs, menus, taps, and GPSDatabase started for a result. */
class Ui {
	/**
	 * Controller from the latest startMain; each call replaces it.
	 */
	static ActivityController<MainActivity> main;
	static MainActivity startMain() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The GPS provider is enabled before setup, so it is already on when the activity's
		// start-up code runs.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
		MainActivity a = main.get();
		// One draw pass after setup, so drawing code runs as it would on screen.
		draw(a.getWindow().getDecorView());
		return a;
	}
	/** Draws a view as the host draws a frame. */
	static Bitmap draw(View v) {
		// Bitmap.createBitmap rejects a zero size, so a view not yet laid out (width 0) gets a 1
		// by 1 bitmap.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}
	/**
	 * Milliseconds; fix adds 1000 before using it, so the first fix is stamped 1001000.
	 */
	static long fixTime = 1000000;
	/** A GPS fix through the LocationManager, a second after the last one. */
	static void fix(double lat, double lon, double alt) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat); l.setLongitude(lon); l.setAltitude(alt); l.setAccuracy(5);
		// Both clocks move together: 1001000 ms gives 1001000000000 ns.
		l.setTime(fixTime += 1000); l.setElapsedRealtimeNanos(fixTime * 1000000);
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
	static String message() { return shadowOf(dialog()).getMessage().toString(); }
	static List<String> items() {
		ListView lv = dialog().getListView(); List<String> lst = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) lst.add(lv.getAdapter().getItem(i).toString());
		return lst;
	}
	/** Clicks the latest dialog's list item that starts with text. */
	static void choose(String text) {
		ListView lv = dialog().getListView(); List<String> lst = items();
		// Prefix match, so the first item starting with text wins; getView builds a row view for
		// the click.
		for (int i = 0; i < lst.size(); i++) if (lst.get(i).startsWith(text)) { lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i); idle(); return; }
		fail(text + " not in " + lst);
	}
	/** Clicks button 0, 1 or 2 of the latest dialog, as KDialog numbers them. */
	static void button(int which) {
		// Index 0 is positive, 1 neutral and 2 negative; any other index throws
		// ArrayIndexOutOfBoundsException.
		dialog().getButton(new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}[which]).performClick(); idle();
	}
	static void menu(MainActivity a, String... path) {
		// The long click opens the menu dialog; each path element is chosen in the dialog the
		// previous choice leaves latest.
		a.optionsView.performLongClick();
		for (String s : path) choose(s);
	}
	/** The view on screen whose text starts with text. */
	static <T extends View> T find(Activity act, String text) {
		T v = find(act.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, String text) {
		// Depth-first in child order, and only shown TextViews count, so a hidden match is
		// skipped.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) return (T) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}
	static String text(View v) { return ((TextView) v).getText().toString(); }
	static void tap(Activity act, String text) { find(act, text).performClick(); idle(); }
	/** Runs GPSDatabase with the intent MainActivity started it with. */
	static GPSDatabase database(MainActivity a) {
		// Peek leaves the started intent queued, so finish can still take it.
		Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(GPSDatabase.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GPSDatabase.class, intent).setup().get();
	}
	/** Hands GPSDatabase's result back to MainActivity, as the host does. */
	static void finish(MainActivity a, GPSDatabase db) {
		assertTrue(db.isFinishing());
		// getNext removes the started intent, so each finish pairs with one earlier database call.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(db).getResultCode(), shadowOf(db).getResultIntent());
		idle();
	}
}
