/*
 * Stand-in for the novoda download manager's DownloadManager (not served by any Maven registry).
 * Each enqueue makes a row (download id) in a batch of its own, in SQLite so rows survive a
 * restart; background threads fetch over HTTP into the destination file, keeping status, bytes
 * and total in the row. Each state change is broadcast to the app's package (ACTION_*, EXTRA_*).
 */
package com.novoda.downloadmanager.lib;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.novoda.downloadmanager.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does all of its work inside the app process, with its own SQLite file, a daemon thread pool
 * allowing two transfers at a time, and notifications it posts itself. The library instead runs
 * downloads through a content provider and a service.
 */
public class DownloadManager {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LOCAL_FILENAME = "local_filename";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_STATUS = "status";
    /** Failed: the HTTP status (>= 400), else 1000. Pending: 2 no usable network, 3 waiting for Wi-Fi. */
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_BYTES_SO_FAR = "bytes_so_far";
    /** -1 until the server tells the length. */
    public static final String COLUMN_TOTAL_SIZE = "total_size";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    /** The transfer of a download begins; its batch id is known from here on. */
    public static final String ACTION_DOWNLOAD_STARTED = "com.novoda.downloadmanager.DOWNLOAD_STARTED";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.novoda.downloadmanager.DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_FAILED = "com.novoda.downloadmanager.DOWNLOAD_FAILED";
    /** Paused, resumed, or (back to) pending. */
    public static final String ACTION_DOWNLOAD_STATE_CHANGED = "com.novoda.downloadmanager.DOWNLOAD_STATE_CHANGED";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";
    public static final String EXTRA_BATCH_ID = "extra_batch_id";

    private static final String TABLE = "downloads";
    // Indices used below: 0 id, 1 batch, 2 title, 3 uri, 4 file, 7 status, 10 bytes, 11 total,
    // 12 wifi_only, 13 roaming, 14 visibility, 15 resume.
    private static final String[] COLUMNS = {COLUMN_ID, "batch_id", "title", COLUMN_URI, COLUMN_LOCAL_FILENAME,
            COLUMN_LOCAL_URI, "destination", COLUMN_STATUS, COLUMN_STATUS + " AS batch_status", COLUMN_REASON,
            COLUMN_BYTES_SO_FAR, COLUMN_TOTAL_SIZE, "wifi_only", "roaming", "visibility", "resume"};
    private static final int MAX_TRANSFERS = 2;
    private static final String CHANNEL = "stand_in_downloads";

