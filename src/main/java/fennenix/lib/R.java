package fennenix.lib;

public final class R {
	public static final class string {
		public static final int app_name                  = 0x7f050000;
		public static final int kfile_option_hidden        = 0x7f050001; // check box to display hidden files
		public static final int kfile_option_jpg           = 0x7f050002; // check box to display .jpg only
	}
	public static final class drawable {
		public static final int folder_icon   = 0x7f020009;
		public static final int highlight     = 0x7f02000a;
		public static final int back          = 0x7f020000; // back tool button
		public static final int home          = 0x7f02000c; // home tool button
		public static final int new_file      = 0x7f02000f; // new file tool button
		public static final int new_folder    = 0x7f020010; // new folder tool button
		public static final int options       = 0x7f020011; // options tool button
		public static final int cancel        = 0x7f020004; // cancel tool button
		public static final int kaimanasoftware = 0x7f02000e;
		public static final int thumb_tracker   = 0x7f020013;
		public static final int ic_launcher     = 0x7f02000d;
	}
	public static final class layout {
		public static final int main = 0x7f030000;
	}	
}
