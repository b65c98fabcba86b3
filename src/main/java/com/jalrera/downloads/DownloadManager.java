/*
 * Keeps a table of downloads in SQLite and fetches each row's file over HTTP on a shared pool of
 * daemon threads, posting progress notifications and a completion broadcast. enqueue() reserves
 * the destination file and inserts a pending row, then start() queues a Job. The Job moves the row
 * to running, streams the body into the file and writes the final status. The sJobs monitor guards
 * all static state: the job map, the database and the pool. Status changes are conditional
 * updates, so a pause or remove that lands mid-download keeps its own status. Rows left running by
 * an earlier process are requeued when the first instance for an application opens the database.
 */
package com.jalrera.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalrera.library.task.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's own download manager: rows live in a SQLite table, files are fetched over HTTP by one
 * worker pool shared by every instance in the process. Status codes are android.app.DownloadManager's.
 */
public class DownloadManager {
    private static final int STATUS_PENDING = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_PAUSED = 4;
    private static final int STATUS_SUCCESSFUL = 8;
    private static final int STATUS_FAILED = 16;

    private static final String ACTION_DOWNLOAD_COMPLETE = "com.jalrera.intent.action.DOWNLOAD_COMPLETE";
    private static final String ACTION_NOTIFICATION_CLICKED = "com.jalrera.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    private static final String EXTRA_DOWNLOAD_ID = "extra_download_id";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String CHANNEL_ID = "downloads";

    private static final String TABLE = "downloads";
    private static final String[] COLUMNS = {"_id", "uri", "extra_id", "local_filename", "icon", "title",
            "bytes_so_far", "total_size", "status"};

    /**
     * Maps a download id to the Job most recently started for it, and is also the lock for the
     * other static fields; a job removes its entry when it ends, but only while the entry is still
     * itself.
     */
    private static final Map<Long, Job> sJobs = new HashMap<>();
    /**
     * Created once per process and never replaced, even when the database is reopened.
     */
    private static ExecutorService sWorker;
    private static SQLiteDatabase sDb;
    /**
     * Application context the open database belongs to; an instance with a different one reopens
     * the database.
     */
    private static Context sDbOwner;

    private final Context mContext;

    public DownloadManager(Context context) {
        // The application context is compared by identity below, so every instance made within one
        // application shares the same database.
        mContext = context.getApplicationContext();
        synchronized (sJobs) {
            // One database per application (a test host may start a new application in the same process).
            if (sDbOwner != mContext) {
                sDbOwner = mContext;
                // Flagged jobs quit at their next read; each keeps its own database reference, so
                // nothing they still write lands in the new database.
                for (Job job : sJobs.values()) {
                    job.mStopped = true;
                }
                sJobs.clear();
                sDb = new DatabaseHelper(mContext).getWritableDatabase();
                if (sWorker == null) {
                    // At most three downloads transfer at once and further jobs wait in the pool's
                    // queue; daemon threads do not keep the process alive.
                    sWorker = Executors.newFixedThreadPool(3, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "jalrera-download");
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                }
                // Downloads cut short by the end of the previous process start again.
                sDb.execSQL("UPDATE " + TABLE + " SET status = ? WHERE status = ?",
                        new Object[]{STATUS_PENDING, STATUS_RUNNING});
                // Covers both the rows just reset from running and rows that were already pending.
                Cursor cursor = sDb.rawQuery("SELECT _id FROM " + TABLE + " WHERE status = ?",
                        new String[]{String.valueOf(STATUS_PENDING)});
                while (cursor.moveToNext()) {
                    start(cursor.getLong(0));
                }
                cursor.close();
            }
        }
    }

    public long enqueue(Request request) {
        // The file is created before the row exists, so two requests with the same destination get
        // different names.
        File file = request.reserveFile();
        ContentValues values = new ContentValues();
        values.put("uri", request.mUri.toString());
        values.put("extra_id", request.mExtraId);
        values.put("local_filename", file.getAbsolutePath());
        values.put("icon", request.mIcon == null ? "" : request.mIcon);
        values.put("title", request.mTitle == null ? file.getName() : request.mTitle.toString());
        values.put("bytes_so_far", 0);
        // -1 marks an unknown size until a response gives a Content-Length.
        values.put("total_size", -1);
        values.put("status", STATUS_PENDING);
        long id;
        // Insert and start share the lock, so the job is mapped before any other thread can pause
        // or remove the new id.
        synchronized (sJobs) {
            id = sDb.insert(TABLE, null, values);
            start(id);
        }
        return id;
    }

