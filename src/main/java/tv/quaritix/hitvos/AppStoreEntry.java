/*
 * Full-screen activity that hosts the store's drawing surface and connects three native libraries
 * to Android. onCreate sets up a layout and publishes the activity, context, handler and window
 * registry in static fields. It then starts the native side with initObjectReference and serve.
 * Drawing requests arrive as Messages whose Bundle names a window by socketId and obj; the
 * main-thread handler finds that window in HITWindowManager and calls the matching CustomWindow
 * method. Other methods launch, install or uninstall packages, and quitAppStoreApplication
 * restores the mouse, waits and then kills the process.
 */
package tv.quaritix.hitvos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

/**
 * 应用商店主类
 */
public class AppStoreEntry extends Activity {
	private static final String TAG = "AppStore";
	private static final String APK_DATA_PATH = "/data/data/tv.quaritix.hitvos/";
	private static final String PKG_NAME = "tv.quaritix.hitvos";

	// onCreate
	public static AppStoreEntry mActivity;
	/**
	 * These static fields are assigned only in onCreate. exit and quitAppStoreApplication read
	 * mHandler and mActivity, so neither may be called before the activity has been created.
	 */
	public static AbsoluteLayout mLayout;
	public static Context mContext;
	public static Handler mHandler;
	public static HITWindowManager mWindows;

	/**
	 * Decoded once in onCreate and drawn by onStart as the background of the exit notice when
	 * isquit is set.
	 */
	public Bitmap quitBackground;
	public boolean myswitch = true;
	/**
	 * evd_tag decides whether onPause reports pauses to native code, and isquit makes onStart draw
	 * the exit notice. quitAppStoreApplication flips both flags, and onCreate resets them.
	 */
	public boolean evd_tag = true;
	public boolean isquit = false;
	public FrameLayout mFrame;

	/**
	 * These are implemented in the libraries loaded below. onCreate calls initObjectReference and
	 * then serve, and onResume and onPause post the lifecycle events.
	 */
	native private void serve();
	native private void initObjectReference();
	native private void postOnResumeEvent();
	native private void postOnPauseEvent();

	/**
	 * 加载jni类
	 */
	static {
		// The libraries are loaded in this order when the class is first initialised. If one is
		// missing, initialisation throws UnsatisfiedLinkError and the activity cannot start.
		System.loadLibrary("osal");
		System.loadLibrary("evd");
		System.loadLibrary("hitvos_gui");
	}

	/**
	 * 创建窗口
	 * 
	 * @param socketId: 应用程序的socket
	 * @param windowId: 窗口的id
	 * @param xs
	 * @param ys
	 * @param w
	 * @param h
	 * @return
	 */
	CustomWindow newCustomWindow(int socketId, int windowId, int xs, int ys,
			int w, int h) {
		// These package-private factories only forward their arguments to the matching
		// CustomWindow constructor. None of them registers the result in mWindows.
		return new CustomWindow(socketId, windowId, xs, ys, w, h);
	}

	CustomWindow newCustomWindow(int socketId, int windowId, int w, int h) {
		return new CustomWindow(socketId, windowId, w, h);
	}

	CustomWindow newCustomWindow() {
		return new CustomWindow(1, 1);
	}

