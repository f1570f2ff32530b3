/*
 * Runs a single-screen GPS navigator. Location updates and the orientation and weather sensors
 * write shared fields such as currLoc, north and barometer; each callback then either refreshes
 * the text views through updateText or invalidates CompassView and BarometerView, which draw from
 * those same fields. A saved start point, a destination and recorded tracks come back from the
 * GPSDatabase activity through onActivityResult, keyed by a one-letter mode used as the request
 * code. Map images are matched to places by the geographic bounds written into their file names,
 * cropped through mapSect and drawn under the compass; they can also be fetched from a static map
 * service. Settings persist through SharedPreferences in onPause and onCreate, and one main-thread
 * Handler runs every timer: clock, update-age fading, breadcrumbs, downloads and map animation.
 */
package fennenix.trax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import fennenix.lib.KBitmap;
import fennenix.lib.KDatabase;
import fennenix.lib.KDialog;
import fennenix.lib.KLayout;
import fennenix.lib.KService;
import fennenix.lib.KSoft;
import fennenix.lib.dbs;

/**
 * The activity is its own location, sensor, click and long-click listener, so all these callbacks
 * run on the main thread and read and write the same fields without any locking.
 */
public class MainActivity extends Activity implements LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Bits as packed by settings("write"): 0 odometer, 1 location columns, 2 map overlay, 3
	 * inclinometer, 4 barometer, 5 large map, 6 rotateDestText, 7 rotateMap, 8 clock. Only
	 * onCreate reads it; after that the views and booleans hold the state until onPause packs them
	 * again.
	 */
	int visibles;				//visibility flags
	boolean rotateMap;
	boolean rotateDestText;
	boolean mapLayer;
	boolean mapLarge;
	boolean inclinometer;
	
	/**
	 * Meters travelled, summed from consecutive location updates while not paused; saved to
	 * preferences truncated to whole meters.
	 */
	double odometer;
	/**
	 * Held in meters per hour since startTime; hDistance turns it into mi, km or nm per hour, so
	 * in nautical mode it reads directly as knots.
	 */
	double avgSpeed;			//total average
	/**
	 * 0 means running; any other value is the wall-clock millisecond when the pause began. A reset
	 * briefly sets -1 so updateText redraws the odometer line.
	 */
	long pauseTime;
	/**
	 * Millisecond time the average speed is measured from; resuming pushes it forward by the pause
	 * length, and 0 means no location update has set it yet.
	 */
	long startTime;
	/**
	 * Whole degrees taken from GeomagneticField at the first location update; it is added to the
	 * compass heading only while dec is true.
	 */
	int magdec;
	boolean dec;

	/**
	 * Absolute path of the shown map; the bracketed bounds in its name are the only source of
	 * mapCoord, so a renamed file without them cannot be loaded.
	 */
	String mapFile;
	/**
	 * File returned by GPSDatabase with the start point name; GPSDatabase.getLocation needs both
	 * the file and the name to read the point again.
	 */
	String currFile;
	String destFile;

	static boolean allowDelete;

	TextView odometerView;
	TextView clockView;
	TextView recView;
	CompassView miniCompass;
	KLayout columnLayout;
	TextView currNameView;
	TextView currLocView;
	TextView destNameView;
	TextView destLocView;
	TextView destDistView;
	ImageView optionsView;
	CompassView compass;
	ImageView barometerView;

	static final int ORANGE = Color.rgb(255, 127, 0);
	static final double m2f = 3.28084;	//meters to feet
	/**
	 * Age color of the latest location: GREEN right after an update, then YELLOW and RED at 12 s
	 * steps without one. Text, arrows and the position icon all use it.
	 */
	int diffColor;
	/**
	 * Color last painted into curImage, kept so the pixel loop in colorImage runs only when the
	 * color actually changes.
	 */
	int imgColor;

	Bitmap boatImage;
	Bitmap manImage;
	Bitmap flyImage;
	/**
	 * Points at one of the preloaded icons (boat, hiker, plane); switchImage recomputes imgAnchor
	 * whenever it changes, and colorImage rewrites its pixels in place, which is why the icons are
	 * decoded mutable.
	 */
	Bitmap curImage;
	Bitmap mapImage;
	Bitmap compassImage;
	Bitmap compassRingImage;
	Bitmap dstImage;
	/**
	 * Square with the screen width as its side; the compass bitmaps are scaled into it and map
	 * overlays rotate around its center.
	 */
	Rect compassRect;
	final boolean largeCompass = true;
	/**
	 * Final, so the constructor must set it before onCreate runs; values above 1 rewrite the ring
	 * bitmap's alpha in onCreate.
	 */
	final int ringCompass;		//opacity of the compass ring drawn over large maps, 0 = use mini compass instead
	final String mapServer;		//static map service the map downloads ask, from MapServer in Settings.txt
	/**
	 * Static so the static unit helpers can read them; nautical takes precedence over metric, but
	 * only for horizontal distances.
	 */
	static boolean nautical;
	static boolean metric;
	boolean utm;		//universal transverse mercator

	String currName;	//optional saved location used in place of the gps fix
	String destName;	//optional gps location name used as end point
	Location currLoc;	//current gps fix
	Location destLoc;	//navigation destination
	Location prevLoc;	//last location handed out as a breadcrumb

	String breadCrumbName;				//name of the track being recorded
	int breadCrumbSeconds = 20;			//seconds between each breadcrumb
	/**
	 * Flat list of lat, lon, elevation triples from the last opened track: index i is latitude,
	 * i+1 longitude and i+2 elevation. The graph, the map dots and the tile download all walk it
	 * in steps of 3.
	 */
	double[] track;
	ArrayList<Location> breadCrumbs;	//breadcrumbs not yet written to the database
	/**
	 * Total crumbs in this session, shown as "Rec:n"; unlike the list it is not reduced when a
	 * batch is written.
	 */
	int breadCrumbCount;
	Runnable breadCrumbTask;
	/**
	 * Created on the first location update and then reused, so repeated updates never leave more
	 * than one pending copy of it.
	 */
	Runnable colorTask;


	//******************************************************
	private void menu(String title, String[] items)
	{
		// Passing null colors draws every item in the dialog's default color.
		menu(title, items, null);
	}
	//******************************************************
	private void menu(final String title, String[] items, int[] colors)
	{
		// The chosen index is handled by comparing the dialog title, ignoring case, with each
		// known menu title. A submenu works only when the title it is opened with equals the one
		// tested below, and the index is the item's position in the array the caller built.
		KDialog.dlg
		(
			this,
			getResources().getDrawable(R.drawable.ic_launcher),
			title,
			items,
			colors,
			true,
			new KDialog.OnClickListener()
			{
				@Override public void onClick(int index)
				{
					if(title.equalsIgnoreCase(getResources().getString(R.string.app_name)))
					{
						switch(index)
						{
							case 0: //Exit
							{
								// stopBreadCrumbs writes any pending crumbs first so an active
								// recording is not lost; clearing all handler callbacks stops the
								// clock, fade, animation and download loops before exit.
								stopBreadCrumbs();
								if(handler != null) handler.removeCallbacksAndMessages(null);
								KLayout.exitApp(MainActivity.this);
								break;
							}
							case 1: //Settings
							{
								menu
								(
									getString(R.string.app_settings),
									new String[] //settings menu items
									{
										getString(R.string.app_options) + "...",
										getString(R.string.app_database) + "...",
										getString(R.string.app_map) + "...",
										getString(R.string.app_about) + "...",
										getString(R.string.app_exit),
									}
								);
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase(getString(R.string.app_settings)))
					{
						switch(index)
						{
							case 0: //Options
							{
								String[] actions = new String[]
								{
									getString(R.string.app_options_clock),
									getString(R.string.app_options_stats),
									getString(R.string.app_options_gps),
									getString(R.string.app_options_map_overlay),
									getString(R.string.app_options_map_large),
									getString(R.string.app_options_rotate_map),
									getString(R.string.app_options_inclinometer),
									getString(R.string.app_options_weather),
									getString(R.string.app_options_metric),
									getString(R.string.app_options_utm),
									getString(R.string.app_options_nautical),
									getString(R.string.app_options_magdec) + ":" + magdec + "°",
								};

								// Checks follow the order of actions, and the switch below uses
								// the same indexes, so a new option needs an entry in both arrays
								// and a matching case.
								boolean[] checks = new boolean[12];
								checks[0] = clockView.getVisibility() == View.VISIBLE;
								checks[1] = odometerView.getVisibility() == View.VISIBLE;
								checks[2] = columnLayout.getVisibility() == View.VISIBLE;
								checks[3] = mapLayer;
								checks[4] = mapLarge;
								checks[5] = rotateMap;
								checks[6] = inclinometer;
								checks[7] = barometerView.getVisibility() == View.VISIBLE;
								checks[8] = metric;
								checks[9] = utm;
								checks[10] = nautical;
								checks[11] = dec;

								KDialog.dlg
								(
									MainActivity.this,
									null, //no larger sized icon
									getString(R.string.app_options),
									actions,
									checks,
									new KDialog.OnClickListener()
									{
										// Each tick toggles one option at once; the final
										// updateText makes unit and layout changes visible without
										// waiting for a location update.
										@Override public void onClick(int index)
										{
											switch(index)
											{
												case 0:
													clockView.setVisibility(clockView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
													break;
												case 1:
													odometerView.setVisibility(odometerView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
													break;
												case 2:
													columnLayout.setVisibility(columnLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
													break;
												case 3:
													mapLayer = !mapLayer;
													// Reloading with saveSect true keeps the current
													// zoom and pan while the png layer is painted in, or
													// left out of, a freshly decoded bitmap.
													if(mapFile != null) loadMap(new File(mapFile), true);	//load map again and add/remove png layer
													break;
												case 4:
													mapLarge = !mapLarge;
													// Only the target square changes; the next compass
													// draw scales the same map section into it.
													compass.resizeMapRect(mapLarge);
													break;
												case 5:
													rotateMap = !rotateMap;
													break;
												case 6:
													inclinometer = !inclinometer;
													break;
												case 7:
													barometerView.setVisibility(barometerView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
													break;
												case 8:
													metric = !metric;
													break;
												case 9:
													utm = !utm;
													break;
												case 10:
													nautical = !nautical;
													// switchImage also rescans the new icon for its
													// anchor pixel.
													switchImage(nautical ? boatImage : manImage);
													break;
												case 11:
													dec = !dec;
													break;
											}

											updateText();
										}
									}
								);

								break;
							}
							case 1: //Database
							{
								// The record item reads start or stop from whether a breadcrumb
								// list exists, the same test index 4 below uses. Gray only changes
								// how an item looks, so the handlers still check state themselves,
								// for example Save does nothing without currLoc.
								menu
								(
									getString(R.string.app_database),
									new String[] //database menu items
									{
										getString(R.string.app_database_save),
										getString(R.string.app_database_set),
										getString(R.string.app_database_clear),
										getString(R.string.app_database_track),
										getString(breadCrumbs == null ? R.string.app_database_start_record : R.string.app_database_stop_record),
										getString(R.string.app_database_edit),
									},
									new int[]
									{
										currLoc == null ? Color.LTGRAY : Color.BLACK,
										Color.BLACK,
										destLoc == null ? Color.LTGRAY : Color.BLACK,
										Color.BLACK,
										Color.BLACK,
										Color.BLACK,
									}
								);
								break;
							}
							case 2: //Maps
							{
								// Download track maps is grayed without an opened track, and
								// downloadTrackMaps returns at once when track is null.
								menu
								(
									getString(R.string.app_map),
									new String[] //map menu items
									{
										getString(R.string.app_map_curr),
										getString(R.string.app_map_dest),
										getString(R.string.app_map_both),
										"Download track maps...",
										getString(R.string.app_map_clear),
									},
									new int[]
									{
										currLoc == null ? Color.LTGRAY : Color.BLACK,
										destLoc == null ? Color.LTGRAY : Color.BLACK,
										(currLoc == null) || (destLoc == null) ? Color.LTGRAY : Color.BLACK,
										(track != null) ? Color.BLACK : Color.LTGRAY,
										mapImage == null ? Color.LTGRAY : Color.BLACK,
									}
								);
								break;
							}
							case 3: //About
							{
								try
								{
									// The version text comes from the installed package info.
									KSoft.aboutBox
									(
										MainActivity.this,
										getString(R.string.app_name),
										getPackageManager().getPackageInfo(getPackageName(), 0).versionName
									);
									break;
								}
								catch(Exception e)
								{
								}
								//falls through to exit when the about box fails
							}
							case 4: //Exit
							{
								stopBreadCrumbs();
								if(handler != null) handler.removeCallbacksAndMessages(null);
								KLayout.exitApp(MainActivity.this);
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase(getString(R.string.app_database)))
					{
						switch(index)
						{
							case 0: //Save
							{
								if(currLoc != null)
								{
									// Mode 'S' hands the location to the database screen for
									// saving; the same char comes back as requestCode in
									// onActivityResult.
									startGPSDatabaseActivity('S', currLoc);
								}
								break;
							}
							case 1: //Set Destination
							{
								startGPSDatabaseActivity('L', null);
								break;
							}
							case 2: //Clear Destination
							{
								// With both fields null, settings("write") also removes the saved
								// destination keys.
								destLoc = null;
								destName = null;
								updateText();
								break;
							}
							case 3: //Tracks
							{
								startGPSDatabaseActivity('T', null);
								break;
							}
							case 4: //Record GPS Tracks
							{
								if(breadCrumbs != null) stopBreadCrumbs();
								else startBreadCrumbs();
								break;
							}
							case 5: //Edit
							{
								//send map center when a large map is shown
								Location loc = null;
								// With a large map shown, the section center goes to the editor
								// (latitude from centerY, longitude from centerX of mapSectCoord);
								// otherwise loc stays null and no coordinates are sent.
								if(mapLarge && mapImage != null && mapSectCoord != null)
								{
									loc = new Location(LocationManager.GPS_PROVIDER);
									loc.setLatitude(mapSectCoord.centerY());
									loc.setLongitude(mapSectCoord.centerX());
									loc.setAltitude(0);
								}
								startGPSDatabaseActivity('E', loc);
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase(getString(R.string.app_map)))
					{
						switch(index)
						{
							case 0: //Current Location
							{
								loadMap(currLoc);
								break;
							}
							case 1: //Destination
							{
								loadMap(destLoc);
								break;
							}
							case 2: //Current + Destination
							{
								loadMap(currLoc, destLoc);
								break;
							}
							case 3: //Download Track Maps
							{
								downloadTrackMaps(null);
								break;
							}
							case 4: //Clear
							{
								// Dropping mapImage makes every draw branch fall back to the plain
								// compass, and the null mapFile is saved as an empty string on
								// pause.
								mapFile = null;
								mapImage = null;
								if(miniCompass != null) miniCompass.setVisibility(View.INVISIBLE);
								compass.invalidate();
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase("Travel stats"))
					{
						switch(index)
						{
							case 0:
							{
								// Odometer and average restart from gpsStamp, the time of the last
								// location update. When paused, pauseTime is set to -1 so
								// updateText's pauseTime <= 0 branch rewrites the odometer line,
								// then back to a nonzero value so the stats stay paused.
								odometer = 0;
								startTime = gpsStamp;
								avgSpeed = 0;
								if(pauseTime != 0)
								{
									pauseTime = -1;
									updateText();
									pauseTime = startTime;
								}
								else updateText();
								break;
							}
							case 1:
							{
								// Resume shifts startTime by the pause length, so a 10 minute
								// pause adds 600000 ms and the average excludes the paused
								// interval.
								if(pauseTime == 0) pauseTime = Calendar.getInstance().getTimeInMillis();
								else
								{
									startTime += (Calendar.getInstance().getTimeInMillis() - pauseTime);
									pauseTime = 0;
								}
								updateText();
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase(getString(R.string.app_current_location)))
					{
						switch(index)
						{
							case 0: //Save
							{
								if(currLoc == null)
								{
									dbt("No current location!");
									break;
								}
								startGPSDatabaseActivity('S', currLoc);
								break;
							}
							case 1: //Load Map
							{
								if(currLoc == null)
								{
									dbt("No current location!");
									break;
								}

								loadMap(currLoc);
								break;
							}
							case 2: //Set/Clear Starting Point
							{
								// With a saved start point active this clears it, so the next
								// location update takes over currLoc; otherwise mode 'l' picks
								// one.
								if(currName != null)
								{
									currFile = currName = null;
									currLoc = null;
									updateText();
								}
								else startGPSDatabaseActivity('l', null);
								break;
							}
						}
					}
					else if(title.equalsIgnoreCase(getString(R.string.app_destination)))
					{
						switch(index)
						{
							case 0: //Set Destination
							{
								startGPSDatabaseActivity('L', null);
								break;
							}
							case 1: //Clear Destination
							{
								destLoc = null;
								destName = null;
								updateText();
								break;
							}
							case 2: //Load Map
							{
								loadMap(destLoc);
								break;
							}
						}
					}
				}
			}
		);
	}
	//******************************************************
	@Override public void onBackPressed()
	{
		// Back opens a one-item program menu instead of closing the activity.
		menu
		(
			getString(R.string.app_name),
			new String[] //program menu items
			{
				getString(R.string.app_exit),
			}
		);
	}
	//******************************************************
	@Override public boolean onKeyDown(int key, KeyEvent event)
	{
		// Volume keys are always consumed, so they never change the volume here. Up enlarges a
		// small map or, when it is already large, toggles rotation; Down shrinks a large map or
		// toggles rotation when it is already small.
		if(key == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if(mapFile != null && !mapFile.isEmpty())
			{
				if(mapLarge) rotateMap = !rotateMap;
				else
				{
					mapLarge = true;
					compass.resizeMapRect(true);	//wide
				}
			}
			return true;
		}
		if(key == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(mapFile != null && !mapFile.isEmpty())
			{
				if(!mapLarge) rotateMap = !rotateMap;
				else
				{
					mapLarge = false;
					compass.resizeMapRect(false);	//narrow
				}
			}
			return true;
		}

		return super.onKeyDown(key, event);
	}
	//******************************************************
	@Override public boolean onKeyUp(int key, KeyEvent event)
	{
		// Opens the settings menu on release, then still lets default key handling run.
		if(key == KeyEvent.KEYCODE_MENU)
		{
			menu
			(
				getString(R.string.app_settings),
				new String[] //settings menu items
				{
					getString(R.string.app_options) + "...",
					getString(R.string.app_database) + "...",
					getString(R.string.app_map) + "...",
					getString(R.string.app_about) + "...",
					getString(R.string.app_exit),
				}
			);
		}
		return super.onKeyUp(key, event);
	}
	//******************************************************
	@Override public boolean onLongClick(View v)
	{
		// Each branch opens a context menu whose title routes the choice in menu(); returning true
		// consumes the long press so no click follows it.
		if(v == optionsView)
		{
			menu
			(
				getString(R.string.app_settings),
				new String[] //settings menu items
				{
					getString(R.string.app_options) + "...",
					getString(R.string.app_database) + "...",
					getString(R.string.app_map) + "...",
					getString(R.string.app_about) + "...",
					getString(R.string.app_exit),
				}
			);
		}
		if(v == odometerView)
		{
			// The second item's text follows the pause state and matches the pause and resume
			// branch in menu().
			menu
			(
				"Travel stats",
				new String[]
				{
					getString(R.string.app_reset),
					getString(pauseTime == 0 ? R.string.app_pause : R.string.app_resume),
					getString(R.string.app_cancel),
				}
			);
		}
		if(v == currNameView || v == currLocView)
		{
			// Save is grayed while a saved start point is in use, since currLoc then came from the
			// database rather than GPS.
			menu
			(
				getString(R.string.app_current_location),
				new String[]
				{
					getString(R.string.app_database_save),
					getString(R.string.app_map_load),
					currName == null ? getString(R.string.app_database_set_starting_point) : getString(R.string.app_database_clr_starting_point),
					getString(R.string.app_cancel),
				},
				new int[]
				{
					currLoc != null && currName == null ? Color.BLACK : Color.LTGRAY,
					currLoc != null ? Color.BLACK : Color.LTGRAY,
					Color.BLACK,
					Color.BLACK,
				}
			);
		}
		if(v == destNameView || v == destLocView)
		{
			menu
			(
				getString(R.string.app_destination),
				new String[] //destination menu items
				{
					getString(R.string.app_database_set),
					getString(R.string.app_database_clear),
					getString(R.string.app_map_load),
					getString(R.string.app_cancel),
				},
				new int[]
				{
					Color.BLACK,
					destLoc != null ? Color.BLACK : Color.LTGRAY,
					destLoc != null ? Color.BLACK : Color.LTGRAY,
					Color.BLACK,
				}
			);
		}
		return true;
	}
	//******************************************************
	@Override public void onClick(View v)
	{
		if(v == currNameView || v == currLocView)
		{
			// A tap on the current location opens the save screen only when a location exists; a
			// tap on the destination opens the picker.
			if(currLoc != null) startGPSDatabaseActivity('S', currLoc);
		}
		if(v == destNameView || v == destLocView)
		{
			startGPSDatabaseActivity('L', null);
		}
	}
	//******************************************************
	public void dbt(String s)
	{
		// Shows s in a short splash through KDialog.splash; dbf below passes text on to dbs.dbf.
		KDialog.splash(this, s, 1.5, true);
	}
	//******************************************************
	public void dbf(String s)
	{
		dbs.dbf(s);
	}
	//******************************************************
	public String Folder(String s)
	{
		// Builds paths as external storage root + app_folder string + "/" + s, so Folder("GPS")
		// gives root + app_folder + "/GPS"; maps, charts and databases all live below that folder.
		return Environment.getExternalStorageDirectory().getPath() + getString(R.string.app_folder) + "/" + s;
	}
	//******************************************************
	public void startGPSDatabaseActivity(char mode, Location loc)
	{
		// The mode char widens to int as the request code, so onActivityResult can switch on the
		// same char literals; lat, lon and alt are added only when a location is given.
		Intent intent = new Intent(this, GPSDatabase.class);
		intent.putExtra("folder", Folder("GPS"));
		intent.putExtra("mode", mode);
		if(loc != null)
		{
			intent.putExtra("lat", loc.getLatitude());
			intent.putExtra("lon", loc.getLongitude());
			intent.putExtra("alt", loc.getAltitude());
		}
		startActivityForResult(intent, mode);
	}
	//******************************************************
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is the mode char; 'E' and any other mode fall to default, which reloads the
		// start point and destination in case the editor changed them.
		switch(requestCode)
		{
			case 'T':
			{
				double[] dRange = new double[5];	//distance, start elevation, max elevation, min elevation, end elevation
				// A missing result leaves track null, which also removes the track dots from the
				// map and grays the track-map download.
				if(data != null)
				{
					// getTrack fills dRange and returns the flat lat, lon, elevation triples.
					track = GPSDatabase.getTrack(data.getStringExtra("file"), data.getStringExtra("location"), dRange);

					if(track != null)
					{
						double[] fRange = new double[track.length / 3];	//used for elevation graph
						// Each elevation is scaled to 0..1 between the lowest and highest values:
						// with a minimum of 100, a maximum of 300 and a point at 200 the bar is
						// 0.5; z / 3 turns the triple index into the bar index.
						for(int z = 2; z < track.length; z += 3) fRange[z / 3] = (track[z] - dRange[3]) / (dRange[2] - dRange[3]);

						KLayout dlgLayout = new KLayout(this, "V");
						ImageView graphView = dlgLayout.addImageView(0, null, 300, 80);
						graphView.setImageBitmap(KBitmap.drawGraph(300, 80, fRange, Color.BLACK, MainActivity.ORANGE, "bar"));
						TextView stats = dlgLayout.addTextView(0, String.format("\nTotal distance: %.2f %s\n\nStarting altitude: %d %s\nHighest altitude: %d %s\nLowest altitude: %d %s\nEnding altitude: %d %s\n",
							hDistance(dRange[0]), hUnit(),
							Math.round(vDistance(dRange[1])), vUnit(),
							Math.round(vDistance(dRange[2])), vUnit(),
							Math.round(vDistance(dRange[3])), vUnit(),
							Math.round(vDistance(dRange[4])), vUnit()));
						stats.setGravity(Gravity.CENTER_HORIZONTAL);

						// The button exists before the dialog, and its listener is attached
						// afterwards because it needs dlg to dismiss.
						final Button okButton = dlgLayout.addButton(0, new int[] {RelativeLayout.CENTER_HORIZONTAL, 94}, 120, 40, "Continue");

						final AlertDialog dlg = KDialog.dlg
						(
							this,
							null,
							data.getStringExtra("location"),
							dlgLayout,
							false
						);
						okButton.setOnClickListener(new View.OnClickListener()
						{
							@Override public void onClick(View view)
							{
								dlg.dismiss();
							}
						});
					}
				}
				else track = null;

				break;
			}
			case 'l':
			{
				if(resultCode == RESULT_OK)
				{
					currFile = data.getStringExtra("file");
					currName = data.getStringExtra("location");
					currLoc = GPSDatabase.getLocation(currFile, currName);
					// A chosen start point tints the position icon orange, and onLocationChanged
					// stops replacing currLoc while currName is set.
					colorImage(curImage, (imgColor = ORANGE));
				}
				break;
			}
			case 'L':
			{
				if(resultCode == RESULT_OK)
				{
					destFile = data.getStringExtra("file");
					destName = data.getStringExtra("location");
				}
				break;
			}
			case 'S':
			{
				if(resultCode == RESULT_OK)
				{
					dbt(getString(R.string.gps_location_saved) + " as:\n" + data.getStringExtra("location"));
				}
				break;
			}
			default:
			{
				// Results from other modes, such as 'E', reload the start point only when one is
				// active.
				if(currName != null) currLoc = GPSDatabase.getLocation(currFile, currName);
				destLoc = GPSDatabase.getLocation(destFile, destName);
				updateText();
				break;
			}
		}

		// Runs for every result, including cancels, so the destination and text always reflect
		// what the database screen left behind.
		destLoc = GPSDatabase.getLocation(destFile, destName);
		updateText();
	}
	//******************************************************
	@Override public void onCreate(final Bundle instance)
	{
		super.onCreate(instance);

		KLayout.setScreenStyle(this, "Vertical Fullscreen Titleless");	//no title bar!

		// Everything below is sized from the screen width; the compass is a screen-width square.
		screenSize = KLayout.getScreenSize(this);

		compassRect = new Rect(0, 0, screenSize.x, screenSize.x);

		// A null list means not recording; the menu and the breadcrumb task both test for this.
		breadCrumbs = null;

		layout = new KLayout(this, "v");
		int smallFontDrop = 16;
		int smallFontSize = 14;
		int lineHeight = layout.getTextLineHeight(smallFontSize);
		layout.setTextSize(smallFontSize);
		layout.setTextTypeface(Typeface.MONOSPACE);
		layout.setTextColor(diffColor);
		layout.setTextGravity(Gravity.CENTER_HORIZONTAL);

		//some images
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Mutable so switchImage can scan and colorImage can rewrite the icons' pixels.
		options.inMutable = true;
		dstImage = BitmapFactory.decodeResource(getResources(), R.drawable.flag32, options);
		manImage = BitmapFactory.decodeResource(getResources(), R.drawable.hiker32, options);
		flyImage = BitmapFactory.decodeResource(getResources(), R.drawable.plane32, options);
		boatImage = BitmapFactory.decodeResource(getResources(), R.drawable.boat32, options);

		compass = new CompassView(this);	//primary compass
		compassImage = BitmapFactory.decodeResource(getResources(), R.drawable.compass320);
		compass.setAdjustViewBounds(true);
		// compassID is kept so later views can be placed relative to the compass.
		layout.addView(compass, new int[] {RelativeLayout.CENTER_IN_PARENT, 94}, screenSize.x, screenSize.x);
		int compassID = layout.lastID();

		// A narrow white "|" label sits directly above the compass, centered on it.
		TextView current = layout.addTextView(0, new int[] {RelativeLayout.ABOVE, layout.lastID(), RelativeLayout.CENTER_HORIZONTAL, compassID}, 64, lineHeight * 3 / 4, "|");
		current.setTextColor(Color.WHITE);

		destDistView = layout.addTextView(0, new int[] {RelativeLayout.ABOVE, layout.lastID(), RelativeLayout.CENTER_HORIZONTAL, 94}, -1, lineHeight * 2, "");
		destDistView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		//compass ring for large map display
		compassRingImage = BitmapFactory.decodeResource(getResources(), R.drawable.compass_ring320, options);
		// Only opacities above 1 rewrite the ring, and alpha is at least 64; ringCompass 128 gives
		// alpha 0x80. Fully transparent pixels and pure red pixels keep their alpha, so the red
		// marks stay solid over the map.
		if(ringCompass > 1)
		{
			int a = Math.max(64, ringCompass) << 24;
			for(int y = 0; y < compassRingImage.getHeight(); y++) for(int x = 0; x < compassRingImage.getWidth(); x++)
			{
				int s = compassRingImage.getPixel(x, y);
				if((s & 0xFF000000) != 0 && s != Color.RED) s = a | (s & 0xFFFFFF);	//apply opacity to visible pixels except red ones
				compassRingImage.setPixel(x, y, s);
			}
		}

		// With ringCompass 0, an 80-pixel mini compass at the top of the main compass replaces the
		// ring while a large map is shown.
		if(ringCompass == 0)
		{
			miniCompass = new CompassView(this);
			miniCompass.setImageResource(R.drawable.compass160);
			miniCompass.setAdjustViewBounds(true);
			layout.addView
			(
				miniCompass,
				new int[] {RelativeLayout.ALIGN_TOP, compassID, RelativeLayout.CENTER_HORIZONTAL, compassID},
				80,
				80
			);
		}

		layout.setKey(0);

		optionsView = layout.addImageView(0, new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, 94, RelativeLayout.ALIGN_PARENT_TOP, 94}, 0, 0);
		optionsView.setImageResource(R.drawable.options);
		optionsView.setOnLongClickListener(this);

		clockView = layout.addTextView(0, new int[] {RelativeLayout.CENTER_HORIZONTAL, 94, RelativeLayout.ALIGN_PARENT_TOP, 94}, screenSize.x / 3, lineHeight + 4, "");
		clockView.setTextColor(Color.WHITE);

		odometerView = layout.addTextView(0, new int[] {RelativeLayout.CENTER_HORIZONTAL, 94}, screenSize.x - 48, lineHeight * 2 + 4, "");
		odometerView.setOnLongClickListener(this);

		recView = layout.addTextView(0, new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, 94}, screenSize.x / 3, lineHeight, "");
		recView.setTextColor(Color.RED);
		recView.setGravity(Gravity.RIGHT);

		barometerView = new BarometerView(this);
		barometerView.setBackgroundResource(R.drawable.barometer);
		layout.addView(barometerView, new int[] {RelativeLayout.CENTER_HORIZONTAL, 94, RelativeLayout.BELOW, compassID}, 0, 16);

		//column layout
		columnLayout = new KLayout(this, "v");
		columnLayout.setId(KLayout.ID("COL"));
		columnLayout.setTextSize(smallFontSize - 1);
		columnLayout.setTextTypeface(Typeface.MONOSPACE);
		columnLayout.setTextColor(Color.WHITE);

		currNameView = columnLayout.addTextView(99, null, screenSize.x / 2 - 8, lineHeight * 3, "");
		currNameView.setGravity(Gravity.BOTTOM);
		columnLayout.addDivider(0, null, screenSize.x / 2 - 8, 1).setBackgroundColor(Color.WHITE);	//width is length
		currLocView = columnLayout.addTextView(0, null, screenSize.x / 2 - 8, lineHeight * 3, "");	//under current location name

		columnLayout.addDivider(124, new int[] {RelativeLayout.ALIGN_TOP, 99, RelativeLayout.RIGHT_OF, 99}, smallFontDrop, 1);
		destNameView = columnLayout.addTextView(0, new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, 124, RelativeLayout.ALIGN_TOP, 124}, screenSize.x / 2 - 8, lineHeight * 3, "");
		destNameView.setGravity(Gravity.BOTTOM);
		columnLayout.addDivider(0, null, screenSize.x / 2 - 8, 1).setBackgroundColor(Color.WHITE);	//width is length
		destLocView = columnLayout.addTextView(0, null, screenSize.x / 2 - 8, lineHeight * 3, "");	//under destination location name

		layout.addView(columnLayout, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, 94}, 0, 0);

		currNameView.setOnLongClickListener(this);
		currLocView.setOnLongClickListener(this);
		destNameView.setOnLongClickListener(this);
		destLocView.setOnLongClickListener(this);
		currNameView.setOnClickListener(this);
		currLocView.setOnClickListener(this);
		destNameView.setOnClickListener(this);
		destLocView.setOnClickListener(this);

		// Preferences must be read before switchImage (nautical), getLocation (destFile, destName)
		// and the visibility bits below.
		settings("read");

		switchImage(nautical ? boatImage : manImage);

		destLoc = GPSDatabase.getLocation(destFile, destName);

		allowDelete = true;

		pauseTime = 0;

		if(!dec) dbt("Magnetic declination correction is disabled!");

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// When GPS is off a dialog offers the location settings screen; updates are requested
		// either way, so they start arriving once GPS is enabled.
		if(locationManager != null)
		{
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				KDialog.dlg
				(
					this,
					getResources().getDrawable(R.drawable.ic_launcher),
					getString(R.string.app_name),
					"GPS is disabled. Would you like to enable GPS?",
					"yes",
					null,
					"no",
					true,
					new KDialog.OnClickListener()
					{
						@Override public void onClick(int index)
						{
							switch(index)
							{
								case 0:
								{
									startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									break;
								}
								case 1:
								{
									break;
								}
							}
						}
					}
				);
			}

			// Asks for an update every 900 ms with no minimum distance; onLocationChanged receives
			// them.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900, 0, this);
			// Started here and stopped in onDestroy.
			KService.start(this);
		}

		// Text starts red until the first location update turns it green.
		diffColor = Color.RED;
		updateText();

		// The default 0x1C7 sets bits 0, 1, 2, 6, 7 and 8, so a first run shows odometer, columns,
		// clock, overlay and rotation, and leaves inclinometer, barometer and large map off. These
		// bits only switch booleans on, since the booleans start false.
		if((visibles & (1 << 0)) == 0) odometerView.setVisibility(View.GONE);
		if((visibles & (1 << 1)) == 0) columnLayout.setVisibility(View.GONE);	//gone = no white space at top!
		if((visibles & (1 << 2)) != 0) mapLayer = true;
		if((visibles & (1 << 3)) != 0) inclinometer = true;
		if((visibles & (1 << 4)) == 0) barometerView.setVisibility(View.GONE);
		if((visibles & (1 << 5)) != 0) mapLarge = true;
		if((visibles & (1 << 6)) != 0) rotateDestText = true;
		if((visibles & (1 << 7)) != 0) rotateMap = true;
		if((visibles & (1 << 8)) == 0) clockView.setVisibility(View.GONE);

		// No map is saved as an empty string, which isEmpty skips here.
		if(mapFile != null && !mapFile.isEmpty()) loadMap(new File(mapFile));

		setContentView(layout);

		//Launch the background clock loop
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//check battery power
				Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// A null receiver returns the sticky battery intent without registering anything;
				// level / scale gives 0..1, and 1.0 is used when no intent comes back.
				float level = batteryStatus != null ? (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 1.0f;

				int colorSteps[] = {Color.RED, ORANGE, Color.YELLOW, Color.WHITE, Color.WHITE};
				Calendar now = Calendar.getInstance();
				clockView.setText(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
				// The tint index is (int)(4 * level): 0.3 gives 1 (ORANGE), 0.6 gives 2 (YELLOW),
				// and 0.8 gives 3 (WHITE), which clears the filter. The fifth entry keeps a full
				// battery, index 4, inside the array.
				if(colorSteps[(int)((colorSteps.length - 1) * level)] != Color.WHITE) optionsView.setColorFilter(colorSteps[(int)((colorSteps.length - 1) * level)]);
				else optionsView.clearColorFilter();

				// The delay reaches the next whole minute plus 10 ms: at hh:mm:45.300 it is 60000
				// - 45300 + 10 = 14710 ms, so the clock changes just after each minute.
				handler.postDelayed(this, 60000 - (now.get(Calendar.MILLISECOND) + 1000 * now.get(Calendar.SECOND)) + 10);	//next full minute
			}
		});
	}
	//******************************************************
	@Override public void onDestroy()
	{
		// Removing the callbacks first stops loops that still touch mapSect and the views before
		// the bitmap is recycled.
		if(handler != null) handler.removeCallbacksAndMessages(null);						//stop background drawing loops

		if(mapImage != null)
		{
			mapImage.recycle();
			mapImage = null;
			System.gc();
		}
		if(locationManager != null) locationManager.removeUpdates(this);
		KService.stop(this);
		super.onDestroy();
	}
	//******************************************************
	@Override public void onResume()
	{
		super.onResume();

		String str = "";
		if(locationManager == null) str += "-No GPS sensor\n";

		// registerListener returns false when the default sensor is missing, and each failure adds
		// a line to the warning. Listeners are added on every resume and all removed in onPause.
		if(!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL))
		{
			str += "-No magnetic compass sensor\n";
		}
		if(!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL))
		{
			str += "-No inclinometer sensor\n";
		}
		if(!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL) && barometerView.getVisibility() == View.VISIBLE)
		{
			str += "-No pressure sensor\n";
		}
		if(Build.VERSION.SDK_INT < 14 || !sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL) && barometerView.getVisibility() == View.VISIBLE && !str.isEmpty())
		{
			str += "-No temperature sensor\n";
		}
		if(Build.VERSION.SDK_INT < 14 || !sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_NORMAL) && barometerView.getVisibility() == View.VISIBLE && !str.isEmpty())
		{
			str += "-No humidity sensor\n";
		}

		// sensorWarning limits the missing-sensor dialog to once per activity instance.
		if(!sensorWarning && !str.isEmpty())
		{
			sensorWarning = true;
			KDialog.dlg
			(
				MainActivity.this,
				getResources().getDrawable(R.drawable.ic_launcher),
				getString(R.string.app_name),
				"Certain requested sensors do not exist on this device:\n\n" + str,
				null,
				"Continue",
				null,
				true,
				null
			);
		}
	}
	//******************************************************
	@Override public void onPause()
	{
		super.onPause();
		// Saving on every pause, not only on exit, keeps settings when the process is killed;
		// unregisterListener(this) removes all sensor types at once.
		settings("write");
		SensorManager smgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		smgr.unregisterListener(this);
	}
	//******************************************************
	private void settings(String action)
	{
		if(action.equalsIgnoreCase("read"))	// -------- read
		{
			//Access the Preferences...
			SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

			// Missing key falls back to 0x1C7; see the bit list at the visibles field.
			visibles = settings.getInt("visibles", 0x1C7); //default visibility flags

			magdec = settings.getInt("magdec", 0);
			metric = settings.getBoolean("metric", false);
			nautical = settings.getBoolean("nautical", false);
			utm = settings.getBoolean("utm", false);
			dec = settings.getBoolean("dec", true);

			odometer = settings.getLong("odometer", 0);	//odometer accumulator
			long secs = settings.getLong("span", 0);	//span of odometer time
			// Backdating startTime keeps the elapsed span across runs: a span of 2 h with 10000 m
			// sets startTime two hours back and avgSpeed = 3600000 * 10000 / 7200000 = 5000 m/h.
			if(secs > 0)
			{
				startTime = Calendar.getInstance().getTimeInMillis() - secs;
				avgSpeed = 3600 * 1000 * odometer / secs;
			}

			mapFile = settings.getString("mapFile", ""); //latest map file
			{
				destFile = settings.getString("destFile", "");
				destName = settings.getString("destName", "");
			}

			//copy embedded files (if different version)
			float thisVersion = 1.0f;
			// The bundled airports database and world chart are copied to storage only when the
			// stored version differs from thisVersion, which is saved once both copies succeed, so
			// later launches skip the copy; a new thisVersion copies them again over the old files.
			if(settings.getFloat("version", 0) != thisVersion)
			{
				InputStream in;
				in = getResources().openRawResource(R.raw.airports);
				boolean copied = storeFile(in, Folder("GPS") + "/Airports.gpx");	//add commercial airports
				in = getResources().openRawResource(R.raw.globe);
				copied &= storeFile(in, Folder("Charts") + "/(Globe) [90,-180,-90,180].gif");	//add world map
				SharedPreferences.Editor editor = settings.edit();
				if(copied) editor.putFloat("version", thisVersion);
				editor.commit();
			}
		}

		if(action.equalsIgnoreCase("write"))	// -------- write
		{
			// While paused, the span ends at the pause start so the paused time is not counted
			// after a restart.
			long time = pauseTime != 0 ? pauseTime : Calendar.getInstance().getTimeInMillis();

			SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);	//edit preferences
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("visibles",
				((odometerView.getVisibility() == View.VISIBLE ? (1 << 0) : 0) |
				(columnLayout.getVisibility() == View.VISIBLE ? (1 << 1) : 0) |
				(mapLayer ? (1 << 2) : 0) |
				(inclinometer ? (1 << 3) : 0) |
				(barometerView.getVisibility() == View.VISIBLE ? (1 << 4) : 0) |
				(mapLarge ? (1 << 5) : 0) |
				(rotateDestText ? (1 << 6) : 0) |
				(rotateMap ? (1 << 7) : 0) |
				(clockView.getVisibility() == View.VISIBLE ? (1 << 8) : 0)));

			editor.putInt("magdec", magdec);
			editor.putBoolean("metric", metric);
			editor.putBoolean("nautical", nautical);
			editor.putBoolean("utm", utm);
			editor.putBoolean("dec", dec);
			// startTime 0, meaning no update yet, saves a span of 0, so the next read leaves
			// startTime unset.
			editor.putLong("span", startTime > 0 ? time - startTime : 0);
			editor.putLong("odometer", (long)odometer);

			editor.putString("mapFile", mapFile != null ? mapFile : "");

			// A destination is kept only while both the location and its name exist; otherwise the
			// keys are removed and the next read gets "".
			if(destLoc != null && destName != null)
			{
				editor.putString("destFile", destFile);
				editor.putString("destName", destName);
			}
			else
			{
				editor.remove("destFile");
				editor.remove("destName");
				editor.remove("destLoc");
			}

			editor.commit();
		}
	}
	//******************************************************
	static double hDistance(double meters)
	{
		// nm, then km, then statute miles, at 1852, 1000 and 1609.34 meters each; for example 5000
		// m is 3.11 mi.
		return nautical ? (meters / 1852) : metric ? (meters / 1000) : (meters / 1609.34);
	}
	//******************************************************
	static double vDistance(double meters)
	{
		// Heights stay in feet unless metric is set, even in nautical mode.
		return !metric ? (meters * m2f) : meters;
	}
	//******************************************************
	static String hUnit()
	{
		return nautical ? "nm" : metric ? "km" : "mi";
	}
	//******************************************************
	static String vUnit()
	{
		return metric ? "m" : "ft";
	}
	//******************************************************
	private Location getLastKnownLoc()
	{
		//recent location from GPS or database (for breadcrumbs)
		Location loc = currLoc;
		// Returns a copy of currLoc only when its timestamp differs from the last location handed
		// out. With two 20 s ticks and no new update between them, the second returns null so no
		// duplicate crumb is added; prevLoc changes only when something is returned.
		if(loc != null)
		{
			loc = new Location(loc);

			if(prevLoc != null)
			{
				//no new fix since the last call
				if(loc.getTime() == prevLoc.getTime()) loc = null;
			}

			if(loc != null) prevLoc = loc;
		}

		return loc;
	}
	//******************************************************
	private void stopBreadCrumbs()
	{
		if(handler != null)
		{
			if(breadCrumbTask != null) handler.removeCallbacks(breadCrumbTask);
		}

		// Runs even when nothing is recording, since recordBreadCrumbs checks for a list and name
		// itself.
		recordBreadCrumbs();	//record last bunch no matter how few

		breadCrumbs = null;
		breadCrumbName = null;
		breadCrumbCount = 0;

		breadCrumbTask = null;
		recView.setText("");
	}
	//******************************************************
	private void startBreadCrumbs()
	{
		stopBreadCrumbs();	//finish any recording in progress

		// All recordings share this one database file, with each session stored under its own
		// name.
		GPSDatabase.createDatabase(Folder("GPS") + "/(Recorded Tracks).gpx");

		Calendar now = Calendar.getInstance();
		// The name follows the pattern year.month.day@hour:minute:second; the +1 turns Calendar's
		// zero-based month into the usual number.
		breadCrumbName = String.format
		(
			"%d.%02d.%02d@%02d:%02d:%02d",
			now.get(Calendar.YEAR),
			now.get(Calendar.MONTH) + 1,
			now.get(Calendar.DAY_OF_MONTH),
			now.get(Calendar.HOUR_OF_DAY),
			now.get(Calendar.MINUTE),
			now.get(Calendar.SECOND)
		);	//automatic breadcrumb name

		breadCrumbs = new ArrayList<>();
		breadCrumbTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Once the list is nulled the task stops rescheduling itself, in addition to
				// removeCallbacks in stopBreadCrumbs.
				if(breadCrumbs != null)
				{
					Location loc = getLastKnownLoc();
					// A crumb needs a fresh location and unpaused stats; the Rec counter is still
					// redrawn on every tick.
					if(loc != null && (currLoc != null) && (pauseTime == 0))	//only add distinctly new locations
					{
						breadCrumbs.add(loc);
						breadCrumbCount++;
					}

					recView.setText(String.format("Rec:%d", breadCrumbCount));

					// At one crumb every 20 s, a full batch of 30 is written about every 10
					// minutes.
					if(breadCrumbs.size() >= 30) recordBreadCrumbs();	//write them out after 30 locations

					handler.postDelayed(this, breadCrumbSeconds * 1000);
				}
			}
		};
		handler.post(breadCrumbTask);
	}
	//******************************************************
	private void recordBreadCrumbs()
	{
		// The list is cleared only when every location was reported added; otherwise it is kept
		// and offered again with the next batch.
		if(breadCrumbs != null && breadCrumbName != null && breadCrumbs.size() >= 1)
		{
			Location[] loc = breadCrumbs.toArray(new Location[breadCrumbs.size()]);
			int added = GPSDatabase.addToDatabase(new File(Folder("GPS") + "/(Recorded Tracks).gpx"), breadCrumbName, loc);
			if(added == loc.length) breadCrumbs.clear();
			else dbf("Failed to write breadcrumbs:" + loc.length);
		}
	}
	//******************************************************
	void switchImage(Bitmap img)
	{
		// The scan runs only when the icon actually changes.
		if(curImage != img)
		{
			curImage = img;

			//the anchor is marked by the first red pixel
			for(int y = 0; y < img.getHeight(); y++) for(int x = 0; x < img.getWidth(); x++)
			{
				// The anchor is the pixel diagonally after the first pure red pixel in row order,
				// (x + 1, y + 1); without red pixels it is the center. drawMap places this point
				// on the location.
				if(img.getPixel(x, y) == Color.RED)
				{
					imgAnchor = new Point(x + 1, y + 1);
					return;
				}
			}

			imgAnchor = new Point(img.getWidth() / 2, img.getHeight() / 2);
		}
	}
	//******************************************************
	void colorImage(Bitmap bm, int color)
	{
		if(bm != null)
		{
			//not fully opaque pixels take the new color
			int c = color == Color.GREEN ? color & 0xFFFFFF : color & 0xFEFFFFFF;
			// Only pixels that are not fully opaque change, so opaque outlines keep their color.
			// For any color but green, alpha drops by one (ORANGE 0xFFFF7F00 becomes 0xFEFF7F00)
			// so the pixels stay non-opaque and can be recolored next time; green has alpha
			// cleared, which also keeps them recolorable.
			for(int y = 0; y < bm.getHeight(); y++) for(int x = 0; x < bm.getWidth(); x++)
			{
				if(Color.alpha(bm.getPixel(x, y)) != 255) bm.setPixel(x, y, c);
			}
		}
	}
	//******************************************************
	void fixMapSect()
	{
		// Runs after every load, pinch, drag and animation step: limits size and position of the
		// pixel section, makes it square, then recomputes the geographic bounds of that section.
		if(mapImage != null)
		{
			// After a fresh load the section is the whole image, and bounds are rebuilt from it
			// further down.
			if(mapSect == null)
			{
				mapSect = new Rect(0, 0, mapImage.getWidth(), mapImage.getHeight());
				mapBounds = null;
			}

			if(mapBounds != null)
			{
				//minimum size
				if(mapSect.width() < 50 && mapSect.height() < 50)
				{
					// A section under 50 px both ways grows to 50 x 50 around its center, which
					// limits zooming in.
					mapSect.left = mapSect.centerX() - 25;
					mapSect.right = mapSect.left + 50;
					mapSect.top = mapSect.centerY() - 25;
					mapSect.bottom = mapSect.top + 50;
				}

				//maximum size
				if(mapSect.width() > mapBounds.width())
				{
					// A section wider than the bounds is clamped to the bounds' width and kept
					// square around its old vertical center by moving down half the excess.
					int diff = mapSect.width() - mapBounds.width();
					mapSect.set(mapBounds.left, mapSect.top, mapBounds.right, mapSect.bottom);
					mapSect.top += diff / 2;
					mapSect.bottom = mapSect.top + mapSect.width();
				}
				if(mapSect.height() > mapBounds.height())
				{
					int diff = mapSect.height() - mapBounds.height();
					mapSect.set(mapSect.left, mapBounds.top, mapSect.right, mapBounds.bottom);
					mapSect.left += diff / 2;
					mapSect.right = mapSect.left + mapSect.height();
				}

				//keep inside the boundaries
				if(mapSect.left < mapBounds.left)
				{
					// These shifts keep the size and move the section back inside the bounds.
					mapSect.right += mapBounds.left - mapSect.left;
					mapSect.left = mapBounds.left;
				}
				if(mapSect.right > mapBounds.right)
				{
					mapSect.left += mapBounds.right - mapSect.right;
					mapSect.right = mapBounds.right;
				}
				if(mapSect.top < mapBounds.top)
				{
					mapSect.bottom += mapBounds.top - mapSect.top;
					mapSect.top = mapBounds.top;
				}
				if(mapSect.bottom > mapBounds.bottom)
				{
					mapSect.top += mapBounds.bottom - mapSect.bottom;
					mapSect.bottom = mapBounds.bottom;
				}
			}

			//make it square
			int diff = mapSect.width() - mapSect.height();
			// The longer side wins and the shorter is extended evenly on both ends: an 800 x 600
			// image gives diff 200, top -100 and bottom 700, an 800-pixel square that extends past
			// the image rows.
			if(diff > 0)
			{
				mapSect.top -= diff / 2;
				mapSect.bottom = mapSect.top + mapSect.width();
			}
			else if(diff < 0)
			{
				mapSect.left += diff / 2;
				mapSect.right = mapSect.left + mapSect.height();
			}

			// The first squared section becomes the fixed bounds, (0, -100, 800, 700) in the
			// example above, limiting zoom-out and panning.
			if(mapBounds == null) mapBounds = new Rect(mapSect);

			if(mapSectCoord == null) mapSectCoord = new RectF();
			// Linear pixel-to-degree mapping: with mapCoord top 21.5, bottom 21.2 and 600 rows,
			// row 300 maps to 21.35. Top is the north edge and bottom the south edge.
			mapSectCoord.top = (float)((double)mapSect.top / mapImage.getHeight() * (mapCoord.bottom - mapCoord.top) + mapCoord.top);
			mapSectCoord.left = (float)((double)mapSect.left / mapImage.getWidth() * (mapCoord.right - mapCoord.left) + mapCoord.left);
			mapSectCoord.bottom = (float)((double)mapSect.bottom / mapImage.getHeight() * (mapCoord.bottom - mapCoord.top) + mapCoord.top);
			mapSectCoord.right = (float)((double)mapSect.right / mapImage.getWidth() * (mapCoord.right - mapCoord.left) + mapCoord.left);
		}
	}
	//******************************************************
	File[] listMaps(final Location loc)
	{
		// Returned as is if listing throws, so callers never get null from this method.
		File[] files = new File[0];
		try
		{
			File[] maps = new File(Folder("Maps")).listFiles(new FilenameFilter()
			{
				@Override public boolean accept(File dir, String name)
				{
					return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".gif");
				}
			});
			File[] gmaps = new File(Folder("(gMaps)")).listFiles(new FilenameFilter()
			{
				@Override public boolean accept(File dir, String name)
				{
					return name.toLowerCase().endsWith(".png");
				}
			});
			File[] cmaps = new File(Folder("Charts")).listFiles(new FilenameFilter()
			{
				@Override public boolean accept(File dir, String name)
				{
					return name.toLowerCase().endsWith(".gif");
				}
			});

			// listFiles returns null for a missing folder, which counts as 0 files.
			int mCnt = maps != null ? maps.length : 0;
			int gCnt = gmaps != null ? gmaps.length : 0;
			int cCnt = cmaps != null ? cmaps.length : 0;

			files = new File[mCnt + gCnt + cCnt];
			// Joined in the order gMaps, Maps, Charts, then sorted below either way.
			if(gCnt > 0) System.arraycopy(gmaps, 0, files, 0, gCnt);
			if(mCnt > 0) System.arraycopy(maps, 0, files, gCnt, mCnt);
			if(cCnt > 0) System.arraycopy(cmaps, 0, files, gCnt + mCnt, cCnt);
		}
		catch(Exception e)
		{
			return files;
		}

		if(loc == null)
		{
			// Without a location the list is simply alphabetical, ignoring case.
			Arrays.sort(files, new Comparator<File>()
			{
				@Override public int compare(File f1, File f2)
				{
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
		}
		else
		{
			try
			{
				//nearest map center first, smaller map first when about equally near
				Arrays.sort(files, new Comparator<File>()
				{
					// Distance is plain degrees between the location and a map center. Centers
					// within the small threshold count as equally near, and the smaller area wins,
					// then the name; a file whose name has no bounds compares with others by name
					// only.
					@Override public int compare(File f1, File f2)
					{
						RectF r1 = parseMapName(f1.getName());
						RectF r2 = parseMapName(f2.getName());
						int ret;
						if(r1 != null && r2 != null)
						{
							double d1 = Math.sqrt(Math.pow(loc.getLatitude() - (r1.top + r1.bottom) / 2.0f, 2) + Math.pow(loc.getLongitude() - (r1.left + r1.right) / 2.0f, 2));
							double d2 = Math.sqrt(Math.pow(loc.getLatitude() - (r2.top + r2.bottom) / 2.0f, 2) + Math.pow(loc.getLongitude() - (r2.left + r2.right) / 2.0f, 2));
							if(Math.abs(d1 - d2) < 0.0016666666666666668)
							{
								float a1 = Math.abs(r1.width() * r1.height());
								float a2 = Math.abs(r2.width() * r2.height());
								ret = a1 > a2 ? 1 : a1 < a2 ? -1 : f1.getName().compareToIgnoreCase(f2.getName());
							}
							else ret = d1 > d2 ? 1 : -1;
						}
						else ret = f1.getName().compareToIgnoreCase(f2.getName());
						return ret;
					}
				});
			}
			catch(Exception e)
			{
				// A sort error is shown in a splash, and the files are returned in whatever order
				// they reached.
				dbt("error:" + e.toString());
			}
		}

		return files;
	}
	//******************************************************
	RectF parseMapName(String name)
	{
		//map coordinates are given in the name as [top,left,bottom,right]
		RectF bounds = new RectF();
		// Uses the last bracket pair: "Topo [21.5,-158.3,21.2,-157.6].png" gives top 21.5, left
		// -158.3, bottom 21.2, right -157.6. Missing brackets, a count other than four or an
		// unparsable number gives null.
		int op = name.lastIndexOf('[');
		int cp = name.lastIndexOf(']');
		if(op >= 0 && cp >= 0 && op <= cp)
		{
			try
			{
				String[] coords = name.substring(op + 1, cp).split(",");
				if(coords.length != 4) bounds = null;
				else
				{
					bounds.top = (float)Double.parseDouble(coords[0].trim());
					bounds.left = (float)Double.parseDouble(coords[1].trim());
					bounds.bottom = (float)Double.parseDouble(coords[2].trim());
					bounds.right = (float)Double.parseDouble(coords[3].trim());
				}
			}
			catch(Exception e)
			{
				bounds = null;
			}
		}
		else bounds = null;

		return bounds;
	}
	//******************************************************
	boolean loadMap(File file)
	{
		return loadMap(file, false);
	}
	//******************************************************
	boolean loadMap(File file, boolean saveSect)
	{
		boolean loaded = false;
		// True only when the file exists, its name carries bounds and the image decodes; a failed
		// decode leaves no map shown and clears mapFile.
		if(file != null && file.exists())
		{
			RectF bounds = parseMapName(file.getAbsolutePath());
			if(bounds != null)
			{
				if(mapTrans == null) mapTrans = new Point();
				if(mapCoord == null) mapCoord = new RectF();
				mapCoord.set(bounds);
				// saveSect true, as used by the overlay toggle, keeps the old pixel section; false
				// restarts at the whole image.
				if(!saveSect) mapSect = null;

				// The old bitmap is freed before decoding the next one to keep peak memory lower.
				if(mapImage != null)
				{
					mapImage.recycle();
					mapImage = null;
					System.gc();
				}
				mapImage = KBitmap.loadImageFile(file.getAbsolutePath(), 0, "mutable");
				if(mapImage == null) mapFile = null;
				else
				{
					mapFile = file.getAbsolutePath();
					fixMapSect();

					if(mapLayer)
					{
						//overlay the matching png layer, if any
						Bitmap pngImage = KBitmap.loadImageFile(mapFile.replaceAll("(?i)\\.jpg$", ".png"));
						// The layer path is the map path with its .jpg ending replaced by .png; it
						// is scaled to the map size and painted permanently into the mutable
						// bitmap, so removing it takes a reload.
						if(pngImage != null)
						{
							Canvas canvas = new Canvas(mapImage);
							Rect src = new Rect(0, 0, pngImage.getWidth(), pngImage.getHeight());
							Rect dst = new Rect(0, 0, mapImage.getWidth(), mapImage.getHeight());
							canvas.drawBitmap(pngImage, src, dst, null);
							pngImage.recycle();
							System.gc();
						}
					}

					// The mini compass appears only for a loaded large map, as in resizeMapRect.
					if(miniCompass != null) miniCompass.setVisibility((mapImage == null || !mapLarge) ? View.INVISIBLE : View.VISIBLE);
					loaded = true;
				}
			}
		}
		return loaded;
	}
	//******************************************************
	boolean loadMap(Location loc)
	{
		return loadMap(loc, null);
	}
	//******************************************************
	boolean loadMap(final Location loc, Location loc2)
	{
		// Lists maps whose bounds hold loc, and loc2 too when given, and lets the user pick; it
		// always returns false because the choice arrives later through the dialog.
		if(loc != null)
		{
			final File[] files = listMaps(loc);
			if(files == null) dbt("Map not found");
			else
			{
				double lat = loc.getLatitude();
				double lon = loc.getLongitude();

				//keep maps that contain the location(s)
				int cnt = 0;
				for(int i = 0; i < files.length; i++)
				{
					RectF bounds = parseMapName(files[i].getAbsolutePath());
					if(bounds == null)
					{
						// A file whose name has no bounds is shown in a splash and dropped from
						// the list.
						dbt(files[i].getName());
						files[i] = null;
					}
					else if(loc2 != null)
					{
						double lat2 = loc2.getLatitude();
						double lon2 = loc2.getLongitude();
						// Containment treats top as the north bound and bottom as the south bound;
						// both points must lie inside.
						if(lat <= bounds.top && lat >= bounds.bottom && lon >= bounds.left && lon <= bounds.right && lat2 <= bounds.top && lat2 >= bounds.bottom && lon2 >= bounds.left && lon2 <= bounds.right) cnt++;
						else files[i] = null;
					}
					else if(lat <= bounds.top && lat >= bounds.bottom && lon >= bounds.left && lon <= bounds.right) cnt++;
					else files[i] = null;
				}

				// Cancel is always added, and the download entry only when a single location was
				// given.
				int extras = loc2 == null ? 2 : 1;
				final String[] mapList = new String[cnt + extras];
				int j = 0;
				for(File f : files)
				{
					if(f != null)
					{
						mapList[j] = f.getName().substring(0, f.getName().lastIndexOf('['));
						// Matching files are packed to the front in the same order, so
						// files[index] pairs with mapList[index]; the label is the name before its
						// last '['.
						files[j] = f;
						j++;
					}
				}
				if(loc2 == null) mapList[j++] = "Download Google Maps...";
				mapList[j] = "Cancel";

				KDialog.dlg
				(
					this,
					getResources().getDrawable(R.drawable.ic_launcher),
					"Available maps:",
					mapList,
					true,
					new KDialog.OnClickListener()
					{
						@Override public void onClick(int index)
						{
							if(index >= 0 && !mapList[index].contentEquals("Cancel"))
							{
								if(mapList[index].contentEquals("Download Google Maps...")) downloadMaps(loc, null);
								else loadMap(files[index]);
							}
						}
					}
				);
			}
		}
		// Always false; any map load happens later, in the dialog callback.
		return false;
	}
	//******************************************************
	void updateText()
	{
		updateText(false);
	}
	//******************************************************
	void updateText(boolean signalAnimationOnly)
	{
		// Text color follows the age of the location, except that green shows as white; a saved
		// start point overrides it with orange.
		if(currLoc != null)
		{
			if(diffColor != Color.GREEN)
			{
				currNameView.setTextColor(diffColor);
				currLocView.setTextColor(diffColor);
			}
			else
			{
				currNameView.setTextColor(Color.WHITE);
				currLocView.setTextColor(Color.WHITE);
			}

			if(currName != null)
			{
				currNameView.setTextColor(ORANGE);
				currLocView.setTextColor(ORANGE);
				// Text starting with '[' is left in place; anything else is replaced by the start
				// point name.
				if(currNameView.getText().length() == 0 || currNameView.getText().charAt(0) != '[') currNameView.setText(currName);
			}
			else if(currNameView.getText().length() == 0 || currNameView.getText().charAt(0) != '[')
			{
				// The accuracy is in vertical units; signals[signal % 2] alternates ")" and "" to
				// animate the signal mark.
				currNameView.setText(String.format("Current location\n(Accuracy:%3d %s)%s", (int)vDistance(currLoc.getAccuracy()), vUnit(), signals[signal % signals.length]));
			}

			// Animation calls stop here, after only the name line has changed.
			if(signalAnimationOnly) return;

			currLocView.setText(locToString(currLoc, "\n", utm) + "\n");
		}
		else
		{
			if(diffColor != Color.GREEN)
			{
				currNameView.setTextColor(diffColor);
				currLocView.setTextColor(diffColor);
			}
			else
			{
				currNameView.setTextColor(Color.WHITE);
				currLocView.setTextColor(Color.WHITE);
			}
			currNameView.setText(String.format(getString(R.string.app_current_location) + "\n(%s)", locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "locating..." : "GPS disabled!"));
			currLocView.setText(utm ? "E:\nN:\nAlt:" : "Lat:\nLon:\nAlt:\n");
		}

		if(!signalAnimationOnly)
		{
			if(destLoc != null)
			{
				destNameView.setText(destName);
				destLocView.setText(locToString(destLoc, "\n", utm) + "\n");
			}
			else
			{
				destNameView.setText(R.string.app_no_destination);
				destLocView.setText("");
			}

			odometerView.setTextColor(pauseTime == 0 ? diffColor : Color.RED);
			if(destDistView != null) destDistView.setTextColor(diffColor);

			// While paused the odometer line is left as it was; the -1 set during reset lets it
			// redraw once.
			if(pauseTime <= 0)
			{
				if(nautical) odometerView.setText(String.format(getString(R.string.app_odometer) + "%.02f %s\nAvg Speed (SOG): %.01f knots", hDistance(odometer), hUnit(), hDistance(avgSpeed)));
				else odometerView.setText(String.format(getString(R.string.app_odometer) + "%.02f %s\n" + getString(R.string.app_speedometer) + "%.01f %s/hr", hDistance(odometer), hUnit(), hDistance(avgSpeed), hUnit()));
			}

			String distText = "";
			if(currLoc != null && destLoc != null)
			{
				// Minutes = 60 * meters / meters per hour: 10000 m at 5000 m/h gives 120; -1 when
				// there is no average speed yet.
				long mins = avgSpeed > 0 ? Math.round(60.0f * currLoc.distanceTo(destLoc) / avgSpeed) : -1;	//estimated time of arrival
				int z = (int)Math.round(vDistance(destLoc.getAltitude() - currLoc.getAltitude()));
				String label = destName + "\n";
				// The ETA shows only from 0 up to 96 hours (5760 minutes), as [h:mm]; 120 minutes
				// shows as [2:00].
				String eta = mins >= 0 && mins < 5760 ? String.format(" [%d:%02d]", mins / 60, mins % 60) : "";
				if(nautical) distText = String.format("%s%.2f %s%s", label, hDistance(currLoc.distanceTo(destLoc)), hUnit(), eta);
				else distText = String.format("%s%.2f %s (%+d vt %s)%s", label, hDistance(currLoc.distanceTo(destLoc)), hUnit(), z, vUnit(), eta);
			}
			if(destDistView != null) destDistView.setText(distText);
		}
	}
	//******************************************************
	String locToString(Location loc, String sep, boolean utm)
	{
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		int alt = (int)Math.round(vDistance(loc.getAltitude()));
		String s;
		if(utm)
		{
			s = Deg2UTM(lat, lon) + String.format("\nAlt: %d %s", alt, vUnit());
		}
		else
		{
			String latSuffix = lat >= 0 ? "N" : "S";
			String lonSuffix = lon >= 0 ? "E" : "W";

			//degrees, minutes, seconds
			int dLat = (int)Math.round(3600 * Math.abs(lat));
			// Rounded total arc seconds are split by 60 twice: 21.3069° gives 76705 s, so 25",
			// then 1278', which gives 18' and 21°, printed as 21°18'25"N.
			int sLat = dLat % 60;
			dLat = (dLat - sLat) / 60;
			int mLat = dLat % 60;
			dLat = (dLat - mLat) / 60;
			int dLon = (int)Math.round(3600 * Math.abs(lon));
			int sLon = dLon % 60;
			dLon = (dLon - sLon) / 60;
			int mLon = dLon % 60;
			dLon = (dLon - mLon) / 60;

			s = String.format("Lat: %3d°%02d'%02d\"%s%sLon: %3d°%02d'%02d\"%s%sAlt: %d %s", dLat, mLat, sLat, latSuffix, sep, dLon, mLon, sLon, lonSuffix, sep, alt, vUnit());
		}
		return s;
	}
	//******************************************************
	String bearingToString(double b)
	{
		while(b < 0) b += 360;
		while(b >= 360) b -= 360;

		// The angle is brought into 0..360 and rounded, so -30 gives "(330°)".
		return String.format("(%d°)", (int)Math.round(b));
	}
	//******************************************************
	private String Deg2UTM(double Lat, double Lon)
	{
		// Longitudes above 180 wrap to the negative range before the zone is chosen.
		if(Lon > 180) Lon -= 360;

		// 6-degree zones from the longitude: -157.8 / 6 + 31 = 4.7, so zone 4.
		int Zone = (int)Math.floor(Lon / 6 + 31);

		//latitude band letter
		char band;
		if(Lat < -72) band = 'C';
		else if(Lat < -64) band = 'D';
		else if(Lat < -56) band = 'E';
		else if(Lat < -48) band = 'F';
		else if(Lat < -40) band = 'G';
		else if(Lat < -32) band = 'H';
		else if(Lat < -24) band = 'J';
		else if(Lat < -16) band = 'K';
		else if(Lat < -8) band = 'L';
		else if(Lat < 0) band = 'M';
		else if(Lat < 8) band = 'N';
		else if(Lat < 16) band = 'P';
		else if(Lat < 24) band = 'Q';
		else if(Lat < 32) band = 'R';
		else if(Lat < 40) band = 'S';
		else if(Lat < 48) band = 'T';
		else if(Lat < 56) band = 'U';
		else if(Lat < 64) band = 'V';
		else if(Lat < 72) band = 'W';
		else band = 'X';

		// Angles in radians, relative to the zone's central meridian at Zone * 6 - 183 degrees.
		double latRad = Math.PI * Lat / 180;
		double lonDiff = Math.PI * Lon / 180 - (Zone * 6 - 183) * Math.PI / 180;
		double cosLat = Math.cos(latRad);
		double sin2Lat = Math.sin(2 * Lat * Math.PI / 180);
		double t = Math.cos(latRad) * Math.sin(lonDiff);
		double xi = 0.5 * Math.log((1 + t) / (1 - t));

		double Easting = xi * 0.9996 * 6.39959362E06 / Math.pow(1 + Math.pow(0.0820944379, 2) * Math.pow(cosLat, 2), 0.5)
			* (1 + Math.pow(0.0820944379, 2) / 2 * Math.pow(xi, 2) * Math.pow(cosLat, 2) / 3) + 500000;

		double Northing = (Math.atan(Math.tan(latRad) / Math.cos(lonDiff)) - latRad) * 0.9996 * 6.399593625E06
			/ Math.sqrt(1 + 0.006739496742 * Math.pow(cosLat, 2))
			* (1 + 0.003369748371 * Math.pow(xi, 2) * Math.pow(cosLat, 2))
			+ 6.3970337875500005E06 * (latRad - 0.005054622556 * (latRad + sin2Lat / 2)
			+ 4.258201531e-05 * (3 * (latRad + sin2Lat / 2) + sin2Lat * Math.pow(cosLat, 2)) / 4
			- 1.674057895e-07 * (5 * (3 * (latRad + sin2Lat / 2) + sin2Lat * Math.pow(cosLat, 2)) / 4 + sin2Lat * Math.pow(cosLat, 2) * Math.pow(cosLat, 2)) / 3);

		if(band <= 'M') Northing += 1E07;	//southern hemisphere

		// Shown as "E: zone band easting" over "N: UTM northing", both rounded to whole meters.
		return String.format("E: %2d %c %d\nN: UTM %d", Zone, band, Math.round(Easting), Math.round(Northing));
	}
	//******************************************************
	@Override public void onLocationChanged(Location loc)
	{
		// Wall-clock time of this update; it stamps gpsStamp and feeds the speed and declination
		// math.
		long now = Calendar.getInstance().getTimeInMillis();

		//fade the fix color when no new fix arrives
		if(colorTask != null) handler.removeCallbacks(colorTask);	//prevent runloop accumulation for repeated onLocationChanged calls
		else
		{
			// Each run steps GREEN to YELLOW to RED, repainting the icon only while GPS, not a
			// saved start point, supplies the location, and reposts itself every 12 s.
			colorTask = new Runnable()
			{
				@Override
				public void run()
				{
					if(currLoc != null)
					{
						// Anything not green falls to red, so two 12 s ticks without an update
						// reach red.
						diffColor = diffColor == Color.GREEN ? Color.YELLOW : Color.RED;
						if((imgColor != diffColor) && curImage != null && currName == null)
						{
							colorImage(curImage, (imgColor = diffColor));
						}

						updateText();
					}

					handler.postDelayed(this, 1000 * 12);
				}
			};
		}
		// Every update pushes the next fade step 12 s ahead, so the color stays green while
		// updates keep arriving.
		handler.postDelayed(colorTask, 1000 * 12);

		// With a saved start point the GPS location is ignored; only the timer and colors are
		// refreshed.
		if(currName != null)
		{
			gpsStamp = now;				//reset timeout clock
			diffColor = Color.GREEN;
			if(imgColor != Color.RED && curImage != null)
			{
				colorImage(curImage, (imgColor = ORANGE));
			}

			updateText();
			return;
		}

		// First update: declination is computed once here, and startTime is set only if
		// preferences gave none.
		if(currLoc == null)
		{
			//solve for magnetic declination
			GeomagneticField gmf = new GeomagneticField((float)loc.getLatitude(), (float)loc.getLongitude(), (float)loc.getAltitude(), now);
			// Rounded to whole degrees for storage and for the options menu.
			magdec = Math.round(gmf.getDeclination());

			currNameView.setEnabled(true);	//"current location" menu
			currLocView.setEnabled(true);	//"current location" menu
			currLoc = new Location(loc);
			if(startTime <= 0) startTime = now;	//only set on first fix if uninitialized
		}
		else
		{
			// This local prevLoc is separate from the breadcrumb field of the same name.
			Location prevLoc = new Location(currLoc);
			currLoc = new Location(loc);

			if(pauseTime == 0)
			{
				odometer += prevLoc.distanceTo(currLoc);
				// Meters per hour since startTime, e.g. 5000 m over 3600000 ms gives 5000 m/h.
				avgSpeed = 3600 * 1000 * odometer / (now - startTime);
			}
			// Speed in m/s over the gap since the previous update, measured before gpsStamp is
			// reset below: 600 m in 10 s is 60 m/s, which shows the plane icon. Nautical mode
			// keeps the boat.
			if(!nautical) switchImage(1000 * prevLoc.distanceTo(currLoc) / (now - gpsStamp) >= 50 ? flyImage : manImage);
		}

		gpsStamp = now;				//reset timeout clock
		diffColor = Color.GREEN;
		if(imgColor != diffColor && curImage != null && currName == null)
		{
			colorImage(curImage, (imgColor = diffColor));
		}

		// signal advances once per update and again in each animation step.
		signal++;
		updateText();

		//animate the signal indicator until the next fix
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				++signal;
				updateText(true);
			}
		};
		// With signalFramerate 2 this posts one extra redraw at 500 ms, so the mark blinks between
		// updates.
		for(int i = 1; i < signalFramerate; i++) handler.postDelayed(task, (1000 * i) / signalFramerate);
	}
	//******************************************************
	@Override public void onProviderDisabled(String provider)
	{
	}
	//******************************************************
	@Override public void onProviderEnabled(String provider)
	{
	}
	//******************************************************
	@Override public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	//******************************************************
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// The dialog is shown at most once at a time, and only for the orientation sensor
		// reporting low or unreliable accuracy.
		if(!compassAccuracyInProgress && sensor == sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) && accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW)
		{
			compassAccuracyInProgress = true;
			KDialog.dlg
			(
				this,
				getResources().getDrawable(R.drawable.ic_launcher),
				getString(R.string.app_name),
				"Compass accuracy is low.\nCalibrate compass by rotating device around all 3 axes.",
				null,
				"Done",
				null,
				true,
				new KDialog.OnClickListener()
				{
					// The flag resets 5 s after the dialog closes, so steady low-accuracy events
					// cannot stack dialogs.
					@Override public void onClick(int index)
					{
						//allow the next warning after a while
						handler.postDelayed(new Runnable()
						{
							@Override public void run()
							{
								compassAccuracyInProgress = false;
							}
						}, 5000);
					}
				}
			);
		}
	}
	//******************************************************
	@Override public void onSensorChanged(SensorEvent event)
	{
		// Accelerometer samples feed a low-pass filter that keeps 80 percent of the old value and
		// adds 20 percent of the new, giving the gravity vector getRotationMatrix needs.
		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
			{
				//low-pass filtered gravity
				accelerations[0] = accelerations[0] * 0.8f + event.values[0] * 0.19999999f;
				accelerations[1] = accelerations[1] * 0.8f + event.values[1] * 0.19999999f;
				accelerations[2] = accelerations[2] * 0.8f + event.values[2] * 0.19999999f;
				if(inclinometer)
				{
					// down is the screen-plane angle of raw gravity in degrees; 90 means upright,
					// and only the inclinometer uses it.
					down = (float)Math.toDegrees(Math.atan2(event.values[1], event.values[0]));
					compass.invalidate();
				}
				break;
			}
			case Sensor.TYPE_MAGNETIC_FIELD:
			{
				System.arraycopy(event.values, 0, magneticFields, 0, 3);
				// Orientation is built from the filtered gravity and the latest magnetic sample;
				// azimuth comes back in radians.
				SensorManager.getRotationMatrix(rMatrix, null, accelerations, magneticFields);
				SensorManager.getOrientation(rMatrix, oMatrix);
				float azimuth = (float)Math.toDegrees(oMatrix[0]);
				// True north when dec is set: magdec is added to the magnetic azimuth; adding 360
				// keeps the heading in 0..360 for the -180..180 azimuth and a west declination.
				north = ((dec ? magdec : 0) + azimuth + 360) % 360;
				compass.invalidate();
				if(miniCompass != null)
				{
					miniCompass.setRotation(-north);
					miniCompass.invalidate();
				}
				break;
			}
			case Sensor.TYPE_ORIENTATION:
			{
				// The orientation sensor reports azimuth in degrees directly in values[0].
				float azimuth = event.values[0];
				north = ((dec ? magdec : 0) + azimuth + 360) % 360;
				compass.invalidate();
				if(miniCompass != null)
				{
					miniCompass.setRotation(-north);
					miniCompass.invalidate();
				}
				break;
			}
			case Sensor.TYPE_PRESSURE:
			{
				if(currLoc != null)
				{
					// Needs a location for altitude: 1000 hPa at 100 m becomes 1012.
					barometer = (float)(event.values[0] + 0.12 * currLoc.getAltitude());	//sea level pressure
					barometerView.invalidate();
				}
				break;
			}
			case Sensor.TYPE_RELATIVE_HUMIDITY:
			{
				// Values stay -999 until their sensor first reports, and BarometerView hides them
				// until then.
				humidity = event.values[0];
				barometerView.invalidate();
				break;
			}
			case Sensor.TYPE_AMBIENT_TEMPERATURE:
			{
				thermometer = event.values[0];
				barometerView.invalidate();
				break;
			}
		}
	}
	//******************************************************
	private boolean downloadFile(String urlFile, String file)
	{
		try
		{
			// Returns whatever storeFile returns; any exception from opening the stream is logged
			// and returns false.
			return storeFile(new URL(urlFile).openStream(), file);
		}
		catch(Exception e)
		{
			dbf(e.toString());
			return false;
		}
	}
	//******************************************************
	private boolean storeFile(InputStream is, String file)
	{
		if(is != null)
		{
			FileOutputStream fOut = null;
			try
			{
				// The parent folders come from the text before the last '/', so the path must
				// contain one.
				new File(file.substring(0, file.lastIndexOf('/'))).mkdirs();
				File outFile = new File(file);
				outFile.createNewFile();
				fOut = new FileOutputStream(outFile);
				// Copies in 20 KB chunks until read returns -1, then flushes and closes both
				// streams.
				byte[] b = new byte[20480];
				int r;
				while((r = is.read(b, 0, 20480)) != -1) fOut.write(b, 0, r);
				fOut.flush();
				fOut.close();
				is.close();
				return true;
			}
			catch(Exception e)
			{
				dbf(e.toString());
				try { is.close(); if(fOut != null) fOut.close(); } catch(Exception e2) {}
			}
		}
		return false;
	}
	//******************************************************
	public void downloadTrackMaps(String style)
	{
		// Starts at zoom -13; the negative sign means "ask before downloading".
		downloadTrackMaps(style, -13);
	}
	//******************************************************
	public void downloadTrackMaps(final String style, final int zoom)	//negative zoom asks first
	{
		// Zero or no track ends here. A negative zoom shows the tile count for confirmation, and a
		// positive zoom downloads.
		if(track == null || zoom == 0) return;

		if(style == null || style.isEmpty())
		{
			final String[] mapStyles = {"Streets", "Topo", "Satellite"};
			KDialog.dlg
			(
				this,
				getResources().getDrawable(R.drawable.ic_launcher),
				"Choose Map Style",
				mapStyles,
				true,
				new KDialog.OnClickListener()
				{
					@Override public void onClick(int index)
					{
						if(index >= 0) downloadTrackMaps(mapStyles[index], zoom);
					}
				}
			);
			return;
		}

		// Menu style names map to the service's maptype values; any other name ends the download.
		final String gstyle = style.contentEquals("Streets") ? "roadmap" : style.contentEquals("Topo") ? "terrain" : style.contentEquals("Satellite") ? "satellite" : "";
		if(gstyle.isEmpty()) return;

		// The sign only carries the ask flag; tile size uses the magnitude.
		final int z = Math.abs(zoom);

		//one map for each part of the track not yet covered
		final ArrayList<RectF> maps = new ArrayList<>();
		// Greedy cover: walk the points in order and start a new tile centered on any point no
		// earlier tile contains. RectF holds longitude in x and latitude in y, with top as the
		// smaller latitude, so contains() works.
		for(int i = 0; i < track.length; i += 3)
		{
			PointF pt = new PointF((float)track[i + 1], (float)track[i]);
			boolean covered = false;
			for(RectF tile : maps)
			{
				if(tile.contains(pt.x, pt.y))
				{
					covered = true;
					break;
				}
			}
			if(!covered)
			{
				// Tile width hd = 450 / 2^(z-1) degrees (z 13 gives about 0.11°); height is hd
				// scaled by cos(latitude).
				double hd = 450 / Math.pow(2, z - 1);
				double vd = hd * Math.cos(pt.y * Math.PI / 180);
				maps.add(new RectF(pt.x - (float)hd / 2, pt.y - (float)vd / 2, pt.x + (float)hd / 2, pt.y + (float)vd / 2));
			}
		}

		// Less detail moves zoom up toward -8 and More toward -16, each resending with the new
		// value; Download flips the sign to start. Gray does not block a choice.
		if(zoom < 0)
		{
			String[] menu = {"Download", "Less detail...", "More detail...", "Cancel"};
			KDialog.dlg
			(
				this,
				getResources().getDrawable(R.drawable.ic_launcher),
				String.format("Download %d maps?", maps.size()),
				menu,
				new int[]
				{
					Color.BLACK,
					zoom < -8 ? Color.BLACK : Color.LTGRAY,
					zoom > -16 ? Color.BLACK : Color.LTGRAY,
					Color.BLACK,
				},
				true,
				new KDialog.OnClickListener()
				{
					@Override public void onClick(int index)
					{
						if(index == 0) downloadTrackMaps(style, -zoom);
						if(index == 1) downloadTrackMaps(style, zoom + 1);
						if(index == 2) downloadTrackMaps(style, zoom - 1);
					}
				}
			);
		}
		else
		{
			// The splash has no timeout and stays open until the last tile finishes or a download
			// fails.
			final AlertDialog dlg = KDialog.splash(this, getResources().getDrawable(R.drawable.ic_launcher), "FennenixTrax", "Downloading maps:   0%", 0, false);
			downloadCnt = 0;
			Runnable task = new Runnable()
			{
				@Override public void run()
				{
					// One tile per handler tick, 500 ms apart. The name is written as
					// [bottom,left,top,right] of this rect, which is north, west, south, east, the
					// order parseMapName reads as top, left, bottom, right.
					RectF tile = maps.get(downloadCnt);
					if(!downloadFile
					(
						String.format(Locale.US, mapServer + "/maps/api/staticmap?center=%.6f,%.6f&zoom=%d&size=%dx%d&scale=2&maptype=%s&format=png&key=YOUR_API_KEY", tile.centerY(), tile.centerX(), z, 640, 640, gstyle),
						Folder("(gMaps)") + "/" + style + String.format(" (zoom=%02d)", z) + String.format(Locale.US, " [%.6f,%.6f,%.6f,%.6f].png", tile.bottom, tile.left, tile.top, tile.right)
					))
					{
						dlg.dismiss();
						dbt("Download failed");
					}
					else
					{
						downloadCnt++;
						// Integer percent, e.g. 3 of 8 tiles gives 37%.
						dlg.setMessage(String.format("Downloading maps: %3d%%", downloadCnt * 100 / maps.size()));
						if(downloadCnt >= maps.size()) dlg.dismiss();
						else handler.postDelayed(this, 500);
					}
				}
			};
			handler.postDelayed(task, 500);
		}
	}
	//******************************************************
	public void downloadMaps(final Location loc, final String style)
	{
		if(style == null || style.isEmpty())
		{
			final String[] mapStyles = {"Streets", "Topo", "Satellite"};
			KDialog.dlg
			(
				this,
				getResources().getDrawable(R.drawable.ic_launcher),
				"Choose Map Style",
				mapStyles,
				true,
				new KDialog.OnClickListener()
				{
					@Override public void onClick(int index)
					{
						if(index >= 0) downloadMaps(loc, mapStyles[index]);
					}
				}
			);
			return;
		}

		// Same style mapping as the track download; unknown names end here.
		final String gstyle = style.contentEquals("Streets") ? "roadmap" : style.contentEquals("Topo") ? "terrain" : style.contentEquals("Satellite") ? "satellite" : "";
		if(gstyle.isEmpty()) return;

		// Five images around one point, zoom 16 down to 8, each name tagged with its entry from
		// types.
		final int[] zooms = {16, 14, 12, 10, 8};
		final String[] types = {"(Zoom)", "", "(Wide)", "(X-Wide)", "(XX-Wide)"};
		final double lat = loc.getLatitude();
		final double lon = loc.getLongitude();
		final AlertDialog dlg = KDialog.splash(this, getResources().getDrawable(R.drawable.ic_launcher), "FennenixTrax", "Downloading maps:   0%", 0, false);
		downloadCnt = 0;
		Runnable task = new Runnable()
		{
			@Override public void run()
			{
				int zoom = zooms[downloadCnt];
				// Zoom 16 gives 450 / 32768 ≈ 0.0137° wide; height is scaled by cos(latitude) as
				// for track tiles.
				double hd = 450 / Math.pow(2, zoom - 1);	//map width in degrees
				double vd = hd * Math.cos(lat * Math.PI / 180);
				// The name carries north, west, south, east bounds so loadMap can match it to a
				// location later.
				if(!downloadFile
				(
					String.format(Locale.US, mapServer + "/maps/api/staticmap?center=%.6f,%.6f&zoom=%d&size=%dx%d&scale=2&maptype=%s&format=png&key=YOUR_API_KEY", lat, lon, zoom, 640, 640, gstyle),
					Folder("(gMaps)") + "/" + style + " " + types[downloadCnt] + String.format(Locale.US, " [%.6f,%.6f,%.6f,%.6f].png", lat + vd / 2, lon - hd / 2, lat - vd / 2, lon + hd / 2)
				))
				{
					dlg.dismiss();
					dbt("Download failed");
				}
				else
				{
					downloadCnt++;
					dlg.setMessage(String.format("Downloading maps: %3d%%", downloadCnt * 100 / types.length));
					// After the last tile, loadMap(loc) offers the new maps together with any
					// older ones.
					if(downloadCnt >= types.length)
					{
						dlg.dismiss();
						loadMap(loc);
					}
					else handler.postDelayed(this, 500);
				}
			}
		};
		handler.postDelayed(task, 500);
	}
	//******************************************************
	class CompassView extends ImageView
	{
		Paint paint;
		int sz;
		int diameter;
		int innerDiameter;	//when no map
		float textHeight;
		TextPaint textPaint;
		float textWidth;
		RectF textRect;
		Path path;
		RectF plumbRect;
		RectF outArcRect;
		RectF inArcRect;
		Point ctr;			//rotation point
		Matrix matrix;
		int[] targetColors;
		int offset;
		/**
		 * Mini compass center; onDraw resets it from the view size each time it draws the arrow.
		 */
		Point miniCtr = new Point(32, 32);
		RectF mapRect;
		PointF coordSysPoint = new PointF();
		ScaleGestureDetector scaleDetector;

		//******************************************************
		public CompassView(Context context)
		{
			super(context);

			//pinch zoom of the map
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
			{
				// A scale factor above 1 shrinks the section, which zooms in: width 400 and factor
				// 1.1 give off -40, so each side moves in by 20 before fixMapSect limits it.
				@Override public boolean onScale(ScaleGestureDetector detector)
				{
					boolean ret = false;
					if(mapImage != null && mapSect != null)
					{
						int off = Math.round(mapSect.width() * (1 - detector.getScaleFactor()));
						mapSect.left -= (off / 2);
						mapSect.right += (off / 2);
						mapSect.top -= (off / 2);
						mapSect.bottom += (off / 2);
						fixMapSect();
						invalidate();
						ret = true;
					}
					return ret;
				}
			});
		}
		//******************************************************
		void init()
		{
			// Runs from the first onDraw because the view has no height before layout; both views
			// take their geometry from the main compass.
			sz = compass.getHeight();
			diameter = sz;
			// Side of the square inscribed in the compass circle, less 30: sz 720 gives 509 - 30 =
			// 479.
			innerDiameter = (int)(sz / Math.sqrt(2)) - 30;
			textHeight = 12;
			// Zero while diameter equals sz; arrows and arcs still add it to their positions.
			offset = (sz - diameter) / 2;
			paint = new Paint();
			paint.setStrokeWidth(1);		//line width

			textPaint = new TextPaint();
			textPaint.setTextSize(textHeight);
			textPaint.setTypeface(Typeface.MONOSPACE);
			textWidth = textPaint.measureText("X"); //monospace font always indicates these values

			ctr = new Point(screenSize.x / 2, sz / 2);

			path = new Path();

			// Heading text sits in a six-character square at the center; the plumb oval is four
			// characters wide and two text lines high at the bottom of the inner circle.
			textRect = new RectF(ctr.x - 6 * textWidth / 2, ctr.y - 6 * textWidth / 2, ctr.x + 6 * textWidth / 2, ctr.y + 6 * textWidth / 2);
			plumbRect = new RectF(ctr.x - textWidth * 2, ctr.y + innerDiameter / 2 - textHeight * 2, ctr.x + textWidth * 2, ctr.y + innerDiameter / 2);
			outArcRect = new RectF(offset - textHeight * 2, offset - textHeight * 2, offset + diameter + textHeight * 2, offset + diameter + textHeight * 2);
			inArcRect = new RectF(offset - textHeight * 1, offset - textHeight * 1, offset + diameter + textHeight * 1, offset + diameter + textHeight * 1);

			matrix = new Matrix();
			targetColors = new int[2];

			// mapRect is built now because ctr has only just become known.
			resizeMapRect(mapLarge);
		}
		//******************************************************
		void resizeMapRect(boolean larger)
		{
			// Large: a screen-width square around ctr. Small: the innerDiameter square inside the
			// compass face.
			if(larger)
			{
				int y1 = ctr.y - screenSize.x / 2;
				int y2 = ctr.y + screenSize.x / 2;
				int x1 = ctr.x - screenSize.x / 2;
				int x2 = ctr.x + screenSize.x / 2;
				mapRect = new RectF(x1, y1, x2, y2);
			}
			else
			{
				int x1 = ctr.x - innerDiameter / 2;
				int x2 = ctr.x + innerDiameter / 2;
				int y1 = ctr.y - innerDiameter / 2;
				int y2 = ctr.y + innerDiameter / 2;
				mapRect = new RectF(x1, y1, x2, y2);
			}

			// The mini compass is visible only with a loaded map in large mode.
			if(miniCompass != null) miniCompass.setVisibility((mapImage == null || !larger) ? View.INVISIBLE : View.VISIBLE);
		}
		//******************************************************
		@Override public boolean onTouchEvent(MotionEvent ev)
		{
			// Touches do nothing without a map; returning true keeps the rest of the gesture
			// coming to this view.
			if(mapImage != null)
			{
				scaleDetector.onTouchEvent(ev);
				if(scaleDetector.isInProgress())
				{
					// -1 marks the drag origin invalid during a pinch, so later moves do not pan
					// until a new down event.
					mapTrans.y = mapTrans.x = -1;
				}
				else switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						mapTrans.x = Math.round(ev.getX());
						mapTrans.y = Math.round(ev.getY());
						// With rotation on, the touch point is rotated by the heading so drags
						// follow the map's own axes.
						if(rotateMap) rotatePoint(mapTrans, north, compassRect.width() / 2, compassRect.height() / 2);
						break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						// Any movement cancels a pending double tap.
						dblClickStamp = 0;	//dragging prevents double click
						if(mapTrans.x >= 0 && mapTrans.y >= 0)
						{
							coordSysPoint.x = Math.round(ev.getX());
							coordSysPoint.y = Math.round(ev.getY());
							if(rotateMap) rotatePoint(coordSysPoint, north, compassRect.width() / 2, compassRect.height() / 2);
							int x = Math.round(coordSysPoint.x);
							int y = Math.round(coordSysPoint.y);

							int dx = x - mapTrans.x;
							// Screen pixels become bitmap pixels through the section-to-rect
							// ratio: a 400 px section in a 720 px rect turns a 90 px drag into 50.
							// Subtracting makes the map follow the finger.
							dx = (int)(dx * ((double)mapSect.width() / mapRect.width()));
							int dy = y - mapTrans.y;
							dy = (int)(dy * ((double)mapSect.height() / mapRect.height()));

							mapSect.left -= dx;
							mapSect.right -= dx;
							mapSect.top -= dy;
							mapSect.bottom -= dy;
							fixMapSect();
							mapTrans.x = x;
							mapTrans.y = y;
							invalidate();
						}
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						if(mapTrans.x >= 0 && mapTrans.y >= 0)
						{
							//double click zooms to current location and destination
							if(System.currentTimeMillis() - dblClickStamp < 500 && currLoc != null && destLoc != null)
							{
								// A second release within 500 ms of the last one, with both points
								// known, zooms to the box around them.
								double wl = Math.min(currLoc.getLongitude(), destLoc.getLongitude());
								double el = Math.max(currLoc.getLongitude(), destLoc.getLongitude());
								double nl = Math.max(currLoc.getLatitude(), destLoc.getLatitude());
								double sl = Math.min(currLoc.getLatitude(), destLoc.getLatitude());
								// Half the span is added on each side, doubling the box:
								// longitudes -158.0 and -157.8 become -158.1 to -157.7.
								double dlo = (el - wl) * 0.5;
								double dla = (nl - sl) * 0.5;
								wl -= dlo; el += dlo;
								nl += dla; sl -= dla;

								// Degrees back to bitmap pixels, the inverse of the mapping in
								// fixMapSect.
								int left = (int)Math.round((wl - mapCoord.left) / (mapCoord.right - mapCoord.left) * mapImage.getWidth());
								int top = (int)Math.round((nl - mapCoord.top) / (mapCoord.bottom - mapCoord.top) * mapImage.getHeight());
								int right = (int)Math.round((el - mapCoord.left) / (mapCoord.right - mapCoord.left) * mapImage.getWidth());
								int bottom = (int)Math.round((sl - mapCoord.top) / (mapCoord.bottom - mapCoord.top) * mapImage.getHeight());
								final Rect newRect = new Rect(left, top, right, bottom);
								final Rect orgRect = new Rect(mapSect);

								// The animation time is measured from here.
								final long startStamp = System.currentTimeMillis();	//for interpolation
								Runnable task = new Runnable()
								{
									@Override public void run()
									{
										// Every 100 ms the section moves a fifth of the total gap;
										// after 500 ms it is set exactly to the target, and
										// fixMapSect squares and limits every step.
										mapSect.left += (newRect.left - orgRect.left) / 5.0f;
										mapSect.right += (newRect.right - orgRect.right) / 5.0f;
										mapSect.top += (newRect.top - orgRect.top) / 5.0f;
										mapSect.bottom += (newRect.bottom - orgRect.bottom) / 5.0f;
										fixMapSect();
										invalidate();
										if(System.currentTimeMillis() - startStamp < 500) handler.postDelayed(this, 100);
										else
										{
											//one last pop to adjust for any drift
											mapSect.set(newRect);
											fixMapSect();
											invalidate();
										}
									}
								};
								handler.post(task);
							}
							dblClickStamp = System.currentTimeMillis();
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
			return true;
		}
		//******************************************************
		void rotatePoint(PointF pt, float current, float x0, float y0)
		{
			// acos(0) / 90 is π / 180. The point is rotated about (x0, y0) by current degrees; 0
			// leaves it unchanged.
			double DegToRad = Math.acos(0) / 90;
			double x = pt.x - x0;
			double y = pt.y - y0;
			double a = -Math.atan2(x, y) + current * DegToRad;
			double r = Math.sqrt(x * x + y * y);
			pt.x = (float)(-r * Math.sin(a) + x0);
			pt.y = (float)(r * Math.cos(a) + y0);
		}
		//******************************************************
		void rotatePoint(Point pt, float current, float x0, float y0)
		{
			// Same rotation, rounded to whole pixels for Point.
			double DegToRad = Math.acos(0) / 90;
			double x = pt.x - x0;
			double y = pt.y - y0;
			double a = -Math.atan2(x, y) + current * DegToRad;
			double r = Math.sqrt(x * x + y * y);
			pt.x = (int)Math.round(-r * Math.sin(a) + x0);
			pt.y = (int)Math.round(r * Math.cos(a) + y0);
		}
		//******************************************************
		void drawMap(Canvas c)
		{
			drawMap(c, false);
		}
		//******************************************************
		void drawMap(Canvas c, boolean includeDirectionArrow)
		{
			if(mapImage != null && mapSect != null && mapSectCoord != null)
			{
				// With rotation on, the canvas turns by -north so the heading is up, and is
				// restored before overlays, which rotatePoint places instead; off, the turn is
				// zero and north stays up.
				c.rotate(rotateMap ? -north : 0, ctr.x, ctr.y);	//current heading up or north up
				c.drawBitmap(mapImage, mapSect, mapRect, null);
				c.rotate(rotateMap ? north : 0, ctr.x, ctr.y);

				// Icons turn by the destination bearing only on a north-up map; on a heading-up
				// map they stay upright.
				float a = !rotateMap && (currLoc != null && destLoc != null) ? currLoc.bearingTo(destLoc) : 0;	//not rotate means overlay rotated along with map image

				if(mapLayer && currLoc != null)	//add bitmap layer for current location
				{
					// Degrees to screen: the position's fraction across mapSectCoord times the
					// mapRect size, plus its offset; latitude runs from top (north) to bottom.
					float lx = (float)((currLoc.getLongitude() - mapSectCoord.left) / (mapSectCoord.right - mapSectCoord.left) * mapRect.width() + mapRect.left);
					float ly = (float)((currLoc.getLatitude() - mapSectCoord.top) / (mapSectCoord.bottom - mapSectCoord.top) * mapRect.height() + mapRect.top);
					if(rotateMap)
					{
						coordSysPoint.x = lx;
						coordSysPoint.y = ly;
						rotatePoint(coordSysPoint, -north, compassRect.width() / 2, compassRect.height() / 2);
						lx = coordSysPoint.x;
						ly = coordSysPoint.y;
					}

					matrix.reset();
					// The icon's anchor pixel lands on the location, and the rotation turns about
					// that point.
					matrix.setTranslate(lx - imgAnchor.x, ly - imgAnchor.y);
					matrix.postRotate(a, lx, ly);
					c.drawBitmap(curImage, matrix, null);
				}

				if(mapLayer && destLoc != null)	//add bitmap layer for destination location
				{
					float lx = (float)((destLoc.getLongitude() - mapSectCoord.left) / (mapSectCoord.right - mapSectCoord.left) * mapRect.width() + mapRect.left);
					float ly = (float)((destLoc.getLatitude() - mapSectCoord.top) / (mapSectCoord.bottom - mapSectCoord.top) * mapRect.height() + mapRect.top);
					if(rotateMap)
					{
						coordSysPoint.x = lx;
						coordSysPoint.y = ly;
						rotatePoint(coordSysPoint, -north, compassRect.width() / 2, compassRect.height() / 2);
						lx = coordSysPoint.x;
						ly = coordSysPoint.y;
					}

					matrix.reset();
					// The flag's bottom-left pixel sits on the destination.
					matrix.setTranslate(lx - 1, ly - (dstImage.getHeight() - 1));
					matrix.postRotate(a, lx, ly);
					c.drawBitmap(dstImage, matrix, null);
				}

				if(mapLayer && track != null)
				{
					paint.setColor(Color.RED);
					paint.setStyle(Paint.Style.FILL);
					for(int i = 0; i < track.length; i += 3)
					{
						// Each track point is a red dot of radius 2, using the same mapping as the
						// icons.
						float lx = (float)((track[i + 1] - mapSectCoord.left) / (mapSectCoord.right - mapSectCoord.left) * mapRect.width() + mapRect.left);
						float ly = (float)((track[i + 0] - mapSectCoord.top) / (mapSectCoord.bottom - mapSectCoord.top) * mapRect.height() + mapRect.top);
						if(rotateMap)
						{
							coordSysPoint.x = lx;
							coordSysPoint.y = ly;
							rotatePoint(coordSysPoint, -north, compassRect.width() / 2, compassRect.height() / 2);
							lx = coordSysPoint.x;
							ly = coordSysPoint.y;
						}

						c.drawCircle(lx, ly, 2, paint);
					}
				}
			}

			if(includeDirectionArrow && (currLoc != null && destLoc != null))	//show direction to destination
			{
				// Bearing minus heading points the arrow at the destination on the rotated
				// display.
				float bearing = currLoc.bearingTo(destLoc) - north;
				paint.setColor(diffColor);

				c.rotate(bearing, ctr.x, ctr.y);
				// The arrow is a triangle of screenSize.x / 20 lines that widen downward from the
				// top of the compass.
				for(int i = 0; i < screenSize.x / 20; i++) c.drawLine(ctr.x - i, offset + 2 + i, ctr.x + 1 + i, offset + 2 + i, paint);
				c.rotate(-bearing, ctr.x, ctr.y);
			}
		}
		//******************************************************
		void drawNorthArrow(Canvas c)
		{
			if(miniCompass == null && currLoc != null && destLoc != null)
			{
				// Drawn only without a mini compass; with a large map it moves to the very top
				// edge.
				float a = currLoc.bearingTo(destLoc) - north;

				paint.setColor(currName == null ? diffColor : ORANGE);
				c.rotate(a, ctr.x, ctr.y);
				for(int i = 0; i < screenSize.x / 20; i++) c.drawLine(ctr.x - i, (mapLarge ? 0 : offset) + 2 + i, ctr.x + 1 + i, (mapLarge ? 0 : offset) + 2 + i, paint);
				c.rotate(-a, ctr.x, ctr.y);
			}

			if(mapImage != null && mapLarge)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
				// A small red circle marks the view center on a large map.
				c.drawCircle(ctr.x, ctr.y, 6, paint);	//map center
			}
		}
		//******************************************************
		void drawInclinometer(Canvas c)
		{
			if(inclinometer)
			{
				// slope folds down into 0..90: 120 becomes 60, and -30 becomes 30. It is red from
				// 35 to 45, green below 25, and yellow otherwise.
				float tilt = down - 90;

				int slope = Math.round(down);
				if(slope < 0) slope = -slope;
				if(slope > 90) slope = 180 - slope;
				String rounded = String.format("%2d°", slope);

				// The color fills the ring and cross lines, and is reused for the degree text.
				int color = slope >= 35 && slope <= 45 ? Color.RED : slope < 25 ? Color.GREEN : Color.YELLOW;

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				textPaint.setColor(color);

				c.drawCircle(ctr.x, ctr.y, innerDiameter / 2, paint);
				paint.setColor(Color.BLACK);
				c.drawCircle(ctr.x, ctr.y, innerDiameter / 2 - 2 * textHeight, paint);
				paint.setColor(color);
				c.drawLine(ctr.x, ctr.y - innerDiameter / 2, ctr.x, ctr.y + innerDiameter / 2, paint);
				c.rotate(90, ctr.x, ctr.y);
				c.drawLine(ctr.x, ctr.y - innerDiameter / 2, ctr.x, ctr.y + innerDiameter / 2, paint);
				c.rotate(-90, ctr.x, ctr.y);

				// Only the plumb oval and its text turn by -tilt, so they lean by the measured
				// tilt.
				c.rotate(-tilt, ctr.x, ctr.y);	//only show tilt amount
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1);
				paint.setColor(Color.BLACK);
				c.drawOval(plumbRect, paint);
				c.drawText(rounded, plumbRect.left + textWidth / 2, plumbRect.bottom - textHeight / 2, textPaint);	//Centered at bottom, not top
				c.rotate(tilt, ctr.x, ctr.y);
			}
		}
		//******************************************************
		void drawBearing(Canvas c)
		{
			// north 321.4 gives "321°".
			int heading = Math.round(north) % 360;
			String text = heading + "°";	//(e.g.: 321°)
			// Shown only when neither the inclinometer nor a map takes the center.
			if(!inclinometer && mapImage == null)
			{
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				textPaint.setColor(Color.WHITE);
				c.drawOval(textRect, paint);
				c.drawText(text, ctr.x - text.length() * textWidth / 2, ctr.y + textHeight / 2 - 2, textPaint);
			}
		}
		//******************************************************
		void drawArcText(Canvas c)
		{
			// Skipped without both points, or on a large map, where drawNorthArrow places the
			// arrow instead.
			if(currLoc == null || destLoc == null || (mapImage != null && mapLarge)) return;

			float a = currLoc.bearingTo(destLoc) - north;
			paint.setColor(currName == null ? diffColor : ORANGE);
			c.rotate(a, ctr.x, ctr.y);
			for(int i = 0; i < screenSize.x / 20; i++) c.drawLine(ctr.x - i, offset + 2 + i, ctr.x + 1 + i, offset + 2 + i, paint);
			c.rotate(-a, ctr.x, ctr.y);
		}
		//******************************************************
		@Override public void onDraw(Canvas c)
		{
			super.onDraw(c);

			if(compass.getVisibility() != View.VISIBLE) return;

			// Lazy setup, as in init; paint doubles as the "already set up" flag.
			if(paint == null) init();

			// The mini compass draws nothing unless a large map is shown.
			if(this == miniCompass && (mapImage == null || !mapLarge))
			{
				return;
			}

			if(mapImage == null || !mapLarge)	//compass image only without a large map
			{
				// The face turns by -north so its N mark points north.
				c.rotate(-north, ctr.x, ctr.y);
				c.drawBitmap(compassImage, null, compassRect, paint);
				c.rotate(north, ctr.x, ctr.y);
			}

			if(this == miniCompass && mapImage != null)
			{
				if((currLoc != null && destLoc != null))
				{
					float a = currLoc.bearingTo(destLoc);

					paint.setColor(currName == null ? diffColor : ORANGE);
					c.rotate(a, miniCtr.x, miniCtr.y);
					miniCtr.x = miniCompass.getWidth() / 2;
					miniCtr.y = miniCompass.getHeight() / 2;
					for(int i = 0; i < 10; i++) c.drawLine(miniCtr.x - i, i + 2, miniCtr.y + 1 + i, i + 2, paint);
					c.rotate(-a, miniCtr.x, miniCtr.y);
				}

				return;
			}

			// Drawing order sets layering: arrow, then map and overlays, then the ring, arrow and
			// center mark, inclinometer and heading text on top.
			drawArcText(c);
			drawMap(c);
			if(mapImage != null && mapLarge && miniCompass == null)
			{
				// The ring turns by -north in both rotation modes; it appears only when no mini
				// compass was created.
				c.rotate(-north, ctr.x, ctr.y);
				c.drawBitmap(compassRingImage, null, compassRect, paint);
				c.rotate(north, ctr.x, ctr.y);
			}
			drawNorthArrow(c);
			drawInclinometer(c);
			drawBearing(c);
		}
		//******************************************************
	}
	//******************************************************
	class BarometerView extends ImageView
	{
		Paint paint;
		int sz;
		float textHeight;
		TextPaint textPaint;
		float textWidth;
		RectF textRect;
		public BarometerView(Context context)
		{
			super(context);
		}

		//******************************************************
		void init()
		{
			// Like CompassView, the height is read on the first draw, after layout.
			sz = barometerView.getHeight();
			paint = new Paint();
			paint.setStrokeWidth(1);		//line width
			paint.setColor(Color.BLACK);
			textPaint = new TextPaint();
			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setTextSize(10);
			textWidth = textPaint.measureText("X"); //monospace font always indicates these values
			textHeight = textPaint.descent() - textPaint.ascent();
		}

		@Override public void onDraw(Canvas c)
		{
			super.onDraw(c);

			if(barometerView.getVisibility() != View.VISIBLE) return;

			if(paint == null) init();

			// -999 means no pressure reading yet; the pressure case of onSensorChanged also needs
			// a location.
			if(barometer != -999)
			{
				double inHg = 0.02953;
				double mmHg = 0.750062;
				// 3 px per hPa, starting at x 40 for 973.25: 1013.25 hPa puts the pointer at 160.
				float x = 40 + (barometer - 973.25f) * 3;	//pointer position on the scale

				textPaint.setColor(Color.BLACK);
				String units = metric ? "%.0f mmHg" : "%.1f inHg";
				// 1013.25 hPa prints as 29.9 inHg or 760 mmHg; the label is centered on the
				// pointer.
				String pressure = String.format(units, (metric ? mmHg : inHg) * barometer);
				c.drawText(pressure, x - pressure.length() * textWidth / 2, textHeight, textPaint);

				//pointer
				int y1 = sz - 1;
				int h = 4;
				// Four lines that grow one pixel wider on each side going up, a triangle with its
				// tip on the bottom row.
				for(int y = 0; y < h; y++)
				{
					c.drawLine(x - y, y1 - y, 1 + (y + x), y1 - y, paint);
				}
			}
			textPaint.setColor(Color.WHITE);
			// Humidity is rounded and capped at 99 %RH, left-aligned.
			if(humidity != -999) c.drawText(String.format("%d%%RH", Math.min(99, Math.round(humidity))), 0, textHeight, textPaint);
			// Fahrenheit is C * 9 / 5 + 32, so 20 C shows 68 F; the text starts five character
			// widths left of x 320.
			if(thermometer != -999) c.drawText(String.format("%d°%s", Math.round(metric ? thermometer : thermometer * 9 / 5 + 32), metric ? "C" : "F"), 320 - textWidth * 5, textHeight, textPaint);
		}
	}
	//******************************************************
	KLayout layout;
	/**
	 * Time of the latest location update; speed for the icon choice and the stats reset read it.
	 */
	long gpsStamp;
	/**
	 * The single main-thread handler for every timer in the activity.
	 */
	final Handler handler = new Handler();

	/**
	 * Time of the last map touch release, zeroed by dragging; it detects a double tap.
	 */
	long dblClickStamp;
	/**
	 * 90 means upright, so the inclinometer reads 0 before any accelerometer data arrives.
	 */
	float down = 90;
	/**
	 * Heading in degrees, with declination when enabled; all compass and map drawing reads it.
	 */
	float north;
	Point mapTrans;			//keep track of where user touched screen and used to process MotionEvent.ACTION_MOVE
	RectF mapCoord;			//map corners left=top-left.x,top=top-left.y,right=bottom-right.x,bottom=bottom-right.y
	/**
	 * Geographic bounds of mapSect, recomputed by fixMapSect; drawing and the editor menu read it.
	 */
	RectF mapSectCoord;
	Rect mapSect;			//visible part of map, useful for scaling
	Rect mapBounds;			//maximum boundaries of map after fixMapSect computation
	Point screenSize;
	/**
	 * Pixel in curImage placed on the location; set by switchImage.
	 */
	Point imgAnchor = new Point(0, 0);

	/**
	 * -999 marks "no reading yet" for these three values.
	 */
	float barometer = -999; //invalid
	float thermometer = -999; //invalid
	float humidity = -999; //invalid
	/**
	 * Set once the missing-sensor dialog has been shown.
	 */
	boolean sensorWarning = false;

	float[] magneticFields = new float[3];
	float[] accelerations = new float[]{0, 0, 0};
	float[] rMatrix = new float[9];
	float[] oMatrix = new float[3];
	SensorManager sensorManager;
	/**
	 * Ever-increasing counter; only its value modulo signals.length is used.
	 */
	int signal;
	LocationManager locationManager;
	double[] xDiffs = new double[]{0, 0, 0};
	double[] yDiffs = new double[]{0, 0, 0};
	double[] zDiffs = new double[]{0, 0, 0};

	/**
	 * Animation frames per second between location updates.
	 */
	int signalFramerate = 2;
	String[] signals = new String[]{")", ""};
	/**
	 * Index of the next tile, shared by both download loops.
	 */
	int downloadCnt;
	/**
	 * True while a compass calibration dialog is open, or during the 5 s after it closes.
	 */
	boolean compassAccuracyInProgress = false;

	//*************************************************************************************************
	public MainActivity()
	{
		// Reads the ring opacity and the map server from a settings file on external storage, with
		// 128 and the public service as defaults; it runs in the constructor because the fields are
		// final.
		KDatabase settings = new KDatabase(Environment.getExternalStorageDirectory().getPath() + "/(FennenixZone)/Settings.txt");
		ringCompass = settings.get("FennenixTrax", "CompassRing", 128);
		mapServer = settings.get("FennenixTrax", "MapServer", "https://maps.googleapis.com");
	}
	//******************************************************
}
