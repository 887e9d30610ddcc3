/*
 * Registers itself as the clipboard listener in onCreate and removes itself in onDestroy. Each
 * change reads the current primary clip and forwards either its first item's text or the file
 * paths of all its items, never both.
 */
package com.motorola.readyforassist.clipboard;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.connect.service.RemoteClipboardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the phone's clipboard where the desktop core is missing, and hands each new clip to
 * RemoteClipboardManager: text through setText, files through setFileList.
 */
public class ClipboardMonitorService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    private ClipboardManager clipboardManager;

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system restarts the service after killing it, and onCreate registers the
        // listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = clipboardManager.getPrimaryClip();
        // A cleared or empty clipboard sends nothing.
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        RemoteClipboardManager manager = RemoteClipboardManager.getInstance(this);
        CharSequence text = clip.getItemAt(0).getText();
        // Only the first item is checked. If it has text, that text alone is sent and the other
        // items are ignored.
        if (text != null) {
            manager.setText(text.toString());
            return;
        }
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            String path = PhotosContentJob.getFilePath(this, clip.getItemAt(i).getUri());
            // Items whose Uri has no resolvable path are dropped. With three items and one
            // unresolved, two paths go out, and if none resolve an empty list is still sent.
            if (path != null) {
                paths.add(path);
            }
        }
        manager.setFileList(paths);
    }
}
