package fennenix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Runs beside the app while it is open, so the system keeps its process while the screen is off. */
public class KService extends Service {
public static void start(Context ctx) { ctx.startService(new Intent(ctx, KService.class)); }
public static void stop(Context ctx) { ctx.stopService(new Intent(ctx, KService.class)); }
@Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
@Override public IBinder onBind(Intent intent) { return null; }
}
