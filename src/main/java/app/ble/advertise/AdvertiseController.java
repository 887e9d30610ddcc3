/*
 * Decides whether BLE advertising runs, gating each start on a strategy, the needRestart flag and,
 * for the unlock-only strategy, the keyguard state. changeStrategy stores the strategy and device
 * id and then calls tryStartAdvertising, which starts through the base class or, while a previous
 * stop is still in progress, posts MSG_STOPPING_WAITING to retry 60 ms later. Screen events reach
 * onScreenStatusChanged, which starts or stops advertising only under the unlock-only strategy.
 * Disabling and release clear the handler queue before stopping, so no queued start outlives them.
 * Bluetooth off drops local state without calling the stack, and Bluetooth on goes through the
 * same start gates.
 */
package app.ble.advertise;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;

import app.ble.common.BleUtils;
import app.ble.common.LogHelper;

import common.text.TextBuilders;

import java.util.Objects;

// 广播状态控制类，按策略和屏幕状态启停广播
public class AdvertiseController extends BaseAdvertise implements CapabilityManager.CapabilityListener {
    /**
     * Used for this class's own log lines and also returned from getLogTag.
     */
    private static final String TAG = "ReadyForAdvertise";
    /**
     * Under this strategy onScreenStatusChanged ignores screen events, so tryStartAdvertising only
     * checks needRestart and the stopping state.
     */
    private static final int STRATEGY_DEFAULT = 2;
    // 仅在解锁状态下广播
    private static final int STRATEGY_UNLOCK_ONLY = 3;
    // 停止广播
    private static final int STRATEGY_DISABLE_ALL = 4;
    // 启动策略
    public int strategy = STRATEGY_DEFAULT;
    // 是否可以启动广播
    public boolean needRestart = false;
    // 更新广播数据失败时为 true
    public boolean pendingAdvertiseData = false;
    public boolean pendingScanResponseData = false;

    /**
     * The three system services are read on each screen event to get the interactive, keyguard and
     * default-display state.
     */
    public PowerManager mPowerManager;
    public KeyguardManager mKeyguardManager;
    public DisplayManager mDisplayManager;
    /**
     * Created with this controller as its listener; release unregisters its observers and
     * receivers.
     */
    public CapabilityManager helper;
    /**
     * Posted by tryStartAdvertising with a 60 ms delay while a stop is still running, and answered
     * in handleAdvertiseMessage.
     */
    private static final int MSG_STOPPING_WAITING = 1;

    public AdvertiseController(Context context, BluetoothManager bluetoothManager) {
        super(context, bluetoothManager);
        mPowerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        mKeyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        mDisplayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        helper = new CapabilityManager(this.context, this);
    }

    @Override
    public void handleAdvertiseMessage(Message msg) {
        switch (msg.what) {
            case MSG_STOPPING_WAITING:
                LogHelper.logWarn(TAG, "MSG_STOPPING_WAITING");
                // Starts through the base class directly, without checking needRestart or the
                // strategy again; removing all handler messages in changeStrategy and release
                // keeps a queued retry from starting after advertising was disabled or released.
                super.startAdvertise();
                break;
            default:
                LogHelper.logDebug(TAG,
                        TextBuilders.newBuilder("received an unkown message : ").append(msg.what).toString());
                break;
        }

    }

    @Override
    public boolean startAdvertise() {
        return super.startAdvertise();
    }

    @Override
    public boolean stopAdvertise() {
        return super.stopAdvertise();
    }

