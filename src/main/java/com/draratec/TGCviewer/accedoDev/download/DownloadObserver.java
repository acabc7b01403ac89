package com.draratec.TGCviewer.accedoDev.download;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Query;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import draratec.com.framework.models.database.Download;

/**
 * Keeps the progress of lecture downloads current while its activity listens for download events.
 * The download manager writes the bytes it has fetched into its rows without telling anyone, so
 * every second the files of the running lecture downloads go to
 * DownloadManagerService.updateDownloadProgress, which updates their records and tells the screens.
 */
public class DownloadObserver {

    private static final long INTERVAL_MS = 1000;

    private final BaseActivity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, INTERVAL_MS);
        }
    };

    public DownloadObserver(BaseActivity activity) {
        mActivity = activity;
        mHandler.postDelayed(mPoll, INTERVAL_MS);
    }

    private void updateProgress() {
        DownloadManagerService service = DownloadManagerService.getInstance();
        List<String> paths = new ArrayList<String>();
        try (Cursor row = service.getDownloadManager().query(new Query())) {
            while (row.moveToNext()) {
                Download download = service.getItemByManagerId(row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID)));
                // Guidebooks are left out (their file names are not lecture names), and so are
                // downloads whose size is not known yet: the progress is divided by it.
                if (download != null && download.getLectureId() >= 0
                        && row.getInt(row.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING
                        && row.getLong(row.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE)) > 0)
                    paths.add(row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
            }
        }
        if (!paths.isEmpty())
            service.updateDownloadProgress(mActivity, paths.toArray(new String[0]));
    }

    public void stopPolling() {
        mHandler.removeCallbacks(mPoll);
    }
}
