/*
 * Maintains a binding to the desktop core service and reports its life cycle to CoreListeners. The
 * constructor records whether that service exists as a system package; if not, scheduleBind does
 * nothing, so no bind is ever tried. Binding happens in retryTask, which scheduleBind posts on a
 * main-looper handler; each run makes at most one bindService call and counts it in retryCount.
 * The ServiceConnection callbacks reset or advance that count, notify listeners from a copy of the
 * set, and post the task again after the binding dies or disconnects.
 */
package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import androidx.core.content.ContextCompat;

import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.mobiledesktop.core.IMotoDesktopManager;

import app.common.text.util.StringUtils;

import java.util.HashSet;

public class DesktopCoreManager {
    public static DesktopCoreManager instance;
    /**
     * Static so retryTask and the connection callbacks can reach it; set in the constructor.
     */
    public static Context appContext;
    public IMotoDesktopManager desktopManager;
    public Handler handler;
    /**
     * True only from onServiceConnected until the next disconnect or binding death. It guards
     * unbindService and stops retryTask from binding again.
     */
    public boolean bound;
    /**
     * Set only in the constructor; when false, scheduleBind returns at once.
     */
    public boolean coreExists;
    public ServiceConnection connection = new ServiceConnection() {

        public void onBindingDied(ComponentName name) {
            AppLog.debug("MotoDesktopCoreManager", "onBindingDied");
            DesktopCoreManager.this.desktopManager = null;
            DesktopCoreManager.this.bound = false;
            // The dead binding stays registered until unbound, so it is dropped before binding anew.
            DesktopCoreManager.appContext.unbindService(DesktopCoreManager.this.connection);
            // Posted after unbinding so the next attempt starts a fresh binding; with retryCount
            // at 0, as it is after a connect, it runs without delay.
            DesktopCoreManager.this.scheduleBind();
            HashSet<CoreListener> listenersCopy;
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove itself without disturbing the loop.
            synchronized (DesktopCoreManager.this.listeners) {
                listenersCopy = new HashSet<>(DesktopCoreManager.this.listeners);
            }
            for (CoreListener listener : listenersCopy) {
                listener.onCoreBindingDied();
            }
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.debug("MotoDesktopCoreManager", "mMotoDesktopManager onServiceConnected");
            IMotoDesktopManager manager;
            if (service == null) {
                manager = null;
            } else {
                IInterface iInterface = service.queryLocalInterface("com.motorola.mobiledesktop.core.IMotoDesktopManager");
                // A binder from the same process yields the local object; otherwise calls go
                // through the generated Proxy.
                manager = iInterface != null && iInterface instanceof IMotoDesktopManager ? (IMotoDesktopManager) iInterface
                        : new IMotoDesktopManager.Stub.Proxy(service);
            }
            DesktopCoreManager.this.desktopManager = manager;
            AppLog.debug("MotoDesktopCoreManager", "mMotoDesktopManager =" + DesktopCoreManager.this.desktopManager);
            DesktopCoreManager.this.bound = true;
            // The service is bound, so any pending attempt is cancelled; had it run, bound being
            // true would only have reset the count.
            DesktopCoreManager.this.handler.removeCallbacks(DesktopCoreManager.this.retryTask);
            DesktopCoreManager.this.retryCount = 0;
            HashSet<CoreListener> listenersCopy;
            synchronized (DesktopCoreManager.this.listeners) {
                listenersCopy = new HashSet<>(DesktopCoreManager.this.listeners);
            }
            for (CoreListener listener : listenersCopy) {
                listener.onCoreConnected();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            AppLog.debug("MotoDesktopCoreManager", "onServiceDisconnected");
            DesktopCoreManager.this.performServiceDisconnected();
            // performServiceDisconnected already posted retryTask. resetRetries cancels that post
            // and zeroes the count, so the scheduleBind after it posts the task with no delay.
            DesktopCoreManager.resetRetries(DesktopCoreManager.this);
            DesktopCoreManager.this.scheduleBind();
        }
    };
    public HashSet<CoreListener> listeners = new HashSet<>();
    /**
     * Bind attempts since the last reset. Any value above 5 stops binding, and 6 is also set when
     * the permission is missing.
     */
    public int retryCount = 0;
    /**
     * Makes one attempt per run and never reposts itself; further attempts come only from
     * scheduleBind.
     */
    public final Runnable retryTask = new Runnable() {

        public void run() {
            AppLog.info("MotoDesktopCoreManager", "bCoreServiceReady:" + DesktopCoreManager.this.bound + "mRetryCount:" + DesktopCoreManager.this.retryCount);
            // Without the desktop access permission, the count is forced past the limit and no
            // bind is tried. If a later run finds the permission granted, the count of 6 sends it
            // to the limit branch, which logs and resets to 0 without binding.
            if (ContextCompat.checkSelfPermission(DesktopCoreManager.appContext, "com.motorola.permission.ACCESS_DESKTOP") != PackageManager.PERMISSION_GRANTED) {
                AppLog.debug("MotoDesktopCoreManager", "no com.motorola.permission.ACCESS_DESKTOP");
                DesktopCoreManager.this.retryCount = 6;
            } else if (!DesktopCoreManager.this.bound && DesktopCoreManager.this.retryCount <= 5) {
                AppLog.info("MotoDesktopCoreManager", "bindCoreService");
                DesktopCoreManager.this.retryCount = DesktopCoreManager.this.retryCount + 1;
                Intent i = new Intent();
                i.setComponent(ComponentName.unflattenFromString("com.motorola.mobiledesktop.core/com.motorola.mobiledesktop.core.MotoDesktopService"));
                try {
                    // A thrown exception is only logged and leaves bound false.
                    DesktopCoreManager.appContext.bindService(i, DesktopCoreManager.this.connection, Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES);
                } catch (Exception e) {
                    StringUtils.logException("bind failure: ", e, "MotoDesktopCoreManager");
                }
            } else {
                // Reached when already bound or past the limit; only the limit case logs, and both
                // reset the count.
                if (DesktopCoreManager.this.retryCount > 5) {
                    AppLog.error("MotoDesktopCoreManager", "failed to bind service with max retries");
                }
                DesktopCoreManager.resetRetries(DesktopCoreManager.this);
            }
        }
    };

    public interface CoreListener {
        void onCoreBindingDied();

        void onCoreConnected();

        void onCoreDisconnected();
    }

    public static DesktopCoreManager getInstance(Context context) {
        if (instance == null) {
            // Double-checked, so calls after creation skip the lock.
            synchronized (DesktopCoreManager.class) {
                if (instance == null) {
                    instance = new DesktopCoreManager(context);
                }
            }
        }
        return instance;
    }

    public DesktopCoreManager(Context context) {
        AppLog.debug("MotoDesktopCoreManager", "construction");
        appContext = context.getApplicationContext();
        // Bound to the main looper, so retryTask runs on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.coreExists = false;
        // Service info is looked up only for a system package; a missing component logs its stack
        // trace and leaves coreExists false.
        if (CommonUtils.isSystemPackage(appContext, "com.motorola.mobiledesktop.core")) {
            ComponentName componentName = ComponentName.unflattenFromString("com.motorola.mobiledesktop.core/com.motorola.mobiledesktop.core.MotoDesktopService");
            ServiceInfo siCore = null;
            try {
                PackageManager pm = appContext.getPackageManager();
                siCore = pm.getServiceInfo(componentName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (siCore != null) {
                this.coreExists = true;
            }
        }
        AppLog.debug("MotoDesktopCoreManager", "isMotoDesktopCoreExist bExist=" + this.coreExists);
        scheduleBind();
    }

    private void performServiceDisconnected() {
        HashSet<CoreListener> listenersCopy;
        AppLog.debug("MotoDesktopCoreManager", "performServiceDisconnected");
        // Only a live binding is unbound; listeners hear onCoreDisconnected either way.
        if (this.bound) {
            AppLog.debug("MotoDesktopCoreManager", "unBindService");
            appContext.unbindService(this.connection);
            this.desktopManager = null;
            this.bound = false;
        }
        synchronized (this.listeners) {
            listenersCopy = new HashSet<>(this.listeners);
        }
        for (CoreListener listener : listenersCopy) {
            listener.onCoreDisconnected();
        }
        scheduleBind();
    }

    public final void scheduleBind() {
        if (!this.coreExists) {
            return;
        }
        // Removing first keeps at most one retryTask pending.
        this.handler.removeCallbacks(this.retryTask);
        // The first attempt runs at once, retries after a short delay.
        this.handler.postDelayed(this.retryTask, this.retryCount == 0 ? 0 : 100);
    }

    /**
     * Used by onServiceDisconnected and retryTask. It cancels the pending attempt, then zeroes the
     * count, so the next scheduleBind posts with no delay.
     */
    public static void resetRetries(DesktopCoreManager mgr) {
        mgr.handler.removeCallbacks(mgr.retryTask);
        mgr.retryCount = 0;
    }
}