    /**
     * Example: changeStrategy(3, id) stores 3, passes the id to the helper, sets needRestart and
     * tries to start; if the keyguard is locked tryStartAdvertising returns early and a later
     * screen event must start it. With 4 the method returns before the device id is passed on.
     */
    public void changeStrategy(int newStrategy, byte[] deviceIdBytes) {
        LogHelper.logInfo(TAG, TextBuilders.newBuilderWith("changeReadyForStrategy new strategy:", newStrategy,
                " last strategy:").append(strategy).append(" deviceId:")
                .append(BleUtils.toHex(deviceIdBytes, "")).toString());
        if (newStrategy == STRATEGY_DISABLE_ALL) {
            strategy = newStrategy;
            // Drop any queued retry or restart, or a pending MSG_STOPPING_WAITING or ARC restart
            // would start advertising again after it was disabled.
            handler.removeCallbacksAndMessages(null);
            needRestart = false;
            super.stopAdvertise();
            return;
        }
        strategy = newStrategy;
        // The current advertising state is passed along with the new id.
        helper.changeDeviceId(deviceIdBytes, advertising.get());
        // Set before the start attempt, because tryStartAdvertising returns at once while
        // needRestart is false.
        needRestart = true;
        tryStartAdvertising();
    }

    /**
     * Only starts, when the default display is on, the device is interactive and the keyguard is
     * unlocked; otherwise it does nothing and does not stop advertising.
     */
    public final void handleScreenOn() {
        boolean isLock = mKeyguardManager.isKeyguardLocked();
        boolean isScreenOn = mPowerManager.isInteractive();
        boolean isDisplayOn = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_ON;
        LogHelper.logInfo(TAG, "handleScreenOn locked:" + isLock
                + " displayOn:" + isDisplayOn + " screenOn:" + isScreenOn);
        if (isDisplayOn && isScreenOn && !isLock) {
            tryStartAdvertising();
        }
    }

    /**
     * Stops without clearing needRestart or the handler queue, so a later screen event or
     * onBluetoothOn can start advertising again.
     */
    public void pauseAdvertising() {
        super.stopAdvertise();
    }

    /**
     * Only pushes new data when advertising is already running and needRestart is set. A failed
     * update is recorded in pendingAdvertiseData and applied once the advertising set starts.
     */
    @Override
    public void onCapabilityChanged() {
        LogHelper.logInfo(TAG, TextBuilders.newBuilder("onCapabilityChanged needRestart:").append(needRestart)
                .append(" state:").append(advertising.get()).toString());
        // pendingAdvertiseData is overwritten on each attempt, so a later successful update clears
        // an earlier failure.
        if (advertising.get() && needRestart) {
            pendingAdvertiseData = !this.updateAdvertisingData();
        }
    }

    @Override
    public void onScreenStatusChanged(int event) {
        LogHelper.logInfo(TAG, TextBuilders.newBuilder("onScreenStatusChanged needRestart:").append(needRestart)
                .append(" event:").append(event).append(" lock:").append(mKeyguardManager.isKeyguardLocked())
                .append(" mStrategy:").append(strategy).append(" state:").append(advertising.get()).toString());
        // Only STRATEGY_UNLOCK_ONLY reacts to events; every other strategy leaves advertising as
        // it is.
        switch (strategy) {
            case STRATEGY_UNLOCK_ONLY:
                LogHelper.logInfo(TAG, "device unlock strategy");
                switch (event) {
                    // Events 2 and 0 both need the display on, the device interactive and the
                    // keyguard unlocked.
                    case 2:
                        handleScreenOn();
                        break;
                    case 0:
                        handleScreenOn();
                        break;
                    case 3:
                        boolean isKeyguardLock = mKeyguardManager.isKeyguardLocked();
                        boolean isScreenOn = mPowerManager.isInteractive();
                        boolean isDisplayOn = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_ON;
                        LogHelper.logInfo(TAG, "handleDisplayOn locked:" + isKeyguardLock
                                + " displayOn:" + isDisplayOn + " screenOn:" + isScreenOn);
                        // For event 3 the display state is only logged; starting needs just an
                        // interactive, unlocked device.
                        if (isScreenOn && !isKeyguardLock) {
                            tryStartAdvertising();
                        }
                        break;
                    case 1:
                        boolean isScreenOff = !mPowerManager.isInteractive();
                        boolean isKeyguardLock2 = mKeyguardManager.isKeyguardLocked();
                        LogHelper.logInfo(TAG, "handleScreenOff locked:" + isKeyguardLock2 + " screenOff:" + isScreenOff);
                        // Event 1 stops when the device is locked or no longer interactive,
                        // whichever is true first.
                        if (isKeyguardLock2 || isScreenOff) {
                            super.stopAdvertise();
                        }
                        break;
                    case 4:
                        boolean isDisplayOff = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_OFF;
                        boolean isKeyguardLock3 = mKeyguardManager.isKeyguardLocked();
                        boolean isScreenOff2 = !mPowerManager.isInteractive();
                        LogHelper.logInfo(TAG, "handleDisplayOff locked:" + isKeyguardLock3
                                + " displayOff:" + isDisplayOff + " screenOff:" + isScreenOff2);
                        // Event 4 stops when locked or when the default display is off; the
                        // interactive state is only logged here.
                        if (isKeyguardLock3 || isDisplayOff) {
                            super.stopAdvertise();
                        }
                        break;
                    default:
                        break;
                }
            case STRATEGY_DEFAULT:
            case STRATEGY_DISABLE_ALL:
            default:
                break;
        }
    }

