package draratec.com.framework.utils;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;

/**
 * Names and places of downloaded files. A lecture's or guidebook's name is also its download id.
 */
public class FileUtils {

    public static String getLectureName(Lecture lecture) {
        return getLectureName(String.valueOf(lecture.getCourseId()), String.valueOf(lecture.getLectureId()), lecture.getMediaType());
    }

    public static String getLectureName(String courseId, String lectureId, String mediaType) {
        return courseId + "_" + lectureId + "_" + mediaType;
    }

    public static String getGuidebookName(Course course) {
        return getGuidebookName(String.valueOf(course.getCourseID()), course.getMediaType());
    }

    public static String getGuidebookName(String courseId, String mediaType) {
        return "GuideBook_" + courseId + "_" + mediaType;
    }

    /** relative to the app's Downloads folder **/
    public static String getGuideBookDownloadPath(Course course) {
        return "GuideBook/" + getGuidebookName(course) + ".pdf";
    }

    public static String getLocalAbsolutePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** deletes everything inside the folder, keeping the folder **/
    public static void clearFolderFiles(String path) {
        File[] files = new File(path).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearFolderFiles(file.getPath());
            file.delete();
        }
    }

    /** the address the player opens for a finished download: its file, or null when the file is missing **/
    public static URL createOfflinePlayerFile(Context context, Download download, int duration) {
        if (download.getFileUri() == null)
            return null;
        File file = new File(download.getFileUri());
        if (!file.isFile())
            return null;
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
