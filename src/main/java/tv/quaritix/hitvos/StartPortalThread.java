/*
 * Runs on its own thread to make sure the /tmp directory exists and then write a short fixed text
 * into a boot marker file inside it. If the directory is missing and cannot be created, it logs an
 * error and returns without writing.
 */
package tv.quaritix.hitvos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartPortalThread extends Thread {
    private static final String TAG = "StartHiTVOSThread";

    private static final String TMP_DIR = "/tmp";
    private static final String BOOT_FILE = TMP_DIR + "/" + "runhitvosboot";

    @Override
    public void run() {
        LogUtils.info(TAG, "Start the lower thread");
        launch_hitvos();
    }

    private void launch_hitvos(){
        File boot_hitvos_file;

        File tmp_hitvos_dir = new File(TMP_DIR);
        if(!tmp_hitvos_dir.exists()) {
            LogUtils.info(TAG,"/tmp dir doesn't exist then create it");
            // mkdir creates only the last path element, so a false return here ends the launch
            // early.
            boolean ret = tmp_hitvos_dir.mkdir();
            if(!ret){
                LogUtils.error(TAG,"mkdir /tmp directory error." +
                        "Cannot start hitvos!");
                return ;
            }
        }else{
            LogUtils.info(TAG,"/tmp dir exist");
        }

        boot_hitvos_file = new File(BOOT_FILE);
        FileOutputStream boot_hitvos_fos = null;
        try {
            // FileOutputStream truncates an existing file, so each run leaves the file holding
            // only the bytes written below.
            boot_hitvos_fos = new FileOutputStream(boot_hitvos_file);
            boot_hitvos_fos.write("test".getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream stays null when opening failed, so only an opened stream is flushed and
            // closed.
            if (boot_hitvos_fos != null) {
                try {
                    LogUtils.info(TAG, "finish writing then close it");
                    boot_hitvos_fos.flush();
                    boot_hitvos_fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.info(TAG,"finishing write the file");
    }
}
