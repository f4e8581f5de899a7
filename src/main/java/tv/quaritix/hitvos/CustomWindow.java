/*
 * Gives each socketId and obj pair a window backed by its own ARGB_8888 bitmap, shown through an
 * ImageView when the window is on-screen and kept off the layout when it is offscreen. Nearly
 * every operation comes as a pair. The overload taking socketId and obj checks its arguments,
 * packs them into a Bundle under fixed keys and posts a Message to AppStoreEntry.mHandler, so its
 * HIT_UI code only reports that the request was queued. The overload without ids does the real
 * work on mCanvas, which always draws into mBmp, then asks the view to redraw and sets isDirty.
 * Constructors register windows in AppStoreEntry.mWindows, and destroyWindow nulls mBmp, which
 * makes the id overloads that test mBmp refuse later requests.
 */
package tv.quaritix.hitvos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;

public class CustomWindow extends ImageView {
	/**
	 * Every drawing method sets this and only clearWindow clears it, so clearing a window nobody
	 * has drawn on skips the full-bitmap pass.
	 */
	private boolean isDirty = false;
	/**
	 * Holds the window's pixels. mCanvas always targets it, resizeWindow swaps it for a scaled
	 * copy, and destroyWindow recycles and nulls it.
	 */
	private Bitmap mBmp;
	private Canvas mCanvas;
	/**
	 * Top-left corner in AbsoluteLayout coordinates, used only when an on-screen window builds its
	 * LayoutParams.
	 */
	private int posx;
	private int posy;
	/**
	 * Size in pixels, kept equal to mBmp's size. getImageFromRect, drawImageFromBuf and drawText
	 * clip or reject against these values rather than against the bitmap.
	 */
	private int width;
	private int height;
	/**
	 * TYPE_OFFSCREEN windows are drawn into and used as blit sources but never touch
	 * AppStoreEntry.mLayout. Only TYPE_WINDOW ones are placed, moved, raised or re-added.
	 */
	private int type = Constants.TYPE_OFFSCREEN;
	
