package com.draratec.TGCviewer.accedoDev.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.constants.DraraTecURL;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

/**
 * Small helpers of the app: messages to the user, device checks and the addresses and paths of
 * lecture downloads.
 */
public class Tools {

    /** the file the older install left in the files folder; migration is needed while it exists **/
    public static final String APP_INIT_FILE = "init.dat";

    public static void showCustomToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** a message the user closes with OK **/
    public static void showCustomDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Amazon devices get the Kindle variants of the server's answers and of the legal pages **/
    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether PlayerActivity plays through Android's MediaPlayer on a TextureView. It does not:
     * the full-screen player always uses the player view in a ViewGroup.
     */
    public static boolean useMediaPlayer() {
        return false;
    }

    /** writing to shared storage is granted, or (from Android 10) needs no permission **/
    public static boolean hasSdCardPermissions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** the path of the marker file of an older install, see APP_INIT_FILE **/
    public static String getAppInitPath(Context context) {
        return new File(context.getFilesDir(), APP_INIT_FILE).getAbsolutePath();
    }

    /** tells the user, when asked to, that the music volume is off **/
    public static void checkVolumeSettings(Context context, boolean showMessage) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (showMessage && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            showCustomToast(context, context.getString(R.string.volume_muted_text));
        }
    }

    /** "key=value" pairs joined by "&", values as they are **/
    public static String generateQueryString(HashMap<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (query.length() > 0)
                query.append('&');
            query.append(param.getKey()).append('=').append(param.getValue());
        }
        return query.toString();
    }

    /** where the lecture's media is downloaded from **/
    public static String getMediaUrl(Lecture lecture) {
        return DraraTecURL.mediaUrl.replace("{mediaId}", lecture.getMediaID());
    }

    /**
     * The path, under the internal downloads folder, of the lecture's file: "Lectures/" and the
     * lecture's name encrypted with the key, in hex (DownloadManagerService reads it back).
     */
    public static String getLectureLocalDownloadPath(Lecture lecture, String key) {
        try {
            return "Lectures/" + StringUtil.toHexString(AESHelper.encrypt(key, FileUtils.getLectureName(lecture)));
        } catch (Exception e) {
            throw new IllegalStateException("lecture file name not encrypted", e);
        }
    }
}