    public Cursor query(Query query) {
        // Returns every row, newest first, whatever query holds; mime_type is not among the
        // columns, and the caller closes the cursor.
        return sDb.query(TABLE, COLUMNS, null, null, null, null, "_id DESC");
    }

    public int pauseDownload(long... ids) {
        int count = 0;
        synchronized (sJobs) {
            for (long id : ids) {
                // Only a pending or running row becomes paused; its job is flagged and a running
                // transfer stops at its next read, recording how far it got. Rows already paused,
                // finished or missing are not counted.
                if (setStatus(sDb, id, STATUS_PAUSED, STATUS_PENDING, STATUS_RUNNING)) {
                    stop(id);
                    notificationManager().cancel(TABLE, (int) id);
                    count++;
                }
            }
        }
        return count;
    }

    public int resumeDownload(long... ids) {
        int count = 0;
        synchronized (sJobs) {
            for (long id : ids) {
                // from1 and from2 are both PAUSED because only a paused row can resume; its bytes
                // stay on disk and the new job continues from them with a Range request.
                if (setStatus(sDb, id, STATUS_PENDING, STATUS_PAUSED, STATUS_PAUSED)) {
                    start(id);
                    count++;
                }
            }
        }
        return count;
    }

    public int remove(long... ids) {
        int count = 0;
        synchronized (sJobs) {
            for (long id : ids) {
                // The job is flagged before its file and row go; the returned count is of rows
                // actually deleted, so an unknown id adds 0.
                stop(id);
                String path = getLocalFilename(id);
                if (path != null) {
                    new File(path).delete();
                }
                count += sDb.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
                notificationManager().cancel(TABLE, (int) id);
            }
        }
        return count;
    }

    public Uri getUriForDownloadedFile(long id) {
        // Null unless the row exists and finished successfully.
        Cursor cursor = sDb.rawQuery("SELECT local_filename FROM " + TABLE + " WHERE _id = ? AND status = ?",
                new String[]{String.valueOf(id), String.valueOf(STATUS_SUCCESSFUL)});
        Uri uri = cursor.moveToFirst() ? Uri.fromFile(new File(cursor.getString(0))) : null;
        cursor.close();
        return uri;
    }

    public String getMimeTypeForDownloadedFile(long id) {
        Cursor cursor = sDb.rawQuery("SELECT local_filename, mime_type FROM " + TABLE + " WHERE _id = ?",
                new String[]{String.valueOf(id)});
        String mimeType = null;
        if (cursor.moveToFirst()) {
            // A path ending in .apk, in any case, gets the package-archive type whatever the
            // server sent; otherwise the stored type, which stays null until a response arrived.
            // An unknown id gives null.
            mimeType = cursor.getString(0).toLowerCase().endsWith(".apk") ? APK_MIME_TYPE : cursor.getString(1);
        }
        cursor.close();
        return mimeType;
    }

    private String getLocalFilename(long id) {
        Cursor cursor = sDb.rawQuery("SELECT local_filename FROM " + TABLE + " WHERE _id = ?",
                new String[]{String.valueOf(id)});
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    /**
     * Changes the row to status only when its current status is from1 or from2, and returns
     * whether a row changed; passing one value twice allows a single source state. Callers use
     * this as check-and-set rather than reading the status first.
     */
    private static boolean setStatus(SQLiteDatabase db, long id, int status, int from1, int from2) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return db.update(TABLE, values, "_id = ? AND status IN (?, ?)",
                new String[]{String.valueOf(id), String.valueOf(from1), String.valueOf(from2)}) > 0;
    }

    /**
     * Every caller holds the sJobs lock. The new job replaces any job mapped to the id and keeps
     * that job as mPrevious.
     */
    private void start(long id) {
        Job job = new Job(id, sJobs.get(id));
        sJobs.put(id, job);
        sWorker.execute(job);
    }

