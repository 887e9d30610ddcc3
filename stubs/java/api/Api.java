package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native file-transfer engine (a gomobile binding of a native library that is not
 * on Maven Central). A small working Java engine with only the members the app calls, both sides:
 * <ul>
 * <li>send: fileTransfer_SendFilesJsonAsync listens on a free TCP port and reports it, with a
 * fresh session fingerprint, through onReady; the first downloader that presents that
 * fingerprint gets the file list, and the files are streamed to it once it accepts;</li>
 * <li>download: fileTransfer_DownloadEx connects to ip:port, presents the fingerprint, offers the
 * file list to onRequest, then writes the files into the folder;</li>
 * <li>stop: fileTransfer_StopSendFiles / fileTransfer_StopDownloadEx end a transfer, found by its
 * request id (or, for a send, by the device id it was started with). The stopping side gets no
 * callback; the other side gets onFailure with ERROR_PEER_STOPPED.</li>
 * </ul>
 * Both sides report onStart, onProgress, onComplete or onFailure on the engine's own thread.
 */
public final class Api {
    /** The connection or the stream broke. */
    public static final int ERROR_IO = 1;
    /** The other side refused the offer. */
    public static final int ERROR_PEER_REFUSED = 2;
    /** The other side stopped the transfer. */
    public static final int ERROR_PEER_STOPPED = 3;
    /** The downloader presented a wrong fingerprint. */
    public static final int ERROR_FINGERPRINT = 4;
    /** A file could not be read or written. */
    public static final int ERROR_FILE = 5;
    /** Two files of the list have the same name, so one would overwrite the other. */
    public static final int ERROR_NAME_CONFLICT = 6;
    /** A file name is longer than a file system allows (255 bytes); errorInfo is the name. */
    public static final int ERROR_NAME_TOO_LONG = 7;

    private static final String PROTOCOL = "FileTransfer/1";
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final long PROGRESS_INTERVAL_MS = 100;
    private static final int MAX_NAME_BYTES = 255;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<Transfer> TRANSFERS = ConcurrentHashMap.newKeySet();

    private Api() {
    }

    /**
     * filesJson is a JSON array of file paths. workDir, authKey and extra are not needed here.
     */
    public static void fileTransfer_SendFilesJsonAsync(String filesJson, String workDir, String deviceId,
            String authKey, SendFilesCallback callback, int type, String extra) {
        start(new Sender(filesJson, deviceId, authKey, callback, type));
    }

    /** authKey is not needed here. */
    public static void fileTransfer_DownloadEx(String folder, String ip, String fingerprint, String authKey,
            int port, FileTransferCallback callback) {
        start(new Receiver(folder, ip, port, fingerprint, callback));
    }

    public static void fileTransfer_StopSendFiles(String id) {
        for (Transfer transfer : TRANSFERS) {
            if (transfer instanceof Sender && transfer.matches(id)) {
                transfer.stop();
            }
        }
    }

    public static void fileTransfer_StopDownloadEx(String id) {
        for (Transfer transfer : TRANSFERS) {
            if (transfer instanceof Receiver && transfer.matches(id)) {
                transfer.stop();
            }
        }
    }

