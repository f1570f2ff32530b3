package fennenix.lib;

import android.os.Environment;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The failure log: a line each, with its time, in (FennenixZone)/Log.txt on external storage. */
public class dbs {
static String logFile() { return Environment.getExternalStorageDirectory().getPath() + "/(FennenixZone)/Log.txt"; }
public static void dbf(String s) {
	new java.io.File(logFile()).getParentFile().mkdirs();
	try (FileWriter out = new FileWriter(logFile(), true)) {
		out.write(new SimpleDateFormat("yyyy.MM.dd@HH:mm:ss").format(new Date()) + " " + s + "\n");
	} catch (Exception e) { }
}
}
