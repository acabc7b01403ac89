package com.draratec.TGCviewer.accedoDev.utils;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;

import java.io.File;

/**
 * Free space, in KB, where lecture downloads go.
 */
public class StorageUtils {

    /** free space on the SD card directory, or null when there is none **/
    public static Long getAvailableSDMemorySize() {
        String sdCardDirectory = DraraTecApplication.getInstance().getSDCardDirectory();
        if (sdCardDirectory == null)
            return null;
        return new File(sdCardDirectory).getUsableSpace() / 1024;
    }

    /** free space in the app's internal storage **/
    public static Long getAvailableInternalMemorySize() {
        return DraraTecApplication.getInstance().getFilesDir().getUsableSpace() / 1024;
    }
}
