/*
 * Helpers for file transfer: recursive deletion, a temp folder under the app's external cache,
 * display-name lookup for content uris, and opening a local file in another app through a
 * FileProvider uri and a chooser. getFileInfo asks the content resolver first and falls back to
 * the uri path when no usable row comes back.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.motorola.zenvetra.application.GlobalApp;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;

public class FileUtils {

    /**
     * Carries only the display name. The size that getFileInfo reads is used only to reject uris
     * whose length is unknown.
     */
    public static class FileInfo {
        public String displayName;
    }

    /**
     * The column order matters: getFileInfo reads index 0 as the name and index 1 as the size.
     */
    public static final String[] QUERY_COLUMNS = {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
    };

    /**
     * Returns false when the file is missing or a directory cannot be listed. Child results are
     * not returned, but any child left behind makes the final directory delete fail.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }

        if (file.isFile()) {
            return file.delete();
        }

        File[] files = file.listFiles();
        if (files == null) {
            return false;
        }
        for (File child : files) {
            deleteRecursively(child);
        }
        return file.delete();
    }

    public static final String getTempTransferFolder() {
        return GlobalApp.appContext.getExternalCacheDir()
                + "/temp_file_transfer_folder";
    }

    public static FileInfo getFileInfo(
            Context context, Uri uri) {
        FileInfo info = new FileInfo();
        Cursor cursor = null;

        try {
            cursor =
                    context.getContentResolver()
                            .query(uri, QUERY_COLUMNS, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                long size = cursor.getLong(1);

                // An empty name takes the last path segment, so "/docs/a.pdf" gives "a.pdf".
                if (TextUtils.isEmpty(name)) {
                    name = uri.getPath();
                    int lastSlashIndex = name.lastIndexOf('/');
                    if (lastSlashIndex != -1) {
                        name = name.substring(lastSlashIndex + 1);
                    }
                }

                // A size of 0 or less is checked again through a file descriptor. An unknown
                // length there is negative, and that rejects the uri with null below.
                if (size <= 0) {
                    AssetFileDescriptor fd = null;
                    try {
                        fd = context.getContentResolver().openAssetFileDescriptor(uri, "r", null);
                        if (fd != null) {
                            size = fd.getLength();
                        }
                    } finally {
                        if (fd != null) {
                            fd.close();
                        }
                    }
                }

                if (size < 0) {
                    return null;
                }

                if (TextUtils.isEmpty(name)) {
                    // This is the last-resort name: "unknow_" followed by the current time in
                    // milliseconds.
                    name = "unknow_" + System.currentTimeMillis();
                }

                info.displayName = name;
                return info;
            }
        } catch (Exception e) {
            // Any thrown exception, including one from closing the descriptor, is printed, and the
            // path fallback below runs.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fall back to the uri path when the content resolver gives no usable row.
        try {
            // A uri with no path makes File throw, and the method then returns null.
            File file = new File(uri.getPath());
            info.displayName = file.getName();
            return info;
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * The MIME type is guessed from the file name and may be null. getUriForFile needs this
     * authority to be declared as a provider, and it throws if the file lies outside the
     * provider's configured paths.
     */
    public static void openFile(
            Context context, String filePath) {
        AppLog.debug("FileUtils", "openFile filePath " + filePath);

        File file = new File(filePath);
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(file.getName());
        Uri uri =
                FileProvider.getUriForFile(
                                context, "com.motorola.zenvetra.files", file);

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, type);
        // Both URI grant flags let the chosen app open the provider uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(intent, null);
        // Asks the chooser to launch directly when only one app matches.
        chooserIntent.putExtra("android.intent.extra.AUTO_LAUNCH_SINGLE_CHOICE", true);

        try {
            // Only ActivityNotFoundException is caught here; any other failure reaches the caller.
            context.startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            AppLog.errorWithThrowable("FileUtils",
                    "openFile ActivityNotFoundException, failed", e);
        }
    }
}