	/**
	 * 退出应用
	 */
	public void quitAppStoreApplication() {
		LogUtils.info(TAG, "Enter quitAppStoreApplication");
		// Clearing evd_tag stops onPause from posting a pause event to native code. Setting isquit
		// makes onStart draw the exit notice if the activity starts again before the process ends.
		evd_tag = false;
		isquit = true;

		showMouse();

		try {
			// This blocks the calling thread for 4000 ms; on the main thread, no messages (drawing
			// requests included) are handled during the wait. An interrupt only cuts the wait
			// short.
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mActivity.finish();
		// Killing the process also ends the native service started in onCreate, so nothing after
		// this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 退出
	 * 
	 * @param socketId
	 */
	public static void exit(int socketId) {
		// This method is static and builds an EXIT message that carries only socketId. The
		// client's windows are therefore removed later on the handler's thread, not here, and
		// mHandler must already have been set by onCreate.
		Message msg = new Message();
		msg.what = Constants.HIT_UI_EXIT;
		Bundle bnd = new Bundle();
		bnd.putInt("socketId", socketId);
		msg.setData(bnd);
		mHandler.sendMessage(msg);
	}

	/**
	 * 从native code传入的应用包名 启动之
	 * 
	 * @param archivePath
	 */
	public void runAndroidAppFromNativeCode(String archivePath) {
		// The argument is treated as an archive path when a file exists there and as a package
		// name otherwise. For example, an existing /sdcard/a.apk goes to startAppByApkFile, while
		// com.example.app goes to startInstalledAppByName.
		LogUtils.info(TAG, "runAndroidAppFromNativeCode" + archivePath);
		File apkfile = new File(archivePath);
		LogUtils.info(TAG, "After create the file-------------");
		if (apkfile.exists()) {
			LogUtils.info(TAG, "apk file exist");
			startAppByApkFile(archivePath);
		} else {
			LogUtils.info(TAG, "start by component name");
			startInstalledAppByName(archivePath);
		}
		LogUtils.info(TAG, "return from runAndroidAppFromNativeCode");
	}

	/**
	 * 启动一个安装包（所要启动的Activity的FQDN）
	 * 
	 * @param archivePath
	 */
	private void startAppByApkFile(String archivePath) {
		PackageManager pm = getPackageManager();
		// The package name is read from the archive itself. If the archive cannot be parsed, info
		// is null and nothing happens.
		PackageInfo info = pm.getPackageArchiveInfo(archivePath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			String appName = pm.getApplicationLabel(appInfo).toString();
			String packageName = appInfo.packageName;
			String version = info.versionName;
			LogUtils.debug(TAG, "\nAppName: " + appName + "\npackageName: "
					+ packageName + "\nversion: " + version + "\nDir: "
					+ appInfo.sourceDir);
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity. So an archive whose package is already installed is launched, and
			// any other archive is handed to the installer.
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				LogUtils.debug(TAG, "launch intent is not null,start it");
				startActivity(intent);
			} else {
				LogUtils.debug(TAG, "cannot find the launch intent, install the file");
				installApkFile(archivePath);
			}
		}
	}

	public void installApkFile(String filePath) {
		// The extension is the text after the last dot, lowercased, so /mnt/x/App.APK gives apk. A
		// path with no dot yields the whole path, and any non-apk path is ignored without
		// feedback.
		String fileType = filePath.substring(filePath.lastIndexOf(".") + 1,
				filePath.length()).toLowerCase();
		if (fileType.equals("apk")) {
			LogUtils.debug(TAG, "install the apk file " + filePath);
			File f = new File(filePath);
			Intent intent = new Intent();
			// NEW_TASK lets the installer start as its own task. ACTION_VIEW with the
			// package-archive MIME type hands the file to the system installer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(f), type);
			startActivity(intent);
		}
	}

	/**
	 * 启动一个已安装包（所要启动的Activity的FQDN）
	 * 
	 * @param appName
	 */
	private void startInstalledAppByName(String appName) {
		PackageManager pm = getPackageManager();
		// Every installed package is scanned for an exact package-name match. Installed package
		// names are unique, so at most one launch happens, and an unknown name does nothing.
		List<PackageInfo> installedList = pm
				.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		int installedListSize = installedList.size();
		for (int i = 0; i < installedListSize; i++) {
			PackageInfo tmp = installedList.get(i);
			ApplicationInfo appInfo = tmp.applicationInfo;
			String packageName = appInfo.packageName;
			if (packageName.equals(appName)) {
				LogUtils.debug(TAG, "start package" + appName);
				// 向其传递数据也可以在这里进行
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null)
					startActivity(intent);
			}
		}
	}

