package com.draratec.TGCviewer.accedoDev.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Query;

/**
 * Turns the download manager's broadcasts into DownloadManagerService's update*Event calls. The
 * broadcasts carry only the download's id, so the row is read from the manager (status, reason,
 * bytes so far, total size, file) and handed on under the service's extra keys.
 */
public class DownloadEventReceiver extends BroadcastReceiver {

    /**
     * Registers one receiver on the given (application) context for as long as the process lives.
     */
    static void register(Context context) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_STARTED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_FAILED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_STATE_CHANGED);
        context.registerReceiver(new DownloadEventReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManagerService service = DownloadManagerService.getInstance();
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Intent event = new Intent();
        try (Cursor row = service.getDownloadManager().query(new Query().setFilterById(id))) {
            // A download removed before its broadcast arrived has nothing left to report.
            if (!row.moveToFirst())
                return;
            event.putExtra(DownloadManagerService.DOWNLOAD_MANAGER_ID, id)
                    .putExtra(DownloadManagerService.DOWNLOAD_BATCH_ID, row.getLong(row.getColumnIndex("batch_id")))
                    .putExtra(DownloadManagerService.DOWNLOAD_STATUS, row.getInt(row.getColumnIndex(DownloadManager.COLUMN_STATUS)))
                    .putExtra(DownloadManagerService.DOWNLOAD_REASON, row.getInt(row.getColumnIndex(DownloadManager.COLUMN_REASON)))
                    .putExtra(DownloadManagerService.DOWNLOAD_DOWNLOADED_BYTES, row.getLong(row.getColumnIndex(DownloadManager.COLUMN_BYTES_SO_FAR)))
                    .putExtra(DownloadManagerService.DOWNLOAD_TOTAL_SIZE, row.getLong(row.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE)))
                    .putExtra(DownloadManagerService.DOWNLOAD_FILE_PATH, row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
        }

        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_STARTED:
                service.updateDownloadStartEvent(context, event);
                break;
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                service.updateDownloadCompleteEvent(context, event);
                break;
            case DownloadManager.ACTION_DOWNLOAD_FAILED:
                service.updateDownloadFailedEvent(context, event);
                break;
            default:
                service.updateDownloadStateEvent(context, event);
                break;
        }
    }
}
