/*
 * Holds one file entry for a list: name, path, icon resource, mime type, modification time, and
 * the selected, pressed, enabled and hovered view states. Both constructors start it enabled and
 * not selected, pressed or hovered; those states change only through the setters.
 */
package com.motorola.zenvetra.connectivity.bean;

public class FileItem {

    private String mName;
    private String mPath;
    private int mIconResId;
    private boolean mSelected;
    private boolean mPressed;

    private String mMimeType;
    private long mLastModified;

    private boolean mEnabled;
    private boolean mHovered;

    /**
     * Leaves lastModified at 0; mimeType stays null in both constructors until setMimeType runs.
     */
    public FileItem(String name, String path, int iconResId) {
        mName = name;
        mPath = path;
        mIconResId = iconResId;
        mSelected = false;
        mPressed = false;
        mEnabled = true;
        mHovered = false;
    }

    public FileItem(String name, String path, int iconResId, long lastModified) {
        mName = name;
        mPath = path;
        mIconResId = iconResId;
        mLastModified = lastModified;
        mSelected = false;
        mPressed = false;
        mEnabled = true;
        mHovered = false;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public boolean getHovered() {
        return mHovered;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public boolean getPressed() {
        return mPressed;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setHovered(boolean hovered) {
        mHovered = hovered;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
