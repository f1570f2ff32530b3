package fennenix.trax;

import static org.junit.Assert.*;
import static fennenix.trax.Ui.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test public void startShowsFirstScreenAndCopiesFiles() {
		MainActivity a = startMain();
		assertTrue(a.currNameView.getText().toString(), a.currNameView.getText().toString().contains("locating..."));
		assertEquals(a.getString(R.string.app_no_destination), a.destNameView.getText().toString());
		assertTrue(a.odometerView.getText().toString(), a.odometerView.getText().toString().contains("0.00"));
		assertTrue(new File(a.Folder("GPS") + "/Airports.gpx").length() > 0);
		assertTrue(new File(a.Folder("Charts") + "/(Globe) [90,-180,-90,180].gif").length() > 0);
	}
}
