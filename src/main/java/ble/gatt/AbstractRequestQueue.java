/*
 * Runs GATT requests one after another for a peer: enqueueRequest either executes a request at
 * once or appends it to a pending queue, and executeRequest marks it current and hands it to a
 * single-thread executor that calls the subclass's performRequest. The subclass reports the
 * outcome through completeRequest, which posts the result to the request's callback on the main
 * thread. On success the next pending request starts once the running count reaches zero; on
 * failure every pending request is failed with the same code. Only completeRequest lowers
 * runningCount, so a request that never completes holds back the queue.
 */
package ble.gatt;

import android.os.Handler;
import android.os.Looper;

import app.ble.common.LogHelper;

import common.text.TextBuilders;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractRequestQueue {
    // 单线程执行器，用于执行请求
    public final ExecutorService executor;
    /**
     * Read by DispatchTask when it runs, not when the request was queued.
     */
    public int type;
    public String address;
    /**
     * Guards the pending queue, runningCount and currentRequest; executeRequest and runNextPending
     * do not lock and are called with it already held.
     */
    public Object lock = new Object();
    // 主线程 handler，用于投递回调结果
    public final Handler mainHandler;
    // 等待执行的Gatt 请求
    public final Queue<BleGattRequest> pendingQueue;
    // 当前执行的请求
    public BleGattRequest currentRequest;
    // 具体执行逻辑
    public abstract void performRequest(int type, byte[] payload);

    public AbstractRequestQueue() {
        this.pendingQueue = new ArrayDeque<>();
        // One thread, so performRequest calls run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.runningCount = 0;
    }
    // 任务入队列
    // 已连接且没有等待或运行中的请求时立刻执行，否则进入等待队列
    public void enqueueRequest(String tag, BleGattRequest gattRequest, boolean isConnected) {
        synchronized (this.lock) {
            LogHelper.logInfo(tag, "Pending queue = " + this.pendingQueue.size() + ", mRunningRequestCount = " + this.runningCount + ", isConnected = " + isConnected);
            // 若当前有连接，并且等待执行的pendingQueue数量为0，且当前没有执行的任务
            if (isConnected && this.pendingQueue.size() <= 0 && this.runningCount <= 0) {
                LogHelper.logInfo(tag, "Add request to running queue.");
                // 直接执行
                executeRequest(tag, gattRequest);
            } else {
                LogHelper.logInfo(tag, "Add request to pending queue.");
                // 等待执行
                this.pendingQueue.add(gattRequest);
                // Covers requests queued while disconnected. Example: two requests wait, a third
                // arrives while connected with nothing running; it is appended and the oldest runs
                // first, keeping order.
                if (isConnected && this.runningCount <= 0) {
                    LogHelper.logWarn(tag, "Nothing's running but queue's not empty");
                    runNextPending(tag);
                }
            }
        }
    }
    /**
    * 在线程池中执行请求
    */
    public void executeRequest(String tag, BleGattRequest gattRequest) {
        LogHelper.logInfo(tag, TextBuilders.newBuilder("Execute request in running queue, current running request count = ").append(this.runningCount).toString());
        // 立刻执行的话，则作为当前执行的任务
        this.currentRequest = gattRequest;
        // Raised here and lowered only in completeRequest.
        this.runningCount++;
        this.executor.execute(new DispatchTask(this, gattRequest));
    }

    // 请求完成，回调结果；失败时等待中的请求也一并回调失败
    public void completeRequest(String tag, int resultCode) {
        synchronized (this.lock) {
            if (this.currentRequest != null) {
                this.mainHandler.post(new CallbackResultTask(this.currentRequest.callback, tag, resultCode));
                this.currentRequest = null;
            }
            if (resultCode == 0) {
                LogHelper.logInfo(tag, "Current running request count = " + this.runningCount);
                // Example: one request running and succeeding gives remaining 0, so the next
                // pending request is started.
                int remaining = this.runningCount - 1;
                this.runningCount = remaining;
                if (remaining <= 0) {
                    runNextPending(tag);
                }
            } else {
                LogHelper.logInfo(tag, "If there are pending requests, mark them as failed.");
                // After a failure the count is reset to 0, so the next connected enqueue runs
                // immediately.
                this.runningCount = 0;
                while (this.pendingQueue.size() > 0) {
                    this.mainHandler.post(new CallbackResultTask(this.pendingQueue.remove().callback, tag, resultCode));
                }
            }
        }
    }
    // 取出下一个等待的请求执行
    public void runNextPending(String tag) {
        LogHelper.logInfo(tag, TextBuilders.newBuilder("Move pending request to running: remain ").append(this.pendingQueue.size()).toString());
        // With an empty queue nothing runs and runningCount stays as it is.
        if (this.pendingQueue.size() > 0) {
            BleGattRequest next = this.pendingQueue.remove();
            executeRequest(tag, next);
        }
    }
    // 运行中的请求数
    public int runningCount;
}
