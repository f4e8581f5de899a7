/*
 * error writes to Android's error log under the given tag; info and debug discard their arguments.
 */
package tv.quaritix.hitvos;

import android.util.Log;

public class LogUtils {

	private final static boolean LOG_MESSAGE = false; 
	
	public static void info(String clz, String msg) {
	}
	
	public static void debug(String clz, String msg) {
	}
	
	public static void error(String clz, String err) {
		Log.e(clz, err);
	}
	
	
}
