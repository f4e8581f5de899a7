/*
 * Starts the app headless on a 1280x720 television configuration and makes the calls a native
 * client would. It then renders the activity's decor view into a bitmap and writes that bitmap out
 * as a PNG. The drawing calls only queue work for the main looper, so the looper is idled before
 * the decor view is drawn.
 */
package tv.quaritix.hitvos;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on Robolectric, the Android host here, on a 1280x720 TV screen, and plays the
 * native side's part: one window, a filled rectangle and a text. Not run by `mvn test`; run it
 * with `mvn -B test -Dtest=HostExample`. It saves the screen as target/appstore-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class HostExample {

	@Test
	public void run() throws Exception {
		AppStoreEntry activity = Robolectric.buildActivity(AppStoreEntry.class).setup().get();

		// what a native program does through JNI
		CustomWindow win = activity.newCustomWindow(7, 1, 340, 260, 600, 200);
		win.fillRect(7, 1, 0, 0, 600, 200, 0xff2060c0);
		// Mode 1 anchors the text's centre on x and its baseline on y, so (300, 100) centres the
		// line in the 600x200 window.
		win.drawText(7, 1, "Hello from the native side", -1, 300, 100,
				CustomWindow.getFont(1), 36, Color.WHITE, 0, 1);
		win.refreshWindow(7, 1);
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File out = new File("target/appstore-screen.png").getAbsoluteFile();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screen saved as " + out);
	}
}
