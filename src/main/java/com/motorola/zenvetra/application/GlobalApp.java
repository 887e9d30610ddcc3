/*
 * Sets up app-wide state at process start and tracks whether any activity is on screen. onCreate
 * publishes the static appContext, creates the log-file singleton and a single-thread executor,
 * initializes the manager singletons, and queues BLE initialization and the paired-device check to
 * run in order off the main thread. A lifecycle tracker counts started activities to detect
 * foreground and background transitions. On entering the foreground it binds the BLE service,
 * queues StartBleServiceTask and starts the mDNS server when the device is visible; on going to
 * the background it may stop mDNS and queues StopAdvertiseTask.
 */
package com.motorola.zenvetra.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import app.ble.broadcast.BleBroadcastHelper;
import app.valtara.CheckPairedDevicesTask;
import app.core.assist.startup.InitBleTask;
import app.valtara.StartBleServiceTask;
import app.valtara.StopAdvertiseTask;
import app.connect.service.FileExServiceHelper;
import app.connect.service.HotspotServiceHelper;
import app.connect.service.RdpServiceHelper;
import app.connect.service.RemoteClipboardManager;
import app.device.BleServiceManager;
import app.device.DesktopCoreManager;
import app.device.DiscoveryManager;
import app.mdns.gatt.MdnsManager;
import app.remote.decoder.Log2Files;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.readyforassist.clipboard.PhotosContentJob;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalApp extends com.freerdp.freerdpcore.application.GlobalApp implements ViewModelStoreOwner {
  public static Context appContext;
  public static boolean inForeground;
  public static SoftReference<Activity> currentActivityRef;

  public ViewModelStore viewModelStore;
  public ExecutorService executor;
  public DisplayMetrics realMetrics = new DisplayMetrics();

  public DisplayManager displayManager;

  public static Activity getActivityContext() {
    return currentActivityRef != null ? currentActivityRef.get() : null;
  }

  @Override
  public ViewModelStore getViewModelStore() {
    return viewModelStore;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // appContext is assigned first because later steps, such as
    // startChangeDeviceIdAlarm(appContext), and the tracker read the static field.
    Context context = appContext = getApplicationContext();
    // The double-checked lock creates the log-file instance only once, even if another thread
    // reaches this point at the same time.
    if (Log2Files.instance == null) {
      synchronized (Log2Files.class) {
        if (Log2Files.instance == null) {
          Log2Files.instance = new Log2Files(context);
        }
      }
    }
    AppLog.debug("GlobalApp", "onCreate ");
    // A single worker thread runs the submitted tasks strictly in submission order, so InitBleTask
    // finishes before CheckPairedDevicesTask starts, and later start and stop advertise tasks
    // queue behind them.
    executor = Executors.newSingleThreadExecutor();
    DesktopCoreManager.getInstance(this);
    viewModelStore = new ViewModelStore();

    DiscoveryManager.getInstance(this);
    FileExServiceHelper.getInstance(this);
    HotspotServiceHelper.getInstance(this);
    RdpServiceHelper.getInstance(this);
    RemoteClipboardManager.getInstance(this);

    executor.submit(new InitBleTask(this));

    PhotosContentJob.scheduleJob(this);

    executor.submit(new CheckPairedDevicesTask(this));

    registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

    MdnsManager.getInstance(this);
    BleServiceManager.getInstance(this);
    BleBroadcastHelper.startChangeDeviceIdAlarm(appContext);

    // Android creates activities only after Application.onCreate returns, so the listener and
    // tracker that dereference displayManager see it already set.
    displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
  }

  /**
   * Only changes to the display from getCurrentDisplayId refresh the metrics; the same realMetrics
   * object is filled in place and passed to setRealMetrics.
   */
  public final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
    @Override
    public void onDisplayChanged(int displayId) {
      if (displayId == getCurrentDisplayId()) {
        displayManager.getDisplay(displayId).getRealMetrics(realMetrics);
        setRealMetrics(realMetrics);
      }
    }

    @Override
    public void onDisplayAdded(int i) {
    }

    @Override
    public void onDisplayRemoved(int i) {
    }
  };

  /**
   * startedCount counts activities between onStart and onStop, so its 0 to 1 and 1 to 0
   * transitions mark the whole app entering the foreground or background.
   */
  public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public int startedCount = 0;

    /** The application this tracker belongs to, for tasks the tracker hands it to. */
    public GlobalApp app() {
      return GlobalApp.this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      AppLog.debug("GlobalApp", "onActivityCreated activity = " + activity.getClass().getName());

      // The check compares exact class names, so a subclass of ReadyForMainActivity would not
      // match.
      if (activity.getClass().getName().equals(ReadyForMainActivity.class.getName())) {
        setMainActivityStatus(true);
        mWindowManager.getDefaultDisplay().getRealMetrics(realMetrics);
        setRealMetrics(realMetrics);

        // With a null handler, callbacks arrive on the looper of the calling thread, which is the
        // main thread for lifecycle callbacks.
        displayManager.registerDisplayListener(displayListener, null);
      }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      AppLog.debug("GlobalApp", "onActivityDestroyed activity = " + activity);
      if (activity.getClass().getName().equals(ReadyForMainActivity.class.getName())) {
        setMainActivityStatus(false);
        displayManager.unregisterDisplayListener(displayListener);
      }
    }

    @Override
    public void onActivityPaused(Activity activity) {
      AppLog.debug("GlobalApp", "onActivityPaused activity = " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      AppLog.debug("GlobalApp", "onActivityResumed activity = " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      AppLog.debug("GlobalApp", "onActivitySaveInstanceState activity = " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
      AppLog.debug("GlobalApp", "onActivityStarted count = " + startedCount + ",  activity = " + activity);
      inForeground = true;
      // A soft reference lets the activity be reclaimed under memory pressure, so
      // getActivityContext can return null even while inForeground is true.
      currentActivityRef = new SoftReference<>(activity);
      if (++startedCount == 1) { // go to foreground
        AppLog.debug("GlobalApp", "foreground");
        BleServiceManager service = BleServiceManager.getInstance(appContext);
        service.bindBleService();
        // The tracker itself is passed, and the task can reach the application through app().
        executor.submit(new StartBleServiceTask(this));

        if (CommonUtils.isDeviceVisible(appContext)) {
          MdnsManager.getInstance(appContext).startServer();
        }
      }
    }

    @Override
    public void onActivityStopped(Activity activity) {
      AppLog.debug("GlobalApp", "onActivityStopped count=" + startedCount + ", activity = " + activity);
      if (--startedCount == 0) { // go to background
        inForeground = false;
        currentActivityRef = null;

        // When the last activity stops only for a configuration change such as rotation, the mDNS
        // server keeps running and StopAdvertiseTask receives needStop false.
        boolean needStop = !activity.isChangingConfigurations();

        AppLog.debug("GlobalApp", "background" + " needStop broadcast:" + needStop);

        if (needStop) {
          MdnsManager.getInstance(appContext).stopServer();
        }

        executor.submit(new StopAdvertiseTask(this, needStop));
      }
    }
  }

}
