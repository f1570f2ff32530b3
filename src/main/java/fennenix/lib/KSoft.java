/*
 * Shows an about box with the library icon, the app name and version; OK closes it with no
 * callback.
 */
package fennenix.lib;

import android.content.Context;

public class KSoft {
public static void aboutBox(Context ctx, String appName, String version) {
	KDialog.dlg(ctx, ctx.getResources().getDrawable(R.drawable.kaimanasoftware), appName, appName + "\nVersion " + version, "OK", null, null, true, null);
}
}