    private static void start(Transfer transfer) {
        TRANSFERS.add(transfer);
        Thread thread = new Thread(transfer, "FileTransfer-" + transfer.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    private abstract static class Transfer implements Runnable {
        final FileTransferCallback callback;
        final String ownerId;
        volatile String requestId = "";
        volatile int type;
        volatile boolean stopped;
        volatile Socket socket;
        DataOutputStream out;

        Transfer(FileTransferCallback callback, String ownerId, int type) {
            this.callback = callback;
            this.ownerId = ownerId;
            this.type = type;
        }

        boolean matches(String id) {
            return id != null && !id.isEmpty() && (id.equals(requestId) || id.equals(ownerId));
        }

        @Override
        public final void run() {
            try {
                transfer();
            } catch (IOException | JSONException e) {
                if (!stopped) {
                    callback.onFailure(requestId, type, ERROR_IO, String.valueOf(e.getMessage()));
                }
            } finally {
                TRANSFERS.remove(this);
                close(socket);
            }
        }

        abstract void transfer() throws IOException, JSONException;

        abstract void stop();

        /**
         * Tells the other side that this one gives up with the code (and the reason, if any),
         * unless the stream is gone.
         */
        void abort(int code, String reason) {
            try {
                synchronized (this) {
                    if (out != null) {
                        out.writeInt(code);
                        if (reason != null) {
                            out.writeUTF(reason);
                        }
                        out.flush();
                        socket.shutdownOutput();
                    }
                }
            } catch (IOException ignored) {
                // the other side is gone already
            }
        }

        void progress(long total, long done, long[] lastReport) {
            long now = System.currentTimeMillis();
            if (now - lastReport[0] >= PROGRESS_INTERVAL_MS || done == total) {
                lastReport[0] = now;
                callback.onProgress(requestId, type, total, done);
            }
        }
    }

    private static final class Sender extends Transfer {
        final String filesJson;
        final String authKey;
        final SendFilesCallback sendCallback;
        volatile ServerSocket server;
        volatile boolean streaming;

        Sender(String filesJson, String deviceId, String authKey, SendFilesCallback callback, int type) {
            super(callback, deviceId, type);
            this.filesJson = filesJson;
            this.authKey = authKey;
            this.sendCallback = callback;
        }

        @Override
        void transfer() throws IOException, JSONException {
            JSONArray paths = new JSONArray(filesJson);
            List<File> files = new ArrayList<>();
            Set<String> names = new HashSet<>();
            JSONArray fileList = new JSONArray();
            long total = 0;
            for (int i = 0; i < paths.length(); i++) {
                File file = new File(paths.getString(i));
                if (!file.isFile()) {
                    callback.onFailure("", type, ERROR_FILE, file.getPath());
                    return;
                }
                if (!names.add(file.getName())) {
                    callback.onFailure("", type, ERROR_NAME_CONFLICT, file.getName());
                    return;
                }
                files.add(file);
                fileList.put(new JSONObject().put("name", file.getName()).put("size", file.length()));
                total += file.length();
            }
            JSONObject info = new JSONObject()
                    .put("fileName", files.isEmpty() ? "" : files.get(0).getName())
                    .put("fileCount", files.size())
                    .put("totalSize", total)
                    .put("file", fileList);

            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : secret) {
                fingerprint.append(String.format("%02X", b));
            }
            server = new ServerSocket(0);
            if (stopped) {
                close(server);
                return;
            }
            sendCallback.onReady(ownerId, fingerprint.toString(), authKey == null ? "" : authKey,
                    server.getLocalPort());

            // Serves the first downloader that presents the fingerprint; others are turned away.
            DataInputStream in;
            while (true) {
                Socket candidate;
                try {
                    candidate = server.accept();
                } catch (IOException e) {
                    if (stopped) {
                        return;
                    }
                    throw e;
                }
                in = new DataInputStream(new BufferedInputStream(candidate.getInputStream()));
                DataOutputStream candidateOut = new DataOutputStream(
                        new BufferedOutputStream(candidate.getOutputStream()));
                try {
                    candidate.setSoTimeout(CONNECT_TIMEOUT_MS);
                    if (PROTOCOL.equals(in.readUTF()) && fingerprint.toString().equals(in.readUTF())) {
                        candidate.setSoTimeout(0);
                        socket = candidate;
                        synchronized (this) {
                            out = candidateOut;
                        }
                        break;
                    }
                    candidateOut.writeInt(ERROR_FINGERPRINT);
                    candidateOut.flush();
                } catch (IOException e) {
                    // a broken candidate does not end the offer
                }
                close(candidate);
            }
            close(server);

            requestId = UUID.randomUUID().toString();
            if (!sendCallback.onRequest(requestId, type, info.toString())) {
                abort(ERROR_PEER_REFUSED, null);
                return;
            }
            synchronized (this) {
                out.writeInt(0);
                out.writeUTF(requestId);
                out.writeInt(type);
                out.writeUTF(info.toString());
                out.flush();
            }
            int answer = in.readInt();
            if (answer != 0) {
                String reason = in.readUTF();
                if (!stopped) {
                    callback.onFailure(requestId, type, answer, reason);
                }
                return;
            }
            streaming = true;
            if (stopped) {
                abort(-ERROR_PEER_STOPPED, null);
                return;
            }
            callback.onStart(requestId, type, total);

            long done = 0;
            long[] lastReport = {0};
            byte[] buffer = new byte[CHUNK_SIZE];
            for (File file : files) {
                long remaining = file.length();
                InputStream input;
                try {
                    input = new FileInputStream(file);
                } catch (IOException e) {
                    abort(-ERROR_FILE, null);
                    callback.onFailure(requestId, type, ERROR_FILE, file.getPath());
                    return;
                }
                try {
                    // Exactly the listed size is sent, since the downloader counts on it.
                    while (remaining > 0) {
                        int read;
                        try {
                            read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        } catch (IOException e) {
                            read = -1;
                        }
                        if (read <= 0) {
                            abort(-ERROR_FILE, null);
                            callback.onFailure(requestId, type, ERROR_FILE, file.getPath());
                            return;
                        }
                        if (stopped) {
                            abort(-ERROR_PEER_STOPPED, null);
                            return;
                        }
                        // The downloader writes a code only to give up.
                        if (in.available() >= 4) {
                            int code = in.readInt();
                            callback.onFailure(requestId, type, code, in.readUTF());
                            return;
                        }
                        synchronized (this) {
                            out.writeInt(read);
                            out.write(buffer, 0, read);
                        }
                        remaining -= read;
                        done += read;
                        progress(total, done, lastReport);
                    }
                } finally {
                    close(input);
                }
            }
            synchronized (this) {
                out.flush();
            }
            // The downloader confirms with 0 once everything is written, or gives up with a code.
            int confirm = in.readInt();
            if (confirm != 0) {
                callback.onFailure(requestId, type, confirm, in.readUTF());
                return;
            }
            if (done != total) {
                progress(total, total, lastReport);
            }
            callback.onComplete(requestId, type, total);
        }

        @Override
        void stop() {
            stopped = true;
            close(server);
            // While streaming, the loop ends the transfer between two chunks.
            if (!streaming) {
                abort(-ERROR_PEER_STOPPED, null);
                close(socket);
            }
        }
    }

    private static final class Receiver extends Transfer {
        final String folder;
        final String ip;
        final int port;
        final String fingerprint;
        volatile boolean finished;

        Receiver(String folder, String ip, int port, String fingerprint, FileTransferCallback callback) {
            super(callback, null, 0);
            this.folder = folder;
            this.ip = ip;
            this.port = port;
            this.fingerprint = fingerprint;
        }

        @Override
        void transfer() throws IOException, JSONException {
            Socket connection = new Socket();
            socket = connection;
            connection.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            synchronized (this) {
                out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                out.writeUTF(PROTOCOL);
                out.writeUTF(fingerprint == null ? "" : fingerprint);
                out.flush();
            }
            int status = in.readInt();
            if (status != 0) {
                if (!stopped) {
                    callback.onFailure(requestId, type, Math.abs(status),
                            status == ERROR_FINGERPRINT ? "wrong fingerprint" : "ended by the sender");
                }
                return;
            }
            requestId = in.readUTF();
            type = in.readInt();
            String requestInfo = in.readUTF();
            JSONObject info = new JSONObject(requestInfo);
            JSONArray fileList = info.getJSONArray("file");
            long total = info.getLong("totalSize");
            List<File> targets = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for (int i = 0; i < fileList.length(); i++) {
                JSONObject item = fileList.getJSONObject(i);
                String name = new File(item.getString("name")).getName();
                if (name.isEmpty() || name.equals("..") || name.equals(".")) {
                    giveUp(ERROR_FILE, item.getString("name"));
                    return;
                }
                if (name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
                    giveUp(ERROR_NAME_TOO_LONG, name);
                    return;
                }
                targets.add(new File(folder, name));
                sizes.add(item.getLong("size"));
            }

            boolean accepted = callback.onRequest(requestId, type, requestInfo);
            if (stopped) {
                return;
            }
            if (!accepted) {
                giveUp(ERROR_PEER_REFUSED, "refused by the downloader");
                return;
            }
            synchronized (this) {
                out.writeInt(0);
                out.flush();
            }
            callback.onStart(requestId, type, total);

            long done = 0;
            long[] lastReport = {0};
            byte[] buffer = new byte[CHUNK_SIZE];
            for (int i = 0; i < targets.size(); i++) {
                File target = targets.get(i);
                long remaining = sizes.get(i);
                OutputStream output;
                try {
                    File parent = target.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    output = new BufferedOutputStream(new FileOutputStream(target));
                } catch (IOException e) {
                    abort(ERROR_FILE, target.getName());
                    callback.onFailure(requestId, type, ERROR_FILE, target.getPath());
                    return;
                }
                try {
                    while (remaining > 0) {
                        int length;
                        try {
                            length = in.readInt();
                        } catch (IOException e) {
                            if (stopped) {
                                return;
                            }
                            throw e;
                        }
                        if (length < 0) {
                            callback.onFailure(requestId, type, -length, "ended by the sender");
                            return;
                        }
                        if (length > buffer.length || length > remaining) {
                            throw new IOException("bad chunk length " + length);
                        }
                        in.readFully(buffer, 0, length);
                        try {
                            output.write(buffer, 0, length);
                        } catch (IOException e) {
                            abort(ERROR_FILE, target.getName());
                            callback.onFailure(requestId, type, ERROR_FILE, target.getPath());
                            return;
                        }
                        remaining -= length;
                        done += length;
                        if (stopped) {
                            return;
                        }
                        progress(total, done, lastReport);
                    }
                } finally {
                    close(output);
                    if (remaining > 0) {
                        target.delete();
                    }
                }
            }
            synchronized (this) {
                finished = true;
                out.writeInt(0);
                out.flush();
            }
            if (done != total) {
                progress(total, total, lastReport);
            }
            callback.onComplete(requestId, type, total);
        }

        /** Refuses the offer with a code, and reports the same code here. */
        private void giveUp(int code, String reason) {
            abort(code, reason);
            callback.onFailure(requestId, type, code, reason);
        }

        @Override
        void stop() {
            synchronized (this) {
                if (stopped || finished) {
                    return;
                }
                stopped = true;
                if (out == null) {
                    close(socket);
                    return;
                }
            }
            // Read as the answer to the offer, or between chunks; the sender then closes.
            abort(ERROR_PEER_STOPPED, "ended by the downloader");
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
