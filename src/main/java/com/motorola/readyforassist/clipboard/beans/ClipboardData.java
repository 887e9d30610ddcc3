/*
 * Messages are sent as WsData<ClipboardData<Body>>. Because Gson reads fields by name, they travel
 * with the keys msgId and body. Readers call getClipboardDataFromWsDataStr with the body class
 * they expect. ClipboardDataClipboard is the mutable clip that is filled, copied and cleared,
 * while the other nested bodies are fixed when constructed.
 */
package com.motorola.readyforassist.clipboard.beans;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.connectivity.bean.WsData;

import java.util.List;

/**
 * One remote-clipboard message (service 9): its type and its body, carried as the data of a
 * WsData envelope. The nested classes are the bodies of the message types.
 */
public class ClipboardData<T> {
    private int msgId;
    private T body;

    public ClipboardData(int msgType, T body) {
        // The message type is stored as msgId, which is also its name in the JSON.
        this.msgId = msgType;
        this.body = body;
    }

    public int getMsgId() {
        return msgId;
    }

    /**
     * Reads the body of the clipboard message in a WsData JSON string as the given type, or null
     * when the string holds none.
     */
    public static <D> D getClipboardDataFromWsDataStr(String wsJson, Class<D> bodyClass) {
        try {
            // Nesting the TypeTokens gives Gson the full WsData<ClipboardData<D>> type, so the
            // body comes back as D. For ClipboardDataPull.class, a body {"clipId":5} yields a
            // ClipboardDataPull with clipId 5.
            WsData<ClipboardData<D>> wsData = new Gson().fromJson(wsJson, TypeToken.getParameterized(WsData.class,
                    TypeToken.getParameterized(ClipboardData.class, bodyClass).getType()).getType());
            // Empty input makes Gson return null, and a message without data gives null as well.
            return wsData == null || wsData.getData() == null ? null : wsData.getData().body;
        } catch (JsonParseException e) {
            // Malformed JSON, or a body that does not fit D, also ends as null, so callers cannot
            // tell it apart from a missing body.
            return null;
        }
    }

    /**
     * A clip: text, or a list of files that the other side pulls. The id tells clips apart.
     */
    public static class ClipboardDataClipboard {
        private int clipId;
        private String text;
        /**
         * Starts empty and stays empty when the JSON lacks fileList. A JSON null can still set it
         * to null, which getFileList turns into an empty array.
         */
        private FileInfo[] fileList = new FileInfo[0];

        public int getClipId() {
            return clipId;
        }

        public void setClipId(int clipId) {
            this.clipId = clipId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public FileInfo[] getFileList() {
            return fileList == null ? new FileInfo[0] : fileList;
        }

        public void setFileList(List<String> paths) {
            // Replaces the whole list and leaves text alone. Paths a.jpg and b.png become two
            // FileInfo objects in that order.
            fileList = new FileInfo[paths.size()];
            for (int i = 0; i < fileList.length; i++) {
                fileList[i] = new FileInfo(paths.get(i));
            }
        }

        public int getFileCount() {
            return getFileList().length;
        }

        public boolean isEmpty() {
            // Empty text counts as no text: text "" with no files is empty, while any single file
            // makes the clip non-empty.
            return (text == null || text.isEmpty()) && getFileCount() == 0;
        }

        public void clear() {
            // clipId is kept, so a cleared clip still has its id.
            text = null;
            fileList = new FileInfo[0];
        }

        @Override
        public ClipboardDataClipboard clone() {
            ClipboardDataClipboard copy = new ClipboardDataClipboard();
            copy.clipId = clipId;
            copy.text = text;
            // The array is new, but its FileInfo objects are shared with the original. FileInfo
            // has no setter, and nothing here changes them.
            copy.fileList = getFileList().clone();
            return copy;
        }

        public static class FileInfo {
            private String path;

            public FileInfo(String path) {
                this.path = path;
            }

            public String getPath() {
                return path;
            }
        }
    }

    /**
     * Opens the negotiation with the highest protocol version the sender speaks.
     */
    public static class ClipboardDataNego {
        private int version;

        public ClipboardDataNego(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * Answers a negotiation with the version both sides use.
     */
    public static class ClipboardDataConfirm {
        private int version;

        public ClipboardDataConfirm(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * Asks for the files of a notified clip.
     */
    public static class ClipboardDataPull {
        private int clipId;

        public ClipboardDataPull(int clipId) {
            this.clipId = clipId;
        }

        public int getClipId() {
            return clipId;
        }
    }

    /**
     * Declines the files of a notified clip.
     */
    public static class ClipboardDataPullCancel {
        private int clipId;

        public ClipboardDataPullCancel(int clipId) {
            this.clipId = clipId;
        }
    }

    /**
     * Answers a pull.
     */
    public static class ClipboardDataPullResponse {
    }

    /**
     * Ends the remote clipboard of the sender.
     */
    public static class ClipboardDataClose {
    }
}
