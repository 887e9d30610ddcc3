/*
 * Runs on the log flush thread's looper. A FLUSH_MSG_EVENT message, which the log worker
 * schedules, makes the worker's owning Log2Files flush and possibly switch its file; messages with
 * other codes are ignored.
 */
package app.remote.decoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class FlushHandler extends Handler
{
    public final Log2Files.WorkerRunnable worker;

    public FlushHandler(Log2Files.WorkerRunnable worker, Looper looper)
    {
        super(looper);
        this.worker = worker;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case Log2Files.FLUSH_MSG_EVENT:
                Log.d("Log2Files","WorkerRunnable ,flush");
                Log2Files.flushCache(worker.getOwner());
                break;
        }
    }
}
