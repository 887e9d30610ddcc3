/*
 * schedule registers one content-triggered job under JOB_ID, scheduleJob does so only when sharing
 * is on and permitted, and cancel removes the job. Each run maps the changed Uris to file paths
 * through getFilePath and hands any it finds to RemoteClipboardManager as a file list. It then
 * schedules itself again. getFilePath is also used by ClipboardMonitorService.
 */
package com.motorola.readyforassist.clipboard;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.connect.service.RemoteClipboardManager;
import app.util.AppLog;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches MediaStore for new photos and offers them to the PC clipboard sessions as a file clip.
 * A content-triggered job runs once per trigger, so each run schedules the next.
 */
public class PhotosContentJob extends JobService {
    /**
     * One id serves both schedule and cancel. Scheduling again under it replaces the pending job
     * instead of adding a second one.
     */
    private static final int JOB_ID = 9;

    public static void schedule(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, PhotosContentJob.class));
        // Descendant notifications make a change to any single image row under the collection a
        // trigger, not only a change to the collection Uri itself.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    /**
     * At start-up the photos are watched only while instant sharing is on and allowed, as
     * RemoteClipboardManager does when the setting changes.
     */
    public static void scheduleJob(Context context) {
        // When either check fails nothing is scheduled, and a job scheduled earlier is left as it
        // is.
        if (RemoteClipboardManager.isSharingEnabled(context) && CommonUtils.hasRequiredPermissions(context)) {
            schedule(context);
        }
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        List<String> paths = new ArrayList<>();
        // The platform may report a change without specific Uris and give null; that run then
        // sends nothing.
        Uri[] uris = params.getTriggeredContentUris();
        if (uris != null) {
            for (Uri uri : uris) {
                String path = getFilePath(this, uri);
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        // An empty list is never sent from here, unlike a clipboard clip whose items all fail to
        // resolve.
        if (!paths.isEmpty()) {
            RemoteClipboardManager.getInstance(this).setFileList(paths);
        }
        // Runs even when nothing was found, so the watch goes on after every trigger.
        schedule(this);
        // All the work is finished within this call, so the job never needs jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing runs after onStartJob returns, so there is nothing to stop or retry.
        return false;
    }

    /**
     * The file path of a file Uri or of a MediaStore content Uri, or null when it has none.
     */
    static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File Uris carry the path themselves and need no query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The DATA column holds the file path. try-with-resources closes the cursor and also
        // accepts a null one.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // A missing permission or an unsupported Uri surfaces as a RuntimeException, such as
            // SecurityException or IllegalArgumentException, and yields null.
            AppLog.debug("R4A_Clipboard", "no file path for " + uri + ": " + e);
        }
        return null;
    }
}
