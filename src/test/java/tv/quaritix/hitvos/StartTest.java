/*
 * Builds the activity once and checks what start-up leaves behind: the shared layout as the
 * frame's first child, the window table, the mouse setting at 0, and two files under /tmp.
 */
package tv.quaritix.hitvos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The activity starts as Android starts it, with the native side's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsAndWritesItsFiles() throws Exception {
		File boot = new File("/tmp/runhitvosboot");
		// Deleted first so that a file left by an earlier run cannot satisfy the wait below.
		boot.delete();
		AppStoreEntry activity = Robolectric.buildActivity(AppStoreEntry.class).setup().get();

		assertSame(AppStoreEntry.mLayout, activity.mFrame.getChildAt(0));
		assertNotNull(AppStoreEntry.mWindows);
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), "inputdev.enable.mouse"));

		// the manifest's versionCode
		assertEquals("1", read(new File("/tmp/hitv_appstore_version")));

		// StartPortalThread writes the boot file on its own thread
		for (int i = 0; i < 100 && boot.length() < 4; i++)
			Thread.sleep(20);
		assertEquals("test", read(boot));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
