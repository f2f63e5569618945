package audiorec.android.utils;

import android.content.Context;

import java.io.File;

import audiorec.android.StaticConfig;

public class fileDir {
    /**
     * Makes the app's folder on external storage when it is missing.
     */
    public static boolean tryCreateExtDir(Context context) {
        File dir = new File(StaticConfig.DIR);
        return dir.isDirectory() || dir.mkdirs();
    }
}