	/**
	 * Builds a bare offscreen surface that is not registered in AppStoreEntry.mWindows, so
	 * id-based lookups never find it.
	 */
	public CustomWindow(int w, int h)
	{
		super(AppStoreEntry.mActivity);
		setLayout(0,0,w,h);
		mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBmp);		
	}
	
	public CustomWindow(int socketId, int obj, int w, int h){
		super(AppStoreEntry.mActivity);
		setLayout(0,0,w,h);
		mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);	
		// setImageAlpha draws the blank bitmap into a fresh one with paint alpha 0, so every pixel
		// of the replacement is transparent. The original is recycled right after because only the
		// copy is kept.
		Bitmap mTmp = setImageAlpha(mBmp, 0);
		mBmp.recycle();
		mBmp = mTmp;
		
		mCanvas = new Canvas(mBmp);
		// Registering under the (socketId, obj) pair is what lets the id overloads below find this
		// window.
		AppStoreEntry.mWindows.addWindow(socketId,obj,this);
		LogUtils.debug("end createoffscreen", String.valueOf(System.currentTimeMillis()) );
	}
	
	public CustomWindow(int socketId, int obj, int x, int y, int w, int h)
	{
		super(AppStoreEntry.mActivity);
		setLayout(x, y, w, h);
		// Marks the window as on-screen. The constructor does not add it to AppStoreEntry.mLayout;
		// refreshWindow does that, and showWindow reaches it.
		type = Constants.TYPE_WINDOW;
		mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Bitmap mTmp = setImageAlpha(mBmp, 0);
		mBmp.recycle();
		mBmp = mTmp;
		mCanvas = new Canvas(mBmp);
		// The view shows mBmp directly, so pixels drawn through mCanvas appear after invalidate
		// without any copying. Background colour 0 keeps the view's own background transparent.
		setImageBitmap(mBmp);
		this.setBackgroundColor(0);
		AppStoreEntry.mWindows.addWindow(socketId,obj,this);
		LogUtils.debug("end createwindow", String.valueOf(System.currentTimeMillis()));
	}
	
	
	/**
	 * Only records geometry. It neither resizes mBmp nor updates the view's LayoutParams, so
	 * callers must do both themselves.
	 */
	private void setLayout(int x, int y,  int w, int h)
	{
		posx = x;
		posy = y;
		width = w;
		height = h;
	}
	
	/**
	 * Rejects non-positive sizes with HIT_UI_INVALARG before the null and registry checks, so a
	 * destroyed window asked for a 0x0 size still gets INVALARG rather than FAILURE.
	 */
	public int resizeWindow(int socketId, int obj, int w, int h)
	{
		if(mBmp == null)
		{
			System.out.println("The bmp is null");
		}
		LogUtils.debug("begin resizeWindow", String.valueOf(System.currentTimeMillis()));
		if(w <= 0 || h <= 0)
		{
			return Constants.HIT_UI_INVALARG;
		}
		if(mBmp == null || AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_FAILURE;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_ResizeWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("w", w);
		bnd.putInt("h", h);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Stretches the current contents to the new size rather than cropping them: a 100x50 window
	 * resized to 200x50 doubles every column horizontally, with filtering on. The scaled copy must
	 * exist before the old bitmap is recycled, and the view and canvas are repointed before
	 * anything else draws.
	 */
	public void resizeWindow(int w, int h)
	{
		LogUtils.debug("begin resizeWindow operate", String.valueOf(System.currentTimeMillis()));
		Bitmap mScaleBmp = Bitmap.createScaledBitmap(mBmp, w, h, true);
		mBmp.recycle();
		mBmp = mScaleBmp;
		setImageBitmap(mBmp);
		mCanvas.setBitmap(this.mBmp);
		setLayout(posx, posy, w, h);
		// Re-adding at the old index applies the new LayoutParams while keeping the window's
		// stacking order among its siblings.
		if(type == Constants.TYPE_WINDOW)//onscreen
		{
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width,height,posx,posy);
			int idx = AppStoreEntry.mLayout.indexOfChild(this);
			AppStoreEntry.mLayout.removeView(this);
			AppStoreEntry.mLayout.addView(this, idx, params);
			invalidate();
		}
		LogUtils.debug("end resizeWindow", String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * distx and disty become the new absolute position, not an offset. An offscreen window ignores
	 * the call and keeps its stored position.
	 */
	public void moveWindow(int distx, int disty)
	{
		LogUtils.debug("begin moveWindow operate", String.valueOf(System.currentTimeMillis()));
		if(type == Constants.TYPE_WINDOW)//onscreen
		{
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width,height,distx, disty);
			int idx = AppStoreEntry.mLayout.indexOfChild(this);
			AppStoreEntry.mLayout.removeView(this);
			AppStoreEntry.mLayout.addView(this,idx, params);
			// The stored position is updated so that a later resize, raise or refresh reuses it.
			setLayout(distx,disty,width,height);
		}
		LogUtils.debug("end moveWindow", String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * Only the registry is checked here, not mBmp. An unknown pair yields INVALARG, where the
	 * drawing requests return FAILURE.
	 */
	public int moveWindow(int socketId, int obj, int distx, int disty)
	{
		LogUtils.debug("begin moveWindow", String.valueOf(System.currentTimeMillis()));
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_MoveWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("distx", distx);
		bnd.putInt("disty", disty);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Uses a one-pixel stroke in the given ARGB colour. invalidate asks the whole view to redraw
	 * because the changed area is not tracked.
	 */
	public void drawLine(int startx, int starty, int endx, int endy, int color)
	{
		LogUtils.debug("begin drawLine operate", String.valueOf(System.currentTimeMillis()));
		Paint mpaint = new Paint();
		mpaint.setStrokeWidth(1.0f);
		mpaint.setColor(color);
		mCanvas.drawLine(startx, starty, endx, endy, mpaint);
		this.invalidate();
		isDirty = true; 
		LogUtils.debug("end drawLine", String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * Fails when the window was destroyed (mBmp null) or the pair is not registered. Coordinates
	 * are passed unchecked, and the canvas simply clips anything outside the bitmap.
	 */
	public int drawLine(int socketId, int obj, int startx, int starty, int endx, int endy, int color)
	{
		LogUtils.debug("begin drawLine", String.valueOf(System.currentTimeMillis()) );
		if(mBmp == null || AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_FAILURE;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawLine;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("startx", startx);
		bnd.putInt("starty", starty);
		bnd.putInt("endx", endx);
		bnd.putInt("endy", endy);
		bnd.putInt("color", color);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Measures text width without any window. A len of zero or less, or one past the string's end,
	 * means the whole string: "hello" with len 10 measures all 5 characters. A negative font_size
	 * is raised to zero.
	 */
	public static int getStringWidth(String text, int len, Typeface font, int font_size, int encode)
	{
		if(len <= 0)
		{
			len = text.length();
		}
		int size = font_size;
		if(size <= 0)
		{
			size = 0;
		}
		int textLen;
		if((len == -1) || (len > text.length()))
			textLen = text.length();
		else
			textLen = len;
		Paint mpaint = new Paint();
		mpaint.setTextSize(size);
		mpaint.setTypeface(font);
		LogUtils.debug("getStringWidth", String.valueOf(System.currentTimeMillis()));
		return (int)mpaint.measureText(text,0,textLen);
	}
	
	/**
	 * With an ordinary colour the rectangle is painted over the existing pixels. x + w and y + h
	 * are the exclusive right and bottom edges.
	 */
	public void fillRect(int x, int y, int w, int h, int color)
	{
		LogUtils.debug("begin fillRect operate" , String.valueOf(System.currentTimeMillis()));
		Paint mpaint = new Paint();
		mpaint.setColor(color);
		// Drawing colour 0 the usual way would change nothing, so SRC_IN is used instead: the
		// result takes the paint's zero alpha and the rectangle is cleared to transparent.
		if(color == 0)
		{
			mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}

		mCanvas.drawRect(x, y, x + w , y + h, mpaint);
		invalidate();
		isDirty = true;
		LogUtils.debug("end fillRect",	 String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Unlike resizeWindow, the window check comes before the size check, so a missing window
	 * reports FAILURE even for a zero size.
	 */
	public int fillRect(int socketId, int obj, int x, int y, int w, int h, int color)
	{
		LogUtils.debug("begin fillRect", String.valueOf(System.currentTimeMillis()) );
		if(mBmp == null || AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_FAILURE;
		if(w <= 0 || h <= 0)
		{
			return Constants.HIT_UI_INVALARG;
		}
		Message msg = new Message();
		msg.what = Constants.HIT_UI_FillRect;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("x", x);
		bnd.putInt("y", y);
		bnd.putInt("w", w);
		bnd.putInt("h", h);
		bnd.putInt("color", color);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * Removing the view and re-adding it without an index appends it as the last child, which the
	 * layout draws last, i.e. on top of the other windows. Offscreen windows are unaffected.
	 */
	public void raiseWindowToTop()
	{
		LogUtils.debug("begin raiseWindowToTop operate", String.valueOf(System.currentTimeMillis()) );
		if(type == Constants.TYPE_WINDOW)
		{
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width,height,posx,posy);
			AppStoreEntry.mLayout.removeView(this);
			AppStoreEntry.mLayout.addView(this,params);
			invalidate();
		}
		LogUtils.debug("end raiseWindowToTop", String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Like the moveWindow request, this checks only the registry and not mBmp.
	 */
	public int raiseWindowToTop(int socketId, int obj)
	{
		LogUtils.debug("begin raiseWindowToTop", String.valueOf(System.currentTimeMillis()) );
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
		{
			return Constants.HIT_UI_FAILURE;
		}
		Message msg = new Message();
		msg.what = Constants.HIT_UI_RaiseWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * Indices 0 to 3 map to Typeface.defaultFromStyle (normal, bold, italic, bold italic).
	 * Anything else, such as 4 or -1, falls back to Typeface.DEFAULT.
	 */
	public static Typeface getFont(int font)
	{
		Typeface mFont;
		if(font>3 || font<0)
		{
			mFont = Typeface.DEFAULT;
		}
		else
		{
			mFont = Typeface.defaultFromStyle(font);
		}
		LogUtils.debug("getFont", String.valueOf(System.currentTimeMillis()) );
		return mFont;
	}
	
	/**
	 * Draws the outline as four one-pixel lines that meet at the corners. With x=10, y=10, w=5,
	 * h=5 the edges run (10,10) to (15,10), (10,10) to (10,15), (15,15) to (15,10) and (10,15) to
	 * (15,15). Unlike fillRect, colour 0 draws nothing visible.
	 */
	public void drawRect(int x, int y, int w, int h, int color)
	{
		LogUtils.debug("begin DrawRect operate" , String.valueOf(System.currentTimeMillis()));
		Paint mPaint = new Paint();
		mPaint.setStrokeWidth(1.0f);
		mPaint.setColor(color);		
		mCanvas.drawLine(x, y, x + w, y, mPaint);
		mCanvas.drawLine(x, y, x, y + h, mPaint);
		mCanvas.drawLine(x + w, y + h, x + w, y, mPaint);
		mCanvas.drawLine(x, y + h, x + w, y + h, mPaint);
		this.invalidate();
		isDirty = true;
		LogUtils.debug("end DrawRect" , String.valueOf(System.currentTimeMillis()));
	}
	
	
	/**
	 * Performs no size check, so zero or negative w and h are forwarded as given.
	 */
	public int drawRect(int socketId, int obj, int x, int y, int w, int h, int color)
	{
		LogUtils.debug("begin DrawRect" , String.valueOf(System.currentTimeMillis()));
		if(mBmp == null || AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_FAILURE;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawRect;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("x", x);
		bnd.putInt("y", y);
		bnd.putInt("w", w);
		bnd.putInt("h", h);
		bnd.putInt("color", color);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Checks that the path exists before decoding, and logs and returns null for a missing file. A
	 * file that exists but cannot be decoded also yields null from BitmapFactory.
	 */
	public static Bitmap loadImage(String image_path)
	{
		Bitmap mTmpBmp;
		BitmapFactory.Options mopt = new BitmapFactory.Options();
		mopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		File mfile = new File(image_path);
		if(!mfile.exists())
		{
			LogUtils.debug("LoadImage", "The file is not exist!\n");
			return null;
		}
		else
		{
			mTmpBmp = BitmapFactory.decodeFile(image_path, mopt);
			LogUtils.debug("loadImage", String.valueOf(System.currentTimeMillis()) );
			return mTmpBmp;
		}
	}
	
	/**
	 * Clamps a negative left or top to 0, then trims the size to the window's right and bottom
	 * edges: in a 100x50 window, left 80 and width 40 become width 20. The parameters width and
	 * height shadow the fields, hence this.width.
	 */
	public Bitmap getImageFromRect(int left, int top, int width, int height)
	{
		if(mBmp == null)
		{
			return null;
		}
		if(left < 0)
		{
			left = 0; 
		}
		if(top < 0)
		{
			top = 0;
		}
		// This check sees the caller's size. The second check below catches areas that trimming
		// emptied, such as left 120 with width 10 in a 100-wide window, which becomes width -20.
		if(width <= 0 || height <= 0)
		{
			return null;
		}
		// clip the requested area to the window bounds
		if(left + width > this.width)
		{
			width = this.width - left;
		}
		if(top + height > this.height)
		{
			height = this.height - top;
		}
		if(width <= 0 || height <= 0)
		{
			return null;
		}
		
		// The trimmed rectangle always lies inside mBmp here, which createBitmap requires.
		Bitmap mTmpBmp = Bitmap.createBitmap(mBmp, left, top, width, height);
		LogUtils.debug("GetImageFromRect", String.valueOf(System.currentTimeMillis()) );
		return mTmpBmp;
		
	}
	
	/**
	 * Clamps alpha into 0..255, so 300 acts as 255 and -5 as 0. It then draws src into a new
	 * ARGB_8888 bitmap through a paint with that alpha, so 128 roughly halves every pixel's
	 * opacity. src is left unchanged and the caller owns both bitmaps.
	 */
	public static Bitmap setImageAlpha(Bitmap src, int alpha)
	{
		Bitmap mEditable;
		if(alpha > 255)
		{
			alpha = 255;
		}
		if(alpha < 0)
		{
			alpha = 0;
		}
		if(src == null)
		{
			return null;
		}
		else
		{
			mEditable = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCvs = new Canvas(mEditable);
			Paint mpaint = new Paint();
			mpaint.setAlpha(alpha);
			mCvs.drawBitmap(src, 0, 0, mpaint);
			LogUtils.debug("setImageAlpha", String.valueOf(System.currentTimeMillis()) );
			return mEditable;
		}
	}
	
	/**
	 * Scales all of src into the target rectangle: a 10x10 image drawn with width 20 and height 40
	 * is stretched twice as wide and four times as tall.
	 */
	public void drawImageFromBitmap(Bitmap src, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromBitmap operate", String.valueOf(System.currentTimeMillis()) );
		mCanvas.drawBitmap( src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(left, top, left + width, top + height), null);
		this.invalidate();
		isDirty = true;
		LogUtils.debug("end drawImageFromBitmap", String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Does not look the window up in AppStoreEntry.mWindows; only the destroyed-window and
	 * argument checks apply. The bitmap travels wrapped in a MyTypeface under
	 * Constants.HIT_BitmapName.
	 */
	public int drawImageFromBitmap(int socketId, int obj, Bitmap src, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromBitmap", String.valueOf(System.currentTimeMillis()) );
		if(mBmp == null)
			return Constants.HIT_UI_FAILURE;
		if(src == null || width <= 0 || height <= 0)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawImageFromBitmap;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		MyTypeface mbmparg = new MyTypeface();
		// pass a private copy so the caller's bitmap may be recycled before the handler runs
		Bitmap mpart = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mpartcvs = new Canvas(mpart);
		mpartcvs.drawBitmap(src, 0, 0, null);
		mbmparg.setBitmap(mpart);
		bnd.putSerializable(Constants.HIT_BitmapName, mbmparg);
		bnd.putInt("left", left);
		bnd.putInt("top",top);
		bnd.putInt("width", width);
		bnd.putInt("height", height);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Reads src_win.mBmp directly, so both windows must still hold live bitmaps. A null src_win
	 * makes the call return without drawing.
	 */
	public void blitWindow(int dest_x, int dest_y, int dest_w, int dest_h,
			CustomWindow src_win, int src_x, int src_y, int src_w,
			int src_h, int alpha)
	{
		LogUtils.debug("begin blitWindow operate",String.valueOf(System.currentTimeMillis()) );
		if(src_win == null)
			return;
		Rect src = new Rect(src_x, src_y, src_x + src_w , src_y + src_h);
		Rect dest = new Rect(dest_x, dest_y, dest_x + dest_w, dest_y + dest_h);
		Paint mpaint = new Paint();
		// Alpha 0 does not mean invisible here: SRC replaces the destination pixels, including
		// their transparency, with the source region unblended. Any other value blends over the
		// existing pixels at that opacity, e.g. 255 for a plain overlay or 128 for half strength.
		if(alpha == 0)
		{
			mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		else
		{
			mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			mpaint.setAlpha(alpha);
		}
		mCanvas.drawBitmap(src_win.mBmp, src, dest, mpaint);
		this.invalidate();
		isDirty = true;
		LogUtils.debug("end blitWindow", String.valueOf(System.currentTimeMillis()) );
		
	}
	
	/**
	 * Clamps alpha into 0..255 but checks neither the registry nor the sizes. src_win travels as
	 * an int, not as a window.
	 */
	public int blitWindow(int socketId, int obj, int dest_x, int dest_y, int dest_w, int dest_h, 
			int src_win, int src_x, int src_y, int src_w, int src_h, int alpha)
	{
		LogUtils.debug("begin blitWindow",String.valueOf(System.currentTimeMillis()) );
		if(alpha > 255)
			alpha = 255;
		if(alpha < 0)
			alpha = 0;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_BlitWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("dest_x", dest_x);
		bnd.putInt("dest_y", dest_y);
		bnd.putInt("dest_w", dest_w);
		bnd.putInt("dest_h", dest_h);
		bnd.putInt("src_win", src_win);
		bnd.putInt("src_x", src_x);
		bnd.putInt("src_y", src_y);
		bnd.putInt("src_w", src_w);
		bnd.putInt("src_h", src_h);
		bnd.putInt("alpha", alpha);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	
	/**
	 * Builds the frame on a transparent temporary bitmap the size of this window. The top-left
	 * srcbgw x srcbgh area of srcbg goes unscaled to (destx, desty), then the chosen part of srcfg
	 * goes unscaled over it at (dest2x, dest2y). The window is then cleared and the frame copied
	 * in, so anything drawn earlier disappears.
	 */
	public void progressBar(int destx, int desty, int dest2x, int dest2y, CustomWindow srcbg, 
			int srcbgw, int srcbgh, CustomWindow srcfg, int srcfgx, int srcfgy, 
			int srcfgw, int srcfgh)
	{
		if(srcbg == null || srcfg == null)
			return;
		Bitmap mTmpBmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas mTmpCvs = new Canvas(mTmpBmp);
		mTmpCvs.drawColor(0);
		mTmpCvs.drawBitmap(srcbg.mBmp,new Rect(0, 0, srcbgw, srcbgh), new Rect(destx, desty, destx + srcbgw, desty + srcbgh), null);
		mTmpCvs.drawBitmap(srcfg.mBmp, new Rect(srcfgx, srcfgy, srcfgx+srcfgw, srcfgy+srcfgh),
				new Rect(dest2x, dest2y, dest2x + srcfgw, dest2y + srcfgh), null);
		Paint mpaint = new Paint();
		// SRC_IN with a fully transparent paint zeroes every pixel, which a plain transparent fill
		// would not do under the default blending.
		mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		mpaint.setColor(0);
		mCanvas.drawRect(0, 0, this.mBmp.getWidth(), this.mBmp.getHeight(), mpaint);
		mCanvas.drawBitmap(mTmpBmp, 0, 0, null);
		this.invalidate();
		isDirty = true;
	}
	
	/**
	 * Forwards every argument without validation. srcbg and srcfg travel as ints, not as windows.
	 */
	public int progressBar(int socketId, int obj, int destx, int desty, int dest2x, int dest2y, int srcbg,
			int srcbgw, int srcbgh, int srcfg, int srcfgx, int srcfgy, int srcfgw, int srcfgh)
	{
		Message msg = new Message();
		msg.what = Constants.HIT_UI_ProgressBar;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putInt("destx", destx);
		bnd.putInt("desty", desty);
		bnd.putInt("dest2x", dest2x);
		bnd.putInt("dest2y", dest2y);
		bnd.putInt("srcbg", srcbg);
		bnd.putInt("srcbgw", srcbgw);
		bnd.putInt("srcbgh", srcbgh);
		bnd.putInt("srcfg", srcfg);
		bnd.putInt("srcfgx", srcfgx);
		bnd.putInt("srcfgy", srcfgy);
		bnd.putInt("srcfgw", srcfgw);
		bnd.putInt("srcfgh", srcfgh);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * Returns null for a non-positive len. BitmapFactory also returns null when the first len
	 * bytes are not a decodable image.
	 */
	public static Bitmap createImageFromBuf(byte[] colors, int len)
	{
		if(len <= 0)
		{
			return null;
		}
		return BitmapFactory.decodeByteArray(colors,0,len);
	}
	
	
	/**
	 * Unlike loadImage, this makes no existence check, so a missing or undecodable file comes back
	 * as null from BitmapFactory. inDither false asks the decoder not to dither.
	 */
	public static Bitmap createImageFromFile(String image_path)
	{
		BitmapFactory.Options mopt = new BitmapFactory.Options();
		mopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mopt.inDither = false;
		LogUtils.debug("loadImage", String.valueOf(System.currentTimeMillis()) );
		return BitmapFactory.decodeFile(image_path,mopt);
	}
	
	/**
	 * Decodes the image, draws it stretched into the rectangle through drawImageFromBitmap, and
	 * recycles the decoded bitmap only after its pixels are on mCanvas.
	 */
	public void drawImageFromBuf(byte[] colors, int len, int left, int top, int width, int height)
	{
		Bitmap mTmpBmp = BitmapFactory.decodeByteArray(colors, 0, len);
		drawImageFromBitmap(mTmpBmp, left, top, width, height);
		mTmpBmp.recycle();
		Rect dirty = new Rect(left,top,left+width,top+height);
		invalidate(dirty);
		isDirty = true;
	}
	
	/**
	 * Also rejects a negative left or top, which the other draw requests allow. It then trims the
	 * size to the window: in a 200x100 window, left 150 and width 100 are sent as width 50.
	 */
	public int drawImageFromBuf(int socketId, int obj, byte[] colors, int len, int left, int top, int width, int height)
	{
		if((AppStoreEntry.mWindows.getWindow(socketId, obj) == null) || len <= 0 || left < 0 || top < 0 || width <= 0 || height <= 0)
			return Constants.HIT_UI_INVALARG;
		// decode once only to validate the image data
		Bitmap mTmpBmp = BitmapFactory.decodeByteArray(colors, 0, len);
		if(mTmpBmp == null)
			return Constants.HIT_UI_INVALARG;
		mTmpBmp.recycle();
		if(left + width > this.width)
		{
			width = this.width - left;
		}
		if(top + height > this.height)
		{
			height = this.height - top;
		}
		
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawImageFromBuf;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putByteArray("colors", colors);
		bnd.putInt("len", len);
		bnd.putInt("left", left);
		bnd.putInt("top",top);
		bnd.putInt("width", width);
		bnd.putInt("height", height);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * A path that cannot be decoded returns quietly without marking the window dirty. Otherwise
	 * the image is stretched into the rectangle and recycled as soon as it is drawn, and only that
	 * rectangle is invalidated.
	 */
	public void drawImageFromFile(String image_path, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromFile operate",String.valueOf(System.currentTimeMillis()) );
		BitmapFactory.Options mopt = new BitmapFactory.Options();
		mopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap mTmpBmp = BitmapFactory.decodeFile(image_path, mopt);
		if(mTmpBmp == null)
			return;
		mCanvas.drawBitmap(mTmpBmp, new Rect(0, 0, mTmpBmp.getWidth(), mTmpBmp.getHeight()),
				new Rect(left, top, left + width, top + height), null);
		mTmpBmp.recycle();
		Rect dirty = new Rect(left,top,left+width,top+height);
		invalidate(dirty);		
		isDirty = true;
		LogUtils.debug("end drawImageFromFile",String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Checks existence before the registry and the size, and all three failures return INVALARG.
	 * The file is only decoded later by the drawing overload, which stays silent if decoding
	 * fails.
	 */
	public int drawImageFromFile(int socketId, int obj, String image_path, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromFile", String.valueOf(System.currentTimeMillis()) );
		File mfile = new File(image_path);
		if(!mfile.exists())
		{
			return Constants.HIT_UI_INVALARG;
		}
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null || width <= 0 || height <= 0)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawImageFromFile;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putString("image_path", image_path);
		bnd.putInt("left", left);
		bnd.putInt("top",top);
		bnd.putInt("width", width);
		bnd.putInt("height", height);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * The file is deleted even when drawImageFromFile could not decode it, because deletion
	 * follows the call unconditionally.
	 */
	public void drawImageFromBuf(String image_path, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromBuf operate", String.valueOf(System.currentTimeMillis()) );
		drawImageFromFile(image_path, left, top, width, height);
		// the buffer was handed over as a temporary file
		new File(image_path).delete();
		isDirty = true;
		LogUtils.debug("end drawImageFromBuf",String.valueOf(System.currentTimeMillis()) );
	}	
		
	/**
	 * From here on the request owns the temporary file. An invalid size deletes it immediately,
	 * and a valid request leaves deletion to the drawImageFromBuf(String, ...) overload after
	 * drawing. No registry check is made.
	 */
	public int drawImageFromBuf(int socketId, int obj, String image_path, int left, int top, int width, int height)
	{
		LogUtils.debug("begin drawImageFromBuf", String.valueOf(System.currentTimeMillis()) );
		if(width <= 0 || height <= 0)
		{
			new File(image_path).delete();
			return Constants.HIT_UI_INVALARG;
		}
		
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawImageFromBufFile;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putString("image_path", image_path);
		bnd.putInt("left", left);
		bnd.putInt("top",top);
		bnd.putInt("width", width);
		bnd.putInt("height", height);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Expects text_len to be no longer than text, since substring throws otherwise; the id
	 * overload clamps it before posting. (x, y) is the left end of the baseline unless align_mode
	 * moves it.
	 */
	public void drawText(String text, int text_len, int x, int y, Typeface font, int font_size, int color,
			int encode, int align_mode)
	{
		int text_w;
		LogUtils.debug("begin drawText operate", String.valueOf(System.currentTimeMillis()) );
		 int posX = x;
		 int posY = y;
		 String mStr = text.substring(0, text_len);
		 
		 int count = 0;
		 for(int idx = 0; idx < mStr.length(); idx++)
	        {
	            if(mStr.charAt(idx) == ' ')
	            {
	                count++;
	            }
	        }
		 // The extra one counts a gap past the last word: "a b c" has two spaces, giving count 3.
		 if(count != 0)
		 {
			 count += 1;
		 }
	        Rect mRect = new Rect();
	        Paint mPaint = new Paint();
	        mPaint.setTypeface(font);
	        mPaint.setTextSize(font_size);
	        mPaint.setColor(color);
	        mPaint.getTextBounds(mStr, 0, mStr.length(), mRect);
	        // text with spaces: bounds width plus half a CJK glyph per gap
	        if(count == 0)
	        {
	        	text_w = (int)mPaint.measureText(mStr);
	        }
	        else
	        {
	        	// With a 24-pixel glyph and count 3, 3 * 24 / 2 adds 36 pixels to the ink-bounds
	        	// width. Text without spaces uses the plain advance width instead. The result is
	        	// used only for horizontal alignment.
	        	text_w = mRect.width() + count * ((int)mPaint.measureText("\u6c49"))/2;
	        }
	        Paint.FontMetrics mMetrics = mPaint.getFontMetrics();
	        
				// FontMetrics.top is negative and bottom positive, both relative to the baseline.
				// With top -20, a TOP mode moves the baseline from y 50 to 70 so the tallest
				// glyphs start at y 50. With bottom 5, a BOTTOM mode moves it to 45 so the lowest
				// descent ends at y 50. Unknown modes leave (x, y) as given.
				switch(align_mode)
				{
				case Constants.HIT_UI_AlignMode_CENTER:
					posX -= text_w/2;
					break;
				case Constants.HIT_UI_AlignMode_RIGHT:
					posX -= text_w;
					break;
				case Constants.HIT_UI_AlignMode_TOP:
					posY = (int)(posY - mMetrics.top);
					break;
				case Constants.HIT_UI_AlignMode_TOPCENTER:
					posX = x - text_w/2;
					posY = (int)(posY - mMetrics.top);
					break;
				case Constants.HIT_UI_AlignMode_TOPRIGHT:
					posX = x - text_w;
					posY = (int)(posY - mMetrics.top);
					break;
				case Constants.HIT_UI_AlignMode_BOTTOM:
					posY = (int)(posY - mMetrics.bottom);
					break;
				case Constants.HIT_UI_AlignMode_BOTTOMCENTER:
					posX = x - text_w/2;
					posY = (int)(posY - mMetrics.bottom);
					break;
				case Constants.HIT_UI_AlignMode_BOTTOMRIGHT:
					posX -= text_w;
					posY = (int)(posY - mMetrics.bottom);
					break;
				default:
					break;
				}
				mCanvas.drawText(mStr, 0, mStr.length(), posX, posY, mPaint);
				invalidate();
				isDirty = true;
				LogUtils.debug("end drawText", String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Strips newline, tab, carriage return, form feed and backspace characters first, so text_len
	 * is clamped against the cleaned string, and a negative value or any length past its end means
	 * all of it. A null text, a non-positive font_size, or x or y beyond the window size return
	 * INVALARG. The Typeface travels wrapped in a MyTypeface under Constants.HIT_SerializeName.
	 */
	public int drawText(int socketId, int obj, String text, int text_len, int x, int y, Typeface font, int font_size, int color,
			int encode, int align_mode)
	{
		LogUtils.debug("begin drawText", String.valueOf(System.currentTimeMillis()) );
		if(text == null || font_size <= 0)
			return Constants.HIT_UI_INVALARG;
		String s = text.replaceAll("\n", "");
		s = s.replaceAll("\t", "");
		s = s.replaceAll("\r", "");
        s = s.replaceAll("\f", "");
        s = s.replaceAll("\b", "");
		if(text_len > s.length() || text_len <= -1)
			text_len = s.length();
		if(x > this.width || y > this.height)
			return Constants.HIT_UI_INVALARG;
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DrawText;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		bnd.putString("text",s);
		bnd.putInt("text_len",text_len);
		bnd.putInt("x", x);
		bnd.putInt("y", y);
		MyTypeface mfont = new MyTypeface();
		mfont.setTypeFace(font);
		bnd.putSerializable(Constants.HIT_SerializeName,mfont);
		bnd.putInt("font_size",font_size);
		bnd.putInt("color", color);
		bnd.putInt("encode", encode);
		bnd.putInt("align_mode", align_mode);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * INVISIBLE keeps the view in the layout with its space reserved. Only drawing stops, and the
	 * bitmap keeps its contents for showWindow.
	 */
	public void hideWindow()
	{
		LogUtils.debug("start hideWindow operate", String.valueOf(System.currentTimeMillis()) );
		setVisibility(INVISIBLE);
		LogUtils.debug("end hideWindow", String.valueOf(System.currentTimeMillis()) );
	}
	
	public int hideWindow(int socketId, int obj)
	{
		LogUtils.debug("begin hideWindow",	 String.valueOf(System.currentTimeMillis()));
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_HideWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * refreshWindow attaches an on-screen window that is not yet in AppStoreEntry.mLayout, so
	 * showing a window that was never added puts it on screen at its stored position.
	 */
	public void showWindow()
	{
		LogUtils.debug("begin showWindow operate", String.valueOf(System.currentTimeMillis()) );
		setVisibility(VISIBLE);
		refreshWindow();
		LogUtils.debug("end showWindow", String.valueOf(System.currentTimeMillis()) );
	}
	
	public int showWindow(int socketId, int obj)
	{
		LogUtils.debug("start showWindow", String.valueOf(System.currentTimeMillis()) );
		if(AppStoreEntry.mWindows.getWindow(socketId, obj) == null)
		{
			return Constants.HIT_UI_INVALARG;
		}
		Message msg = new Message();
		msg.what = Constants.HIT_UI_ShowWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * Compares mLayout with the view's parent. An on-screen window not yet in mLayout is appended,
	 * i.e. on top, with the stored geometry. Offscreen windows are only invalidated.
	 */
	public void refreshWindow()
	{
		LogUtils.debug("begin refreshWindow operate", String.valueOf(System.currentTimeMillis()) );
		if(type == Constants.TYPE_WINDOW && (!AppStoreEntry.mLayout.equals(this.getParent())))
		{
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width,height,posx,posy);
			AppStoreEntry.mLayout.addView(this, params);
		}
		
		invalidate();
		LogUtils.debug("end refreshWindow", String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Posts without any check, so refreshing an unknown pair still reports HIT_UI_OK.
	 */
	public int refreshWindow(int socketId, int obj)
	{
		LogUtils.debug("begin refreshWindow", String.valueOf(System.currentTimeMillis()) );
		Message msg = new Message();
		msg.what = Constants.HIT_UI_RefreshWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
		
	}
	
	/**
	 * Wipes every pixel to transparent with the same SRC_IN approach as fillRect with colour 0. It
	 * then resets isDirty, so repeated clears cost nothing until the next drawing call.
	 */
	public void clearWindow()
	{
		LogUtils.debug("begin clearWindow operate", String.valueOf(System.currentTimeMillis()) );
		if(isDirty)
		{
			Paint mpaint = new Paint();
			mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			mpaint.setColor(0);
			mCanvas.drawRect(0, 0, mBmp.getWidth(), mBmp.getHeight(), mpaint);
			isDirty = false;
		}
		LogUtils.debug("end clearWindow", String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Checks only that this window still has a bitmap, not that the pair is registered.
	 */
	public int clearWindow(int socketId, int obj)
	{
		
		LogUtils.debug("begin clearWindow", String.valueOf(System.currentTimeMillis()) );
		if(mBmp == null)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_ClearWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}
	
	/**
	 * The view is detached from its bitmap before recycling so that it never draws a recycled
	 * bitmap. Nulling mBmp makes later id requests on this object fail their mBmp check.
	 */
	public void destroyWindow()
	{
		LogUtils.debug("begin destroyWindow operate", String.valueOf(System.currentTimeMillis()) );
		AppStoreEntry.mLayout.removeView(this);
		this.setImageBitmap(null);
		this.mBmp.recycle();
		this.mBmp = null;
		LogUtils.debug("end destroyWindow", String.valueOf(System.currentTimeMillis()) );
	}

	/**
	 * A second destroy request gets INVALARG only once the destroying overload has run and nulled
	 * mBmp.
	 */
	public int destroyWindow(int socketId, int obj)
	{
		
		LogUtils.debug("begin destroyWindow", String.valueOf(System.currentTimeMillis()) );
		if(mBmp == null)
			return Constants.HIT_UI_INVALARG;
		Message msg = new Message();
		msg.what = Constants.HIT_UI_DestroyWindow;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		bnd.putInt("obj", obj);
		msg.setData(bnd);
		AppStoreEntry.mHandler.sendMessage(msg);
		return Constants.HIT_UI_OK;
	}

}