    public void tryStartAdvertising() {
        // Example: with strategy 3, needRestart true and the keyguard locked, this returns without
        // starting; with strategy 2 the lock state is not checked.
        if (!needRestart || strategy == STRATEGY_DISABLE_ALL ||
                (strategy == STRATEGY_UNLOCK_ONLY && mKeyguardManager.isKeyguardLocked())) {
            return;
        }
        // While the base class is still stopping, starting is deferred by a delayed message rather
        // than attempted now.
        if (stopping) {
            LogHelper.logWarn(TAG, "advertise is stopping wait");
            handler.sendEmptyMessageDelayed(MSG_STOPPING_WAITING, 60L);
        } else {
            super.startAdvertise();
        }
    }

    /**
     * The retry and any ARC restart are removed before stopping so they cannot restart advertising
     * after release.
     * Receivers are unregistered only once, guarded by the registered flag, which is cleared
     * first.
     */
    public void release() {
        LogHelper.logInfo(TAG, "release:");
        handler.removeCallbacksAndMessages(null);
        super.stopAdvertise();
        // The registered flag is cleared before unregistering, so a second release takes the
        // already-unregistered branch.
        CapabilityManager helper = this.helper;
        if (!helper.registered.get()) {
            LogHelper.logInfo("ReadyForAdvertiseHelper", "already unregister");
        } else {
            helper.registered.set(false);
            helper.nameObserver.unregister(helper.context);
            helper.screenReceiver.unregister(helper.context);
            CapabilityManager.PackageChangeReceiver receiver = helper.packageReceiver;
            Context helperContext = helper.context;
            // Throws NullPointerException if packageReceiver is null; by then the flag is already
            // false and the other two are unregistered.
            Objects.requireNonNull(receiver);
            helperContext.unregisterReceiver(receiver);
        }
    }

    /**
     * Bluetooth is turning off and takes the advertising set with it, so the state is dropped
     * without calling the stack; needRestart stays for onBluetoothOn.
     */
    public void onBluetoothOff() {
        LogHelper.logInfo(TAG, "onBluetoothOff");
        advertising.set(false);
        stopping = false;
        advertisingSet = null;
    }

    /**
     * Resumes only if needRestart is still set from an earlier changeStrategy and the strategy
     * gates pass.
     */
    public void onBluetoothOn() {
        LogHelper.logInfo(TAG, "onBluetoothOn");
        tryStartAdvertising();
    }

    /**
     * Nothing happens when a stop completes; a start requested during stopping is retried through
     * MSG_STOPPING_WAITING instead.
     */
    @Override
    public void onAdvertisingStopped() {

    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