    /**
     * Unmaps and flags the job; the job sees the flag at its next check, not at once.
     */
    private static void stop(long id) {
        Job job = sJobs.remove(id);
        if (job != null) {
            job.mStopped = true;
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A progress from 0 to 100 shows a running bar; a negative value marks the final notice, with
     * the done icon, no bar and dismissal on tap. Tag and id match the cancel calls in
     * pauseDownload and remove.
     */
    private void showNotification(long id, String title, String text, int progress) {
        NotificationManager manager = notificationManager();
        // On Android O and later a notification needs a channel, so it is created on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(ACTION_NOTIFICATION_CLICKED).setPackage(mContext.getPackageName())
                .putExtra(EXTRA_DOWNLOAD_ID, id);
        // Using the download id as request code keeps one PendingIntent per download, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(progress < 0 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setAutoCancel(progress < 0)
                .setContentIntent(PendingIntent.getBroadcast(mContext, (int) id, intent, flags));
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        manager.notify(TABLE, (int) id, builder.build());
    }

    private class Job implements Runnable {
        /**
         * Captured at construction, so the job keeps writing to the database that was open when it
         * was made.
         */
        private final SQLiteDatabase mDb = sDb;
        private final long mId;
        private Job mPrevious;
        /**
         * Set by stop() and the constructor on other threads; volatile so the transfer loop sees
         * it.
         */
        private volatile boolean mStopped;

        Job(long id, Job previous) {
            mId = id;
            mPrevious = previous;
        }

        @Override
        public void run() {
            // A job resumed while its paused predecessor is still writing waits for it to let go.
            if (mPrevious != null) {
                // run() holds its own monitor for its whole body, so taking the predecessor's
                // monitor blocks until that job's run has returned.
                synchronized (mPrevious) {
                    mPrevious = null;
                }
            }
            synchronized (this) {
                try {
                    // Only a pending row starts, so a row paused or removed while the job sat in
                    // the queue is skipped.
                    if (!mStopped && setStatus(mDb, mId, STATUS_RUNNING, STATUS_PENDING, STATUS_PENDING)) {
                        runNow();
                    }
                } finally {
                    synchronized (sJobs) {
                        // A newer job started for the same id has replaced this entry and must
                        // stay mapped.
                        if (sJobs.get(mId) == this) {
                            sJobs.remove(mId);
                        }
                    }
                }
            }
        }

        private void runNow() {
            String[] args = {String.valueOf(mId)};
            Cursor cursor = mDb.rawQuery("SELECT uri, local_filename, title FROM " + TABLE + " WHERE _id = ?", args);
            // The row was removed before the transfer began.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            String uri = cursor.getString(0);
            File file = new File(cursor.getString(1));
            String title = cursor.getString(2);
            cursor.close();
            boolean success;
            try {
                success = download(uri, file, title, args);
            } catch (IOException | RuntimeException e) {
                success = false;
            }
            ContentValues values = new ContentValues();
            values.put("status", success ? STATUS_SUCCESSFUL : STATUS_FAILED);
            // A pause or remove meanwhile has changed the status, which then stays as it is.
            if (!mStopped && mDb.update(TABLE, values, "_id = ? AND status = ?",
                    new String[]{args[0], String.valueOf(STATUS_RUNNING)}) > 0) {
                // Both outcomes post a final notice; only success broadcasts
                // ACTION_DOWNLOAD_COMPLETE with the id.
                showNotification(mId, title, success ? "下载完成" : "下载失败", -1);
                if (success) {
                    mContext.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE)
                            .setPackage(mContext.getPackageName()).putExtra(EXTRA_DOWNLOAD_ID, mId));
                }
            }
        }

        /** True when the whole file arrived; a partial file is continued with a Range request. */
        private boolean download(String uri, File file, String title, String[] args) throws IOException {
            // Bytes kept on disk from an earlier attempt; 0 for a freshly reserved file.
            long have = file.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtil.applyApiBase(uri)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            try {
                int code = connection.getResponseCode();
                // The retry runs against a deleted file, so its length is 0, no Range is sent and
                // this branch cannot repeat.
                if (code == 416 && have > 0) {
                    // The part already fetched does not fit the file any more: fetch it whole.
                    file.delete();
                    return download(uri, file, title, args);
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return false;
                }
                // A 200 answer sends the whole body, so the count restarts at 0 and the stream
                // below opens without append, rewriting the file.
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0;
                }
                String length = connection.getHeaderField("Content-Length");
                // With a 206 answer Content-Length counts only the rest: 1000 bytes held plus a
                // length of 4000 gives a total of 5000. A missing header leaves -1.
                long total = length == null ? -1 : have + Long.parseLong(length);
                String mimeType = connection.getContentType();
                ContentValues values = new ContentValues();
                values.put("total_size", total);
                values.put("bytes_so_far", have);
                // Parameters are dropped: text/html; charset=utf-8 is stored as text/html.
                values.put("mime_type", mimeType == null ? null : mimeType.split(";")[0].trim());
                mDb.update(TABLE, values, "_id = ?", args);

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file, have > 0);
                try {
                    byte[] buffer = new byte[8192];
                    long reported = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The chunk just read is not written, so the recorded count equals the
                        // file's length and a resume continues from there.
                        if (mStopped) {
                            report(args, have);
                            return false;
                        }
                        out.write(buffer, 0, read);
                        have += read;
                        long now = System.currentTimeMillis();
                        // reported starts at 0, so the first chunk always reports, then at most
                        // once every 500 ms. With 2500 of 5000 bytes the text is 50% and the bar
                        // 50; an unknown total shows empty text and a bar at 0.
                        if (now - reported >= 500) {
                            reported = now;
                            report(args, have);
                            showNotification(mId, title, total > 0 ? have * 100 / total + "%" : "", total > 0 ? (int) (have * 100 / total) : 0);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                report(args, have);
                // Success needs every announced byte; without a Content-Length any complete stream
                // counts. The final count is recorded first either way.
                return !mStopped && (total < 0 || have == total);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Writes bytes_so_far whatever the row's status.
         */
        private void report(String[] args, long bytesSoFar) {
            ContentValues values = new ContentValues();
            values.put("bytes_so_far", bytesSoFar);
            mDb.update(TABLE, values, "_id = ?", args);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "jalrera_downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps a removed row's id from being handed out again, so an old id
            // never names a new download.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL,"
                    + " extra_id TEXT, local_filename TEXT NOT NULL, icon TEXT NOT NULL DEFAULT '', title TEXT,"
                    + " mime_type TEXT, bytes_so_far INTEGER NOT NULL DEFAULT 0,"
                    + " total_size INTEGER NOT NULL DEFAULT -1, status INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Carries no filter; query() returns all rows for any instance.
     */
    public static class Query {
    }

    public static class Request {
        private final Uri mUri;
        private CharSequence mTitle;
        private String mIcon;
        private String mExtraId;
        private File mDirectory;
        private String mName;

        /**
         * Only http and https in any case are accepted, so a bad scheme throws here instead of
         * failing later on a worker thread.
         */
        public Request(Uri uri) {
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            mUri = uri;
        }

        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Request setIcon(String icon) {
            mIcon = icon;
            return this;
        }

        public Request setExtraId(String extraId) {
            mExtraId = extraId;
            return this;
        }

        /**
         * Splits the path into directory and name for reserveFile; folders inside subPath become
         * part of the directory.
         */
        public Request setDestinationInExternalFilesDir(Context context, String dirType, String subPath) {
            File file = new File(context.getExternalFilesDir(dirType), subPath);
            mDirectory = file.getParentFile();
            mName = file.getName();
            return this;
        }

        /** Creates an empty file named after the destination (numbered when taken); an APK keeps its extension. */
        private File reserveFile() {
            // For a URI ending in app.apk and the name App.APK, extension is .apk and base is App,
            // so App.apk, App-1.apk and so on are tried. Without .apk in the URI, extension is
            // empty and the name is used as given.
            String segment = mUri.getLastPathSegment();
            String extension = segment != null && segment.toLowerCase().endsWith(".apk") ? ".apk" : "";
            String base = mName.toLowerCase().endsWith(extension) ? mName.substring(0, mName.length() - extension.length()) : mName;
            mDirectory.mkdirs();
            try {
                for (int i = 0; ; i++) {
                    File file = new File(mDirectory, (i == 0 ? base : base + "-" + i) + extension);
                    // createNewFile fails when the name exists, so the loop counts up until a free
                    // name is taken, and checking and creating happen in one step.
                    if (file.createNewFile()) {
                        return file;
                    }
                }
            } catch (IOException e) {
                // An I/O error, such as a directory that mkdirs could not make, ends the loop.
                throw new IllegalStateException("Cannot create a file in " + mDirectory, e);
            }
        }
    }
}
