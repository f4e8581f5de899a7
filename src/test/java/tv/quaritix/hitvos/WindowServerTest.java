/*
 * Exercises the window calls through CustomWindow and the shared table AppStoreEntry.mWindows,
 * which keys each window by its first argument and a window id. A call only checks its arguments
 * and queues its work, then returns a status at once. Each test therefore runs idle() before it
 * reads layout or reads pixels back through getImageFromRect. A status of 0 means accepted.
 * Refusals give 1 or 4, depending on the call and the fault, as the end of each test shows.
 */
package tv.quaritix.hitvos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The window server jobs, along the native side's path: a socket/obj call, the main looper, then
 * the pixels in the window's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowServerTest {
	/**
	 * First key of the windows made here. exitDropsOnlyThatSocket uses 6 and 7 to show that
	 * windows under different keys are kept apart.
	 */
	private static final int S = 5;
	private AppStoreEntry activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AppStoreEntry.class).setup().get();
	}

	@Test
	public void createAndShowWindows() {
		CustomWindow on = activity.newCustomWindow(S, 1, 30, 40, 100, 50);
		// The form without x and y makes a window that never joins mLayout, even after
		// refreshWindow. Later tests use such windows only as sources.
		CustomWindow off = activity.newCustomWindow(S, 2, 60, 20);
		assertSame(on, AppStoreEntry.mWindows.getWindow(S, 1));
		assertSame(off, AppStoreEntry.mWindows.getWindow(S, 2));

		assertEquals(0, on.hideWindow(S, 1));
		idle();
		assertEquals(View.INVISIBLE, on.getVisibility());
		assertEquals(0, on.showWindow(S, 1));
		// refreshWindow is what attaches a positioned window to mLayout, at the x and y it was
		// created with.
		assertEquals(0, on.refreshWindow(S, 1));
		assertEquals(0, off.refreshWindow(S, 2));
		idle();
		assertEquals(View.VISIBLE, on.getVisibility());
		assertEquals(1, AppStoreEntry.mLayout.getChildCount());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) on.getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(40, params.y);
		assertNull(off.getParent());

		assertEquals(4, on.showWindow(S, 9));
		assertEquals(4, on.hideWindow(S, 9));
	}

	@Test
	public void rectanglesAndLines() {
		CustomWindow win = activity.newCustomWindow(S, 1, 0, 0, 40, 30);
		assertEquals(0, win.fillRect(S, 1, 0, 0, 40, 30, Color.RED));
		// Filling with colour 0 leaves transparent pixels inside the red, so fillRect replaces
		// pixels rather than blending them.
		assertEquals(0, win.fillRect(S, 1, 5, 5, 10, 10, 0));
		idle();
		assertEquals(Color.RED, pixel(win, 20, 20));
		assertEquals(Color.TRANSPARENT, pixel(win, 7, 7));

		CustomWindow lines = activity.newCustomWindow(S, 2, 0, 0, 40, 30);
		// The outline at x 2, y 2, width 20, height 10 has its edges on columns 2 and 22 and rows
		// 2 and 12. Its inside at (12, 7) stays empty.
		assertEquals(0, lines.drawRect(S, 2, 2, 2, 20, 10, Color.GREEN));
		assertEquals(0, lines.drawLine(S, 2, 0, 25, 39, 25, Color.BLUE));
		idle();
		// the one-pixel strokes straddle two pixel rows, so only the colour is checked
		assertEquals(0x00ff00, pixel(lines, 12, 2) & 0xffffff);
		assertEquals(0x00ff00, pixel(lines, 2, 7) & 0xffffff);
		assertEquals(0x00ff00, pixel(lines, 22, 7) & 0xffffff);
		assertEquals(0x00ff00, pixel(lines, 12, 12) & 0xffffff);
		assertEquals(Color.TRANSPARENT, pixel(lines, 12, 7));
		assertEquals(0x0000ff, pixel(lines, 20, 25) & 0xffffff);
		assertEquals(Color.TRANSPARENT, pixel(lines, 20, 27));

		// A zero width gives 4, while an unknown window id gives 1 for all three drawing calls.
		assertEquals(4, win.fillRect(S, 1, 0, 0, 0, 10, Color.RED));
		assertEquals(1, win.fillRect(S, 9, 0, 0, 10, 10, Color.RED));
		assertEquals(1, win.drawRect(S, 9, 0, 0, 10, 10, Color.RED));
		assertEquals(1, win.drawLine(S, 9, 0, 0, 10, 10, Color.RED));
	}

	@Test
	public void text() {
		assertEquals(Typeface.BOLD, CustomWindow.getFont(1).getStyle());
		assertEquals(Typeface.BOLD_ITALIC, CustomWindow.getFont(3).getStyle());
		assertSame(Typeface.DEFAULT, CustomWindow.getFont(5));
		assertSame(Typeface.DEFAULT, CustomWindow.getFont(-1));

		Typeface font = CustomWindow.getFont(0);
		int whole = CustomWindow.getStringWidth("HHHHHH", 0, font, 20, 0);
		// The second argument caps how many characters are measured: 3 of 6 gives half the width,
		// and both 0 and 99 give the whole string.
		int half = CustomWindow.getStringWidth("HHHHHH", 3, font, 20, 0);
		assertTrue(half > 0);
		assertEquals(whole, CustomWindow.getStringWidth("HHHHHH", 99, font, 20, 0));
		assertTrue(Math.abs(whole - 2 * half) <= 1);

		// mode, then where x and y anchor the text: left, centre or right; baseline, top or bottom
		String[][] modes = { { "0", "L", "base" }, { "1", "C", "base" }, { "2", "R", "base" },
				{ "4", "L", "top" }, { "8", "L", "bottom" }, { "5", "C", "top" },
				{ "6", "R", "top" }, { "9", "C", "bottom" }, { "10", "R", "bottom" } };
		for (int i = 0; i < modes.length; i++) {
			int mode = Integer.parseInt(modes[i][0]);
			CustomWindow win = activity.newCustomWindow(S, 10 + i, 0, 0, 200, 100);
			assertEquals(0, win.drawText(S, 10 + i, "HHH", -1, 100, 50, font, 20, Color.WHITE, 0, mode));
			idle();
			int[] box = inkBox(win);
			String h = modes[i][1], v = modes[i][2];
			int x = h.equals("L") ? box[0] : h.equals("R") ? box[2] : (box[0] + box[2]) / 2;
			assertTrue("mode " + mode + " x " + x, Math.abs(x - 100) <= 3);
			// With the baseline at y 50, the ink of H ends on row 49. Top keeps the ink at or
			// below row 50, and bottom keeps it above row 47.
			if (v.equals("base"))
				assertTrue("mode " + mode, Math.abs(box[3] - 49) <= 1);
			else if (v.equals("top"))
				assertTrue("mode " + mode, box[1] >= 50 && box[1] <= 60);
			else
				assertTrue("mode " + mode, box[3] < 47 && box[3] > 40);
		}

		CustomWindow win = AppStoreEntry.mWindows.getWindow(S, 10);
		// Null text, size 0, x 201 past the 200-pixel-wide window and unknown id 99 all give 4.
		// For an unknown id, drawText gives 4 where fillRect gives 1.
		assertEquals(4, win.drawText(S, 10, null, -1, 0, 0, font, 20, Color.WHITE, 0, 0));
		assertEquals(4, win.drawText(S, 10, "H", -1, 0, 0, font, 0, Color.WHITE, 0, 0));
		assertEquals(4, win.drawText(S, 10, "H", -1, 201, 0, font, 20, Color.WHITE, 0, 0));
		assertEquals(4, win.drawText(S, 99, "H", -1, 0, 0, font, 20, Color.WHITE, 0, 0));
	}

	@Test
	public void images() throws Exception {
		CustomWindow win = activity.newCustomWindow(S, 1, 0, 0, 40, 10);
		File red = pngFile(Color.RED);
		File blue = pngFile(Color.BLUE);
		byte[] green = png(Color.GREEN);
		Bitmap yellow = solid(Color.YELLOW);

		// The four 8x8 images sit at x 0, 10, 20 and 30, leaving empty columns between them, such
		// as column 9.
		assertEquals(0, win.drawImageFromFile(S, 1, red.getPath(), 0, 0, 8, 8));
		assertEquals(0, win.drawImageFromBuf(S, 1, green, green.length, 10, 0, 8, 8));
		// Given a path instead of bytes, drawImageFromBuf reads that file and then deletes it.
		assertEquals(0, win.drawImageFromBuf(S, 1, blue.getPath(), 20, 0, 8, 8));
		assertEquals(0, win.drawImageFromBitmap(S, 1, yellow, 30, 0, 8, 8));
		// The bitmap is recycled before idle() and yellow is still expected, so the queued draw
		// must not rely on the caller's bitmap.
		yellow.recycle();
		idle();
		assertEquals(Color.RED, pixel(win, 7, 7));
		assertEquals(Color.GREEN, pixel(win, 17, 7));
		assertEquals(Color.BLUE, pixel(win, 27, 7));
		assertEquals(Color.YELLOW, pixel(win, 37, 7));
		assertEquals(Color.TRANSPARENT, pixel(win, 9, 9));
		assertFalse(blue.exists());

		// a temp file that is not an image draws nothing and is still deleted
		File notImage = File.createTempFile("window", ".png");
		// The empty file is accepted with 0 and draws nothing, so (7, 7) stays red. The file is
		// still deleted.
		assertEquals(0, win.drawImageFromBuf(S, 1, notImage.getPath(), 0, 0, 8, 8));
		idle();
		assertFalse(notImage.exists());
		assertEquals(Color.RED, pixel(win, 7, 7));

		// A missing file, bytes that do not decode and a null bitmap are refused at once with 4.
		assertEquals(4, win.drawImageFromFile(S, 1, "/nonexistent.png", 0, 0, 8, 8));
		byte[] junk = { 1, 2, 3, 4 };
		assertEquals(4, win.drawImageFromBuf(S, 1, junk, junk.length, 0, 0, 8, 8));
		assertEquals(4, win.drawImageFromBitmap(S, 1, null, 0, 0, 8, 8));
	}

	@Test
	public void imageHelpers() throws Exception {
		File red = pngFile(Color.RED);
		byte[] green = png(Color.GREEN);
		assertEquals(Color.RED, CustomWindow.loadImage(red.getPath()).getPixel(1, 1));
		assertNull(CustomWindow.loadImage("/nonexistent.png"));
		assertEquals(Color.RED, CustomWindow.createImageFromFile(red.getPath()).getPixel(1, 1));
		assertEquals(Color.GREEN, CustomWindow.createImageFromBuf(green, green.length).getPixel(1, 1));
		// A length of 0 gives null even though the buffer holds a whole PNG, so the length bounds
		// the bytes that are decoded.
		assertNull(CustomWindow.createImageFromBuf(green, 0));

		assertEquals(128, Color.alpha(CustomWindow.setImageAlpha(solid(Color.RED), 128).getPixel(1, 1)));
		// Alpha is clamped to 0..255: 300 gives 255 and -5 gives 0.
		assertEquals(255, Color.alpha(CustomWindow.setImageAlpha(solid(Color.RED), 300).getPixel(1, 1)));
		assertEquals(0, Color.alpha(CustomWindow.setImageAlpha(solid(Color.RED), -5).getPixel(1, 1)));
		assertNull(CustomWindow.setImageAlpha(null, 128));

		CustomWindow win = activity.newCustomWindow(S, 1, 40, 30);
		win.fillRect(S, 1, 30, 20, 10, 10, Color.RED);
		idle();
		// The rectangle is clipped to the 40x30 window, so from (30, 20) only 10x10 pixels remain.
		Bitmap corner = win.getImageFromRect(30, 20, 100, 100);
		assertEquals(10, corner.getWidth());
		assertEquals(10, corner.getHeight());
		assertEquals(Color.RED, corner.getPixel(9, 9));
		assertEquals(5, win.getImageFromRect(-3, -3, 5, 5).getWidth());
		assertNull(win.getImageFromRect(0, 0, 0, 5));
	}

	@Test
	public void compose() {
		CustomWindow target = activity.newCustomWindow(S, 1, 0, 0, 30, 10);
		CustomWindow src = activity.newCustomWindow(S, 2, 30, 10);
		target.fillRect(S, 1, 0, 0, 30, 10, Color.BLUE);
		src.fillRect(S, 2, 0, 0, 10, 10, 0x80ff0000);
		// Alpha 0 copies the source pixels unchanged, so the half-transparent red 0x80ff0000
		// replaces the blue.
		assertEquals(0, target.blitWindow(S, 1, 0, 0, 10, 10, 2, 0, 0, 10, 10, 0));
		// Alpha 255 blends the source over the target. A source alpha of 128/255, about 0.5, gives
		// red 128 and blue 127 on an opaque pixel.
		assertEquals(0, target.blitWindow(S, 1, 10, 0, 10, 10, 2, 0, 0, 10, 10, 255));
		// Alpha 128 scales the source alpha down to about 64/255, which gives red about 64 and
		// blue about 191.
		assertEquals(0, target.blitWindow(S, 1, 20, 0, 10, 10, 2, 0, 0, 10, 10, 128));
		idle();
		assertEquals(0x80ff0000, pixel(target, 5, 5));
		int over = pixel(target, 15, 5);
		assertEquals(255, Color.alpha(over));
		assertTrue(Math.abs(Color.red(over) - 128) <= 2 && Math.abs(Color.blue(over) - 127) <= 2);
		int half = pixel(target, 25, 5);
		assertEquals(255, Color.alpha(half));
		assertTrue(Math.abs(Color.red(half) - 64) <= 2 && Math.abs(Color.blue(half) - 191) <= 2);

		CustomWindow bar = activity.newCustomWindow(S, 3, 0, 0, 30, 10);
		CustomWindow bg = activity.newCustomWindow(S, 4, 30, 10);
		CustomWindow fg = activity.newCustomWindow(S, 5, 30, 10);
		bar.fillRect(S, 3, 0, 0, 30, 10, Color.BLUE);
		bg.fillRect(S, 4, 0, 0, 30, 10, Color.GREEN);
		fg.fillRect(S, 5, 0, 0, 30, 10, Color.RED);
		// With windows 5 and 4 as sources, the bar is expected to show red up to column 11 and
		// green from column 12. Column 25 lies outside the bar and ends up transparent instead of
		// blue.
		assertEquals(0, bar.progressBar(S, 3, 0, 0, 0, 0, 4, 20, 10, 5, 0, 0, 12, 10));
		idle();
		assertEquals(Color.RED, pixel(bar, 11, 5));
		assertEquals(Color.GREEN, pixel(bar, 12, 5));
		assertEquals(Color.TRANSPARENT, pixel(bar, 25, 5));

		// a bar drawn on a clean window is cleared too
		CustomWindow clean = activity.newCustomWindow(S, 6, 0, 0, 30, 10);
		assertEquals(0, clean.progressBar(S, 6, 0, 0, 0, 0, 4, 20, 10, 5, 0, 0, 12, 10));
		// Queued after the bar, the clear runs last, so the pixel ends up transparent.
		assertEquals(0, clean.clearWindow(S, 6));
		idle();
		assertEquals(Color.TRANSPARENT, pixel(clean, 11, 5));
	}

	@Test
	public void manageWindows() {
		CustomWindow win = activity.newCustomWindow(S, 1, 10, 10, 40, 30);
		CustomWindow other = activity.newCustomWindow(S, 2, 0, 0, 10, 10);
		win.refreshWindow(S, 1);
		other.refreshWindow(S, 2);
		win.fillRect(S, 1, 0, 0, 40, 30, Color.RED);
		assertEquals(0, win.moveWindow(S, 1, 100, 50));
		assertEquals(0, win.resizeWindow(S, 1, 80, 60));
		idle();
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) win.getLayoutParams();
		assertEquals(100, params.x);
		assertEquals(50, params.y);
		assertEquals(80, params.width);
		assertEquals(60, params.height);
		// After the resize to 80x60, red is expected at (75, 55), which lies outside the 40x30
		// area the fill covered.
		assertEquals(Color.RED, pixel(win, 75, 55));
		// win was refreshed before other, so it sits beneath it, at index 0.
		assertSame(win, AppStoreEntry.mLayout.getChildAt(0));

		assertEquals(0, win.raiseWindowToTop(S, 1));
		idle();
		assertSame(win, AppStoreEntry.mLayout.getChildAt(1));

		assertEquals(0, win.clearWindow(S, 1));
		idle();
		assertEquals(Color.TRANSPARENT, pixel(win, 75, 55));

		assertEquals(0, win.destroyWindow(S, 1));
		idle();
		assertNull(win.getParent());
		assertNull(AppStoreEntry.mWindows.getWindow(S, 1));
		assertSame(other, AppStoreEntry.mWindows.getWindow(S, 2));

		// messages for the destroyed window, or that name it as a source, are dropped
		assertEquals(0, win.refreshWindow(S, 1));
		assertEquals(0, other.blitWindow(S, 2, 0, 0, 10, 10, 1, 0, 0, 10, 10, 255));
		assertEquals(0, other.progressBar(S, 2, 0, 0, 0, 0, 1, 10, 10, 1, 0, 0, 10, 10));
		idle();

		// An unknown id gives 4 from moveWindow but 1 from resizeWindow and raiseWindowToTop. A
		// zero width also makes resizeWindow give 4.
		assertEquals(4, other.moveWindow(S, 1, 0, 0));
		assertEquals(4, other.resizeWindow(S, 2, 0, 10));
		assertEquals(1, other.resizeWindow(S, 1, 10, 10));
		assertEquals(1, other.raiseWindowToTop(S, 1));
	}

	@Test
	public void exitDropsOnlyThatSocket() {
		activity.newCustomWindow(6, 1, 0, 0, 10, 10);
		activity.newCustomWindow(6, 2, 10, 10);
		CustomWindow kept = activity.newCustomWindow(7, 1, 10, 10);
		AppStoreEntry.exit(6);
		idle();
		assertNull(AppStoreEntry.mWindows.getWindow(6, 1));
		assertNull(AppStoreEntry.mWindows.getWindow(6, 2));
		assertSame(kept, AppStoreEntry.mWindows.getWindow(7, 1));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pixel(CustomWindow win, int x, int y) {
		// Reads a single pixel as a 1x1 image taken from the window's bitmap.
		return win.getImageFromRect(x, y, 1, 1).getPixel(0, 0);
	}

	/** left, top, right and bottom of the pixels that are not transparent */
	private static int[] inkBox(CustomWindow win) {
		// The 1000x1000 request is clipped to the window's size, so this reads the whole bitmap.
		Bitmap bmp = win.getImageFromRect(0, 0, 1000, 1000);
		int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (Color.alpha(bmp.getPixel(x, y)) > 127) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
		// Fails when no pixel counted as ink, because box[2] is then still -1.
		assertNotNull(box[2] >= 0 ? box : null);
		return box;
	}

	private static Bitmap solid(int color) {
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	private static byte[] png(int color) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality of 100, so the decoded pixels match the colour
		// exactly.
		solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static File pngFile(int color) throws Exception {
		File file = File.createTempFile("window", ".png");
		// deleteOnExit only covers the case where the draw call did not already delete the file.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(color));
		}
		return file;
	}
}
