/*
 * Application subclass that, before the normal startup runs, asks the Dalvik runtime to aim for
 * 75% heap utilization.
 */
package tv.quaritix.hitvos;

import android.app.Application;

import dalvik.system.VMRuntime;

/**
 * AppStore服务常驻类
 */
public class AppStoreApplication extends Application {
	private static final boolean LOGV = false;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	@Override
	public void onCreate() {
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);

		super.onCreate();
	}
}
