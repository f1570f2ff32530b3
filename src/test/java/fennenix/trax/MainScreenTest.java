package fennenix.trax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static fennenix.trax.Ui.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/** A sensor event as the host's SensorManager delivers it. */
	static void sense(int type, float... values) {
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(1).build();
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(e);
	}
	/** The texts that a view draws. */
	static List<String> drawn(View v) {
		final List<String> texts = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); } });
		return texts;
	}

	@Test public void fixesShowPositionOdometerAndAgeColors() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 10);
		assertTrue(text(a.currNameView), text(a.currNameView).startsWith("Current location\n(Accuracy: 16 ft)"));
		assertEquals("Lat:  21°18'25\"N\nLon: 157°51'30\"W\nAlt: 33 ft\n", text(a.currLocView));
		assertEquals(Color.GREEN, a.diffColor);
		assertEquals(0, Color.alpha(a.curImage.getPixel(0, 0)));
		assertEquals(9, a.magdec);
		fix(21.3069, -157.8483, 10);
		assertEquals(1036, a.odometer, 2);
		assertTrue(text(a.odometerView), text(a.odometerView).startsWith("Odometer: 0.64 mi\nAvg Speed: "));
		assertSame(a.flyImage, a.curImage);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(Color.YELLOW, a.diffColor);
		assertEquals(Color.YELLOW & 0xFEFFFFFF, a.curImage.getPixel(0, 0));
		assertEquals(Color.YELLOW, a.currNameView.getCurrentTextColor());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(Color.RED, a.diffColor);
		a.nautical = true; a.switchImage(a.boatImage);
		fix(21.3069, -157.7483, 10);
		assertSame(a.boatImage, a.curImage);
	}
	@Test public void sensorsSetHeadingInclinometerAndWeather() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 100);
		sense(Sensor.TYPE_ORIENTATION, 300);
		assertEquals(309, a.north, 1e-3);
		assertTrue(drawn(a.compass).contains("309°"));
		a.dec = false;
		sense(Sensor.TYPE_ORIENTATION, 300);
		assertEquals(300, a.north, 1e-3);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sense(Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40);
		assertEquals(270, a.north, 1e-3);
		assertTrue(drawn(a.compass).contains("270°"));
		a.inclinometer = true;
		sense(Sensor.TYPE_ACCELEROMETER, 8.487f, 4.9f, 0);
		assertEquals(30, a.down, 1e-2);
		assertTrue(drawn(a.compass).contains("30°"));
		a.barometerView.setVisibility(View.VISIBLE);
		sense(Sensor.TYPE_PRESSURE, 1001.25f);
		sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 20);
		sense(Sensor.TYPE_RELATIVE_HUMIDITY, 55.4f);
		assertEquals(List.of("29.9 inHg", "55%RH", "68°F"), drawn(a.barometerView));
		MainActivity.metric = true;
		assertEquals(List.of("760 mmHg", "55%RH", "20°C"), drawn(a.barometerView));
	}
	@Test public void missingSensorsNotedOnceAndLowCompassAccuracyOnceAtATime() {
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertTrue(message(), message().contains("-No magnetic compass sensor\n-No inclinometer sensor\n"));
		android.app.AlertDialog note = dialog();
		c.pause().resume();
		assertSame(note, dialog());
		Sensor o = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).addSensor(o);
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertTrue(message().startsWith("Compass accuracy is low"));
		android.app.AlertDialog first = dialog();
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertSame(first, dialog());
		button(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertSame(first, dialog());
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		android.app.AlertDialog second = dialog();
		assertNotSame(first, second);
		second.onBackPressed(); idle();
		assertFalse(second.isShowing());
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertSame(second, dialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		a.onAccuracyChanged(o, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertNotSame(second, dialog());
		assertTrue(message().startsWith("Compass accuracy is low"));
	}
	@Test public void optionsToggleAtOnceAndAreKept() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 10); fix(21.3069, -157.8483, 10);
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		choose("Options");
		assertEquals("Magnetic declination:9°", items().get(11));
		for (String option : new String[] {"Clock", "Location columns", "Weather", "Metric", "UTM"}) choose(option);
		assertEquals(View.GONE, a.clockView.getVisibility());
		assertEquals(View.GONE, a.columnLayout.getVisibility());
		assertEquals(View.VISIBLE, a.barometerView.getVisibility());
		assertTrue(text(a.odometerView), text(a.odometerView).startsWith("Odometer: 1.04 km"));
		assertTrue(text(a.currLocView), text(a.currLocView).startsWith("E:  4 Q 6"));
		choose("Nautical");
		assertSame(a.boatImage, a.curImage);
		assertTrue(text(a.odometerView), text(a.odometerView).startsWith("Odometer: 0.56 nm\nAvg Speed (SOG): "));
		choose("Magnetic declination"); choose("Large map"); choose("Rotate map"); choose("Map overlay"); choose("Travel stats"); choose("Inclinometer");
		assertFalse(a.dec); assertTrue(a.mapLarge); assertFalse(a.rotateMap); assertFalse(a.mapLayer); assertTrue(a.inclinometer);
		assertEquals(View.GONE, a.odometerView.getVisibility());
		main.pause();
		MainActivity.metric = MainActivity.nautical = false;
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, b.clockView.getVisibility()); assertEquals(View.VISIBLE, b.barometerView.getVisibility());
		assertTrue(MainActivity.metric); assertTrue(MainActivity.nautical); assertTrue(b.utm); assertFalse(b.dec);
		assertTrue(b.mapLarge); assertFalse(b.rotateMap); assertTrue(b.inclinometer); assertEquals(9, b.magdec);
	}
	@Test public void odometerAndSpanAreKept() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 10); fix(21.3069, -157.8483, 10);
		a.startTime -= 3600000;
		main.pause();
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1036, b.odometer, 1);
		assertEquals(1036, b.avgSpeed, 2);
		assertEquals(3600000, System.currentTimeMillis() - b.startTime, 60000);
	}
	@Test public void travelStatsResetPauseAndResume() {
		MainActivity a = startMain();
		fix(21.3069, -157.8583, 10); fix(21.3069, -157.8483, 10);
		a.odometerView.performLongClick(); choose("Reset");
		assertEquals(0, a.odometer, 0); assertEquals(0, a.avgSpeed, 0);
		assertTrue(text(a.odometerView), text(a.odometerView).startsWith("Odometer: 0.00 mi"));
		a.odometerView.performLongClick(); choose("Pause");
		assertNotEquals(0, a.pauseTime);
		fix(21.3069, -157.8383, 10);
		assertEquals(0, a.odometer, 0);
		assertEquals(Color.RED, a.odometerView.getCurrentTextColor());
		a.pauseTime -= 600000; long start = a.startTime;
		a.odometerView.performLongClick(); choose("Resume");
		assertEquals(0, a.pauseTime);
		assertEquals(start + 600000, a.startTime, 1000);
		fix(21.3069, -157.8283, 10);
		assertEquals(1036, a.odometer, 2);
	}
	@Test public void aboutShowsVersionAndExitFinishes() {
		MainActivity a = startMain();
		menu(a, "About");
		assertTrue(message().contains("FennenixTrax") && message().contains("1.0"));
		fix(21.3, -157.8, 10);
		menu(a, "Database", "Start recording");
		menu(a, "Exit");
		assertTrue(a.isFinishing());
		assertTrue(new File(a.Folder("GPS") + "/(Recorded Tracks).gpx").exists());
		assertEquals(1, GPSDatabase.getTrack(a.Folder("GPS") + "/(Recorded Tracks).gpx", recordedName(a)).length / 3);
		a.clockView.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("", text(a.clockView));
		MainActivity b = startMain();
		b.onBackPressed(); choose("Exit");
		assertTrue(b.isFinishing());
	}
	static String recordedName(MainActivity a) {
		String s = new String(readAll(new File(a.Folder("GPS") + "/(Recorded Tracks).gpx")));
		return s.substring(s.indexOf("<trk><name>") + 11, s.indexOf("</name>", s.indexOf("<trk><name>")));
	}
	static byte[] readAll(File f) { try { return java.nio.file.Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new RuntimeException(e); } }
	@Test public void clockMovesEachMinuteAndBatteryTintsOptions() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
		MainActivity a = startMain();
		assertTrue(text(a.clockView).matches("\\d\\d:\\d\\d"));
		assertEquals(new PorterDuffColorFilter(MainActivity.ORANGE, PorterDuff.Mode.SRC_ATOP), a.optionsView.getColorFilter());
		a.clockView.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(text(a.clockView).matches("\\d\\d:\\d\\d"));
	}
	@Test public void unitsAndLocationText() {
		MainActivity a = startMain();
		assertEquals(3.107, MainActivity.hDistance(5000), 1e-3); assertEquals("mi", MainActivity.hUnit());
		assertEquals(16.404, MainActivity.vDistance(5), 1e-3); assertEquals("ft", MainActivity.vUnit());
		MainActivity.metric = true;
		assertEquals(5, MainActivity.hDistance(5000), 1e-9); assertEquals(5, MainActivity.vDistance(5), 1e-9);
		MainActivity.nautical = true;
		assertEquals(2.6998, MainActivity.hDistance(5000), 1e-4); assertEquals("nm", MainActivity.hUnit()); assertEquals("m", MainActivity.vUnit());
		android.location.Location l = new android.location.Location("gps"); l.setLatitude(-33.9399); l.setLongitude(151.1753); l.setAltitude(6);
		assertEquals("Lat:  33°56'24\"S Lon: 151°10'31\"E Alt: 6 m", a.locToString(l, " ", false));
		assertEquals("E: 56 H 331364 N: UTM 6243008 Alt: 6 m", a.locToString(l, " ", true).replace("\n", " "));
	}
}
