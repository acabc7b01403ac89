package com.draratec.TGCviewer.accedoDev.utils;

import android.os.Environment;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The removable storage that lecture downloads may go to.
 */
public class SDCardTools {

    /**
     * Creates the "Lectures" folder in the app's folder on the last external volume (the removable
     * card when there is one) and makes it the application's SD card directory.
     */
    public static boolean createSDCardDir() {
        DraraTecApplication app = DraraTecApplication.getInstance();
        File volume = null;
        for (File dir : app.getExternalFilesDirs(null)) {
            if (dir != null)
                volume = dir;
        }
        if (volume == null)
            return false;

        File lectures = new File(volume, "Lectures");
        if (!lectures.exists() && !lectures.mkdirs())
            return false;

        app.setSDCardDirectory(lectures.getAbsolutePath());
        return true;
    }

    /** the app's folders on the removable volumes (a volume that is not mounted has none) **/
    public static List<File> getExternalMounts() {
        List<File> mounts = new ArrayList<File>();
        for (File dir : DraraTecApplication.getInstance().getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir))
                mounts.add(dir);
        }
        return mounts;
    }
}
