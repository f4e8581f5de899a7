/*
 * Writes an integer version code as decimal text to a fixed file, replacing any earlier content.
 * It can run as a thread or, as onCreate does, by calling run directly. Failures to open or write
 * are printed and swallowed, and the stream is flushed and closed in finally.
 */
package tv.quaritix.hitvos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheVersionThread extends Thread {
	private static final String TAG = "CacheVersionThread";
	private static final String VERSION_FILE = "/tmp/hitv_appstore_version";

	private int version_code;

	public CacheVersionThread(int version_code) {
		this.version_code = version_code;
	}

	@Override
	public void run(){
		File version_file = new File(VERSION_FILE);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(version_file);
			String versionStr = String.valueOf(version_code);
			LogUtils.info(TAG, versionStr);
			// The bytes use the platform default charset with no newline, so version 12 writes
			// exactly the two characters 1 and 2.
			fos.write(versionStr.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(fos != null) {
				try {
					LogUtils.info(TAG, "finish writing then close it");
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}
	}
}