    private final Context context;
    private final SQLiteOpenHelper helper;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Long, Transfer> transfers = new HashMap<>(); // guarded by this
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "download");
        t.setDaemon(true);
        return t;
    });
    private DownloadManagerModules.Builder modules;

    public DownloadManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "stand_in_downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE batches (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
                db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_id INTEGER,"
                        + " title TEXT, uri TEXT, local_filename TEXT, local_uri TEXT, destination TEXT,"
                        + " status INTEGER, reason INTEGER, bytes_so_far INTEGER, total_size INTEGER,"
                        + " wifi_only INTEGER, roaming INTEGER, visibility INTEGER, resume INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                throw new IllegalStateException("only version 1 exists");
            }
        };
        // Transfers of an earlier process died with it: queue them again.
        helper.getWritableDatabase().update(TABLE, values(COLUMN_STATUS, STATUS_PENDING), "status=?",
                new String[]{String.valueOf(STATUS_RUNNING)});
        // Posted, so the app has finished creating its modules before they are asked for.
        main.post(this::schedule);
    }

    /** Re-checks waiting and running downloads against the network on each connectivity change. */
    public void registerDownloadReceiver(Context receiverContext) {
        receiverContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                schedule();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public long enqueue(Request r) {
        File file = r.destination(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        long batchId = db.insert("batches", null, values("title", r.title));
        long id = db.insert(TABLE, null, values("batch_id", batchId, "title", r.title, COLUMN_URI, r.uri,
                COLUMN_LOCAL_FILENAME, file.getAbsolutePath(), COLUMN_LOCAL_URI, Uri.fromFile(file),
                "destination", file.getParent(), COLUMN_STATUS, STATUS_PENDING, COLUMN_REASON, 0,
                COLUMN_BYTES_SO_FAR, 0, COLUMN_TOTAL_SIZE, -1, "wifi_only", r.wifiOnly() ? 1 : 0,
                "roaming", r.allowRoaming ? 1 : 0, "visibility", r.visibility, "resume", r.resume ? 1 : 0));
        broadcast(ACTION_DOWNLOAD_STATE_CHANGED, id, batchId);
        schedule();
        return id;
    }

    /** Rows with the COLUMN_* columns and "batch_id", "batch_status", "destination" (the directory), "title". */
    public Cursor query(Query query) {
        // Returns a detached MatrixCursor copy with no notification URI, so content observers
        // registered on it hear of no later changes, unlike a cursor from the library's provider;
        // query again to see new state.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, query.selection(),
                query.selectionArgs(), null, null, COLUMN_ID)) {
            MatrixCursor copy = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                copy.addRow(row);
            }
            return copy;
        }
    }

    /** Stops the transfers, deletes the rows and their files. */
    public synchronized void removeDownloads(long... ids) {
        for (long id : ids) {
            stop(id);
            try (Cursor c = query(new Query().setFilterById(id))) {
                if (c.moveToFirst())
                    new File(c.getString(4)).delete();
            }
            helper.getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    public void pauseBatch(long batchId) {
        changeBatch(batchId, STATUS_PAUSED, STATUS_PENDING, STATUS_RUNNING);
    }

    public void resumeBatch(long batchId) {
        changeBatch(batchId, STATUS_PENDING, STATUS_PAUSED, STATUS_PAUSED);
        schedule();
    }

    private synchronized void changeBatch(long batchId, int to, int from1, int from2) {
        try (Cursor c = query(new Query().setFilterByBatchId(batchId))) {
            while (c.moveToNext())
                if (c.getInt(7) == from1 || c.getInt(7) == from2)
                    setStatus(c.getLong(0), batchId, to, 0, ACTION_DOWNLOAD_STATE_CHANGED);
        }
    }

    private void setStatus(long id, long batchId, int status, int reason, String action) {
        if (status != STATUS_RUNNING)
            stop(id);
        update(id, COLUMN_STATUS, status, COLUMN_REASON, reason);
        broadcast(action, id, batchId);
    }

    private void stop(long id) {
        Transfer t = transfers.remove(id);
        if (t != null)
            t.stopped = true;
        NotificationManagerCompat.from(context).cancel((int) id);
    }

    /**
     * Starts the pending downloads that the network, the transfer limit and the app's checker allow,
     * and sends running ones whose network went away back to pending. With no work left it lets go
     * of the app's modules and tells their destroy listener.
     */
    private synchronized void schedule() {
        boolean waiting = false;
        try (Cursor c = query(new Query())) {
            while (c.moveToNext()) {
                int status = c.getInt(7);
                long id = c.getLong(0);
                int blocked = networkBlock(c);
                if (status == STATUS_RUNNING && blocked != 0)
                    setStatus(id, c.getLong(1), STATUS_PENDING, blocked, ACTION_DOWNLOAD_STATE_CHANGED);
                if (status != STATUS_PENDING && status != STATUS_RUNNING || transfers.containsKey(id))
                    continue;
                Download download = new Download(id, c.getString(2), c.getLong(10), c.getLong(11));
                DownloadManagerModules.Builder m = modules();
                if (blocked == 0 && transfers.size() < MAX_TRANSFERS
                        && (m == null || m.checker == null || m.checker.isAllowedToDownload(download))) {
                    Transfer t = new Transfer(c);
                    transfers.put(id, t);
                    executor.execute(t);
                } else {
                    waiting = true;
                    update(id, COLUMN_REASON, blocked);
                    if (c.getInt(14) == 0)
                        postNotification(download, false);
                }
            }
        }
        if (!waiting && transfers.isEmpty() && modules != null) {
            if (modules.destroyListener != null)
                modules.destroyListener.onDownloadManagerModulesDestroyed();
            modules = null;
        }
    }

    private DownloadManagerModules.Builder modules() {
        if (modules == null && context instanceof DownloadManagerModules.Provider)
            modules = ((DownloadManagerModules.Provider) context).provideDownloadManagerModules().modules;
        return modules;
    }

    /** 0 when the row may transfer now, else its pending reason. */
    private int networkBlock(Cursor row) {
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (net == null || !net.isConnected() || net.isRoaming() && row.getInt(13) == 0)
            return 2;
        return row.getInt(12) == 1 && net.getType() != ConnectivityManager.TYPE_WIFI ? 3 : 0;
    }

    private void postNotification(Download download, boolean downloading) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL,
                    NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build());
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(download.getTitle())
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        DownloadManagerModules.Builder m = modules;
        if (downloading) {
            long total = download.getTotalSize();
            b.setProgress(100, total > 0 ? (int) (100 * download.getCurrentSize() / total) : 0, total <= 0);
            if (m != null && m.downloading != null)
                m.downloading.customiseDownloading(download, b);
        } else if (m != null && m.queued != null) {
            m.queued.customiseQueued(download, b);
        }
        nm.notify((int) download.getId(), b.build());
    }

    /** Sent from the main thread, in the order the changes happened. */
    private void broadcast(String action, long id, long batchId) {
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra(EXTRA_DOWNLOAD_ID, id).putExtra(EXTRA_BATCH_ID, batchId);
        main.post(() -> context.sendBroadcast(intent));
    }

    private void update(long id, Object... pairs) {
        helper.getWritableDatabase().update(TABLE, values(pairs), "_id=?", new String[]{String.valueOf(id)});
    }

    /** Column/value pairs; SQLite's INTEGER affinity turns numeric text back into numbers. */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /** One HTTP transfer into the row's file; once stopped (paused, removed) it leaves the status alone. */
    private final class Transfer implements Runnable {
        final long id;
        final long batchId;
        final String title;
        final String url;
        final File file;
        final boolean resume;
        final boolean visible;
        volatile boolean stopped;

        Transfer(Cursor row) {
            id = row.getLong(0);
            batchId = row.getLong(1);
            title = row.getString(2);
            url = row.getString(3);
            file = new File(row.getString(4));
            visible = row.getInt(14) == 0;
            resume = row.getInt(15) == 1;
        }

        @Override
        public void run() {
            synchronized (DownloadManager.this) {
                if (stopped)
                    return;
                setStatus(id, batchId, STATUS_RUNNING, 0, ACTION_DOWNLOAD_STARTED);
            }
            long done = resume && file.exists() ? file.length() : 0;
            long total = -1;
            int reason = 0;
            HttpURLConnection conn = null;
            try {
                file.getParentFile().mkdirs();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                if (done > 0)
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                int code = conn.getResponseCode();
                if (code == 416 && done > 0) {
                    total = done; // the file was already whole
                } else if (code >= 400) {
                    reason = code;
                } else {
                    if (code != 206)
                        done = 0;
                    long length = conn.getContentLengthLong();
                    total = length < 0 ? -1 : done + length;
                    long lastUpdate = System.nanoTime();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                        byte[] buffer = new byte[16384];
                        for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (System.nanoTime() - lastUpdate > 250_000_000L) { // real time: network time
                                lastUpdate = System.nanoTime();
                                update(id, COLUMN_BYTES_SO_FAR, done, COLUMN_TOTAL_SIZE, total);
                                synchronized (DownloadManager.this) {
                                    if (visible && !stopped)
                                        postNotification(new Download(id, title, done, total), true);
                                }
                            }
                        }
                    }
                    if (!stopped)
                        total = done;
                }
            } catch (Exception e) {
                reason = 1000;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            update(id, COLUMN_BYTES_SO_FAR, done, COLUMN_TOTAL_SIZE, total);
            end(reason);
            schedule();
        }

        /** A failure with no usable network left goes back to pending, to start again when there is one. */
        private void end(int reason) {
            synchronized (DownloadManager.this) {
                if (stopped)
                    return;
                stop(id);
                try (Cursor c = query(new Query().setFilterById(id))) {
                    int blocked = reason != 0 && c.moveToFirst() ? networkBlock(c) : 0;
                    if (blocked != 0)
                        setStatus(id, batchId, STATUS_PENDING, blocked, ACTION_DOWNLOAD_STATE_CHANGED);
                    else if (reason != 0)
                        setStatus(id, batchId, STATUS_FAILED, reason, ACTION_DOWNLOAD_FAILED);
                    else
                        setStatus(id, batchId, STATUS_SUCCESSFUL, 0, ACTION_DOWNLOAD_COMPLETE);
                }
            }
        }
    }
}
