/*
 * Drives AppStoreEntry under Robolectric and checks each app job by the intents it starts, the
 * files it leaves and the mouse setting it writes. Each test gets a freshly set-up activity from
 * start(). getNextStartedActivity consumes one started intent per call, so a single assertNull
 * after several calls proves that none of them started anything. Installed and missing cases use a
 * temp copy of this app's built APK, and switch between them by deleting PKG from the shadow
 * package manager.
 */
package tv.quaritix.hitvos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starting, installing and uninstalling apps, quitting, keys and the lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * The package that the copied APK declares, which Robolectric reports as installed until a
	 * test deletes it.
	 */
	private static final String PKG = "tv.quaritix.hitvos";
	private ActivityController<AppStoreEntry> controller;
	private AppStoreEntry activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, so every test begins on a resumed activity with
		// the mouse setting at 0.
		controller = Robolectric.buildActivity(AppStoreEntry.class).setup();
		activity = controller.get();
	}

	@Test
	public void runsAppsFromNativeRequests() throws Exception {
		File apk = apkOfThisApp();
		// An APK path whose package is installed is launched like the package name itself, and the
		// launcher activity of PKG is AppStoreEntry.
		activity.runAndroidAppFromNativeCode(apk.getPath());
		assertLaunched(shadowOf(activity).getNextStartedActivity());

		activity.runAndroidAppFromNativeCode(PKG);
		assertLaunched(shadowOf(activity).getNextStartedActivity());
		activity.runAndroidAppFromNativeCode("no.such.app");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// an installed package without a launcher activity is not started
		PackageInfo serviceOnly = new PackageInfo();
		serviceOnly.packageName = "service.only.app";
		serviceOnly.applicationInfo = new ApplicationInfo();
		serviceOnly.applicationInfo.packageName = serviceOnly.packageName;
		shadowOf(activity.getPackageManager()).installPackage(serviceOnly);
		activity.runAndroidAppFromNativeCode(serviceOnly.packageName);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With PKG gone, the same APK path is expected to open the installer on that file in a new
		// task instead of launching it.
		shadowOf(activity.getPackageManager()).deletePackage(PKG);
		activity.runAndroidAppFromNativeCode(apk.getPath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void installApkFileTakesOnlyApk() {
		// The extension check ignores case, so .APK is accepted.
		activity.installApkFile("/mnt/usb/Game.APK");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		activity.installApkFile("/mnt/usb/game.zip");
		// A name ending in apk without the dot is refused as well.
		activity.installApkFile("/mnt/usb/apk");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void uninstallsThePackageOfAnArchive() throws Exception {
		File apk = apkOfThisApp();
		// The package name is read from inside the archive, and the archive itself is expected to
		// be deleted afterwards.
		activity.uninstallPkgByName(apk.getPath());
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:" + PKG), delete.getData());
		assertFalse(apk.exists());

		File other = File.createTempFile("app", ".txt");
		other.deleteOnExit();
		activity.uninstallPkgByName(other.getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(other.exists());
	}

	@Test
	public void quitsAndShowsTheExitNotice() throws Exception {
		activity.quitAppStoreApplication();
		assertTrue(activity.isFinishing());
		// Quitting writes 1 to the mouse setting at once, before any lifecycle callback runs.
		assertEquals(1, mouse());
		assertFalse(activity.evd_tag);

		// The exit notice appears only after stop and restart, and is looked up by the ids 1111,
		// 1111 in the shared window table.
		controller.pause().stop().restart();
		CustomWindow notice = AppStoreEntry.mWindows.getWindow(1111, 1111);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) notice.getLayoutParams();
		assertEquals(AppStoreEntry.mLayout, notice.getParent());
		assertEquals(426, params.x);
		assertEquals(227, params.y);
		Bitmap bmp = notice.getImageFromRect(0, 0, 434, 238);
		assertEquals(434, bmp.getWidth());
		assertEquals(238, bmp.getHeight());
		assertEquals(Color.rgb(32, 40, 56), bmp.getPixel(5, 5));
		int left = 434, right = -1;
		// Rows 80 to 129 are scanned for white text. For the 434-pixel-wide notice, the middle of
		// the leftmost and rightmost white column must lie within 40 of 217, so the text is
		// roughly centred.
		for (int y = 80; y < 130; y++)
			for (int x = 0; x < 434; x++)
				if (bmp.getPixel(x, y) == Color.WHITE) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		assertTrue("text from " + left + " to " + right, right > left && Math.abs((left + right) / 2 - 217) < 40);
	}

	@Test
	public void backIsConsumed() {
		// Back is swallowed without finishing the activity, while other keys such as A are
		// reported as unhandled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void mouseFollowsTheLifecycle() throws Exception {
		assertEquals(0, mouse());
		controller.pause().stop();
		assertEquals(1, mouse());
		controller.restart();
		assertEquals(0, mouse());
		controller.stop();
		// Writing 0 just before destroy shows that destroy itself writes 1, rather than keeping
		// the value that stop left.
		Settings.System.putInt(activity.getContentResolver(), "inputdev.enable.mouse", 0);
		controller.destroy();
		assertEquals(1, mouse());
	}

	/**
	 * Settings.System.getInt without a default throws SettingNotFoundException for a key never
	 * written, which fails the test.
	 */
	private int mouse() throws Exception {
		return Settings.System.getInt(activity.getContentResolver(), "inputdev.enable.mouse");
	}

	private static void assertLaunched(Intent intent) {
		// Only the component's class name is compared, not its package.
		assertEquals(AppStoreEntry.class.getName(), intent.getComponent().getClassName());
	}

	/** The resource package that the build makes is a real APK of this app. */
	private static File apkOfThisApp() throws Exception {
		// A copy is used because uninstallPkgByName deletes the archive it is given, and the build
		// output must stay.
		File apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		Files.copy(new File("target/hitvos-resources.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return apk;
	}
}