	/**
	 * 卸载应用
	 * 
	 * @param archiveFilePath
	 */
	public void uninstallPkgByName(String archiveFilePath) {
		// This uses the same extension test as installApkFile; only paths ending in apk go on.
		String fileType = archiveFilePath.substring(
				archiveFilePath.lastIndexOf(".") + 1,
				archiveFilePath.length()).toLowerCase();
		if (!fileType.equals("apk")) {
			LogUtils.info(TAG, archiveFilePath + " is not ends with apk");
			return;
		}

		LogUtils.info(TAG, "uninstallPkgByName : " + archiveFilePath);
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_ACTIVITIES);

		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			LogUtils.info(TAG, "packageName " + appInfo.packageName);
			// The package name comes from the archive, and ACTION_DELETE on a package: URI opens
			// the system uninstall prompt for the installed copy.
			Uri packageURI = Uri.parse("package:" + appInfo.packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
			// startActivity returns without waiting for the uninstall, so the archive is deleted
			// whether or not the user confirms.
			File file = new File(archiveFilePath);
			// 启动卸载后删除安装包文件
			if (file.exists()) {
				LogUtils.info(TAG, "now delete file " + archiveFilePath);
				boolean ret = file.delete();
				LogUtils.info(TAG, "Remove the file return " + ret);
			}
		} else {
			LogUtils.info(TAG, "archiveFilePath: " + archiveFilePath
					+ "canot be resolved");
		}
	}

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the no-title and full-screen
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		System.out.println("oncreate start1");

		hideMouse();
		// mLayout gets a transparent background (color 0) and is placed inside FrameLayout01 of
		// the main layout.
		mLayout = new AbsoluteLayout(this);
		mLayout.setBackgroundColor(0);
		// The static references let code without an instance, such as exit, reach the activity,
		// the context and the handler.
		mActivity = this;
		mContext = getApplicationContext();
		mHandler = new Handler();
		setContentView(R.layout.main);

		mFrame = findViewById(R.id.FrameLayout01);
		mFrame.addView(mLayout);

		evd_tag = true;
		isquit = false;

		quitBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.stv_info_bk);

		// 初始化窗口列表
		mWindows = new HITWindowManager();

		// 这一帧消息机制用来响应java线程所发出的动作
		mHandler = new Handler() {
			// This Handler is created on the main thread, so handleMessage runs there. It replaces
			// the Handler assigned earlier in onCreate and is the one that exit posts to.
			@Override
			public void handleMessage(Message msg) {
				LogUtils.debug(TAG, "handleMessage:" + msg.what);
				// Each case reads its own Bundle keys. A key that was never put yields 0 from
				// getInt and null from getString.
				Bundle mbd = msg.getData();
				CustomWindow mwin = null;
				// EXIT messages carry only socketId, so no window lookup is done for them. Other
				// messages are dropped when no (socket, obj) entry matches.
				if (msg.what != Constants.HIT_UI_EXIT) {
					mwin = mWindows.getWindow(mbd.getInt("socketId"),
							mbd.getInt("obj"));
					if (mwin == null)
						return;
				}

				switch (msg.what) {
				case Constants.HIT_UI_BlitWindow:
					// The source window is looked up under the same socketId with key src_win, so
					// a blit only copies between windows of one client.
					mwin.blitWindow(
							mbd.getInt("dest_x"),
							mbd.getInt("dest_y"),
							mbd.getInt("dest_w"),
							mbd.getInt("dest_h"),
							mWindows.getWindow(mbd.getInt("socketId"),
									mbd.getInt("src_win")), mbd
									.getInt("src_x"),
							mbd.getInt("src_y"), mbd.getInt("src_w"),
							mbd.getInt("src_h"), mbd.getInt("alpha"));
					break;

				case Constants.HIT_UI_ClearWindow:
					mwin.clearWindow();
					break;

				case Constants.HIT_UI_DestroyWindow:
					mwin.destroyWindow();
					// The window is told to destroy itself first, then its registry entry is
					// removed. Later messages for that pair are then dropped by the lookup above.
					mWindows.destroyWindow(mbd.getInt("socketId"),
							mbd.getInt("obj"));
					break;

				case Constants.HIT_UI_RefreshWindow:
					mwin.refreshWindow();
					break;

				case Constants.HIT_UI_DrawImageFromBuf:
					mwin.drawImageFromBuf(mbd.getByteArray("colors"), mbd.getInt("len"),
							mbd.getInt("left"), mbd.getInt("top"),
							mbd.getInt("width"), mbd.getInt("height"));
					break;

				case Constants.HIT_UI_DrawImageFromFile:
					mwin.drawImageFromFile(mbd.getString("image_path"),
							mbd.getInt("left"), mbd.getInt("top"),
							mbd.getInt("width"), mbd.getInt("height"));
					break;

				case Constants.HIT_UI_DrawText:
					// Typefaces travel wrapped in MyTypeface under HIT_SerializeName; if the
					// sender set none, getTypeFace returns null.
					MyTypeface mtype = (MyTypeface) mbd
							.getSerializable(Constants.HIT_SerializeName);
					mwin.drawText(mbd.getString("text"), mbd.getInt("text_len"),
							mbd.getInt("x"), mbd.getInt("y"),
							mtype.getTypeFace(), mbd.getInt("font_size"),
							mbd.getInt("color"), mbd.getInt("encode"),
							mbd.getInt("align_mode"));
					break;

				case Constants.HIT_UI_ShowWindow:
					mwin.showWindow();
					break;

				case Constants.HIT_UI_HideWindow:
					mwin.hideWindow();
					break;

				case Constants.HIT_UI_FillRect:
					mwin.fillRect(mbd.getInt("x"), mbd.getInt("y"),
							mbd.getInt("w"), mbd.getInt("h"),
							mbd.getInt("color"));
					break;

				case Constants.HIT_UI_DrawRect:
					mwin.drawRect(mbd.getInt("x"), mbd.getInt("y"),
							mbd.getInt("w"), mbd.getInt("h"),
							mbd.getInt("color"));
					break;

				case Constants.HIT_UI_DrawLine:
					mwin.drawLine(mbd.getInt("startx"), mbd.getInt("starty"),
							mbd.getInt("endx"), mbd.getInt("endy"),
							mbd.getInt("color"));
					break;

				case Constants.HIT_UI_MoveWindow:
					mwin.moveWindow(mbd.getInt("distx"), mbd.getInt("disty"));
					break;

				case Constants.HIT_UI_ResizeWindow:
					mwin.resizeWindow(mbd.getInt("w"), mbd.getInt("h"));
					break;

				case Constants.HIT_UI_RaiseWindow:
					mwin.raiseWindowToTop();
					break;

				case Constants.HIT_UI_EXIT:
					// This removes every registry entry for the socket, not just one window.
					mWindows.removeClientWindow(mbd.getInt("socketId"));
					break;
					
				case Constants.HIT_UI_DrawImageFromBitmap:
					// Bitmaps travel wrapped in MyTypeface under HIT_BitmapName.
					MyTypeface mbmptype = (MyTypeface) mbd
							.getSerializable(Constants.HIT_BitmapName);
					mwin.drawImageFromBitmap(mbmptype.getBitmap(), mbd.getInt("left"),
							mbd.getInt("top"), mbd.getInt("width"),
							mbd.getInt("height"));
					break;
					
				case Constants.HIT_UI_DrawImageFromBufFile:

					// Although it shares the name, this overload takes an image path string rather
					// than a byte array.
					mwin.drawImageFromBuf(mbd.getString("image_path"),
					 mbd.getInt("left"), mbd.getInt("top"),
					 mbd.getInt("width"), mbd.getInt("height"));
					break;
					
				case Constants.HIT_UI_ProgressBar:
					// The background and foreground source windows are both looked up under the
					// sender's socketId, via srcbg and srcfg.
					mwin.progressBar(mbd.getInt("destx"),mbd.getInt("desty"),
							mbd.getInt("dest2x"), mbd.getInt("dest2y"),
							mWindows.getWindow(mbd.getInt("socketId"),
									mbd.getInt("srcbg")),mbd.getInt("srcbgw"),mbd.getInt("srcbgh"),
							mWindows.getWindow(mbd.getInt("socketId"),
									mbd.getInt("srcfg")),mbd.getInt("srcfgx"),mbd.getInt("srcfgy"),
							 mbd.getInt("srcfgw"), mbd.getInt("srcfgh"));
					break;

				// Codes without a case, such as HIT_UI_DrawImageById, are dropped after the window
				// lookup.
				default:
					break;
				}

				// 避免内存泄露
				mbd.clear();
			}
		};
		// 初始化native端对象引用
		initObjectReference();
		// 启动native事件服务
		serve();

		// StartPortalThread runs on its own thread and is started only after serve has been
		// called.
		new StartPortalThread().start();

		// write the version code to the version file
		// run() is called directly, so the version file is written on this thread before onCreate
		// returns.
		new CacheVersionThread(getAppStoreVersionCode()).run();
	}
	
	/**
	 * Returns this package's versionCode, or 0 if the package lookup fails. onCreate writes the
	 * result to the version file.
	 */
	private int getAppStoreVersionCode() {
		PackageManager pm = this.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(PKG_NAME, PackageManager.GET_ACTIVITIES);
			if(packageInfo != null) {
				versionCode = packageInfo.versionCode;
				String versionName = packageInfo.versionName;
				LogUtils.info(TAG, "versionCode"+versionCode + "versionName"+versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 监听按键代码,Back按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result_flag = false;
		switch (keyCode) {
		// Back is consumed by returning true, so it never reaches the Activity default handling
		// and cannot close the store. Every other key goes to the superclass.
		case KeyEvent.KEYCODE_BACK:
			result_flag = true;
			LogUtils.info(TAG, "BACK");
			break;

		default:
			result_flag = super.onKeyDown(keyCode, event);
			break;
		}

		return result_flag;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "AppStore onStart-----------------------------------------");
		hideMouse();

		// isquit is set only by quitAppStoreApplication, so this notice appears only while a quit
		// is pending. The window sits at (426,227) with size 434x238, and its ids 1111/1111 are
		// not registered in mWindows, so handler messages cannot reach it.
		if (isquit) {
			// 创建窗口
			CustomWindow mtmpwin = new CustomWindow(1111, 1111, 426, 227, 434, 238);

			// 刷新背景
			mtmpwin.refreshWindow();

			// 画背景
			mtmpwin.drawImageFromBitmap(quitBackground, 0, 0, 434, 238);

			// The text is anchored at (217,119), the centre of the 434x238 window, and centred
			// horizontally on it.
			String text = getText(R.string.exit_text).toString();

			// 画文字
			mtmpwin.drawText(text, text.length(), 217, 119,
					Typeface.DEFAULT, 30,
					android.graphics.Color.WHITE, 0, Constants.HIT_UI_AlignMode_CENTER);

		}

		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "AppStore onStop---------------------------------------------");

		// Mouse input is enabled again whenever the store stops or is destroyed. onStart and
		// onCreate disable it again.
		showMouse();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		showMouse();

		LogUtils.info(TAG, "start onDestroy!");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		LogUtils.info(TAG, "Activity onResume-------------------------------------");

		// The native resume event is posted before the superclass call, as onPause also does.
		postOnResumeEvent();
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtils.info(TAG, "Activity onPause----------------------------------------------");

		// Once quitAppStoreApplication has cleared evd_tag, pauses are no longer reported to
		// native code.
		if (evd_tag)
			postOnPauseEvent();
		super.onPause();
	}

	private void showMouse() {
		// showMouse writes 1 and hideMouse writes 0 to the system setting inputdev.enable.mouse.
		Settings.System.putInt(getContentResolver(), "inputdev.enable.mouse",
				1);
	}

	private void hideMouse() {
		Settings.System.putInt(getContentResolver(), "inputdev.enable.mouse",
				0);
	}
}
