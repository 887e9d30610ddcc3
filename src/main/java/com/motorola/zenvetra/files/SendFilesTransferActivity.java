/*
 * Lets the user pick a nearby device and send it the files or text that another app shared with
 * this one. onCreate reads the share intent into shareUris or sharedText, builds the bottom sheet
 * with a horizontal device list, registers a BLE service state listener and a transfer observer,
 * and installs the text result listener for text shares. checkPermissions, run on window focus and
 * on BLE service connection, binds the BLE service if needed and starts combined BLE and mDNS
 * discovery through the DiscoveryManager singleton. updateDeviceView redraws the list, the
 * searching animation and the page dots from deviceList. A tap sends text directly or hands the
 * files to shareFilesAndInvite. Discovery stops in onPause and on BLE disconnection, and onDestroy
 * removes what onCreate registered.
 */
package com.motorola.zenvetra.files;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.connect.service.FileExServiceHelper;
import app.device.BleServiceManager;
import app.device.DiscoveryManager;
import app.device.StopBleDiscoveryTask;
import app.device.StopMdnsDiscoveryTask;
import app.filesend.ui.FileNameErrorToastRunnable;
import app.filesend.ui.FileNameToastRunnable;
import app.filesend.ui.FileTransferStateListener;
import app.filesend.ui.FilesSendPrepareModel;
import app.filesend.ui.InviteConnectAction;
import app.filesend.ui.MoveFilesToCacheTask;
import app.filesend.ui.SendFilesAdapter;
import app.filesend.ui.SendTextResultListener;
import app.filesend.ui.SendFilesCloseClickListener;
import app.filesend.ui.SendFilesDiscoveryCallback;
import app.filesend.ui.SendFilesSettingsClickListener;
import app.filesend.ui.SendFilesStateCacheViewModel;
import app.filesend.ui.ThumbnailLoadListener;
import app.mdns.gatt.MdnsManager;
import app.ui.binding.CardListBinding;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;
import app.util.FinishActivityClickListener;
import app.util.OpenSettingsClickListener;
import app.util.ScanRecoveryHelper;
import app.util.WifiSession;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All screen state is kept in public fields, and several helper objects (the discovery callback,
 * the close and settings click listeners, the thumbnail listener) are constructed with this
 * activity as their argument.
 */
public class SendFilesTransferActivity extends BaseAppcompatActivity {
    private static final String TAG = "SendFilesTransferActivity";
    /**
     * Number of device cards that fit across the screen, recomputed by updateSpanCount; one header
     * dot stands for one group of spanCount devices. Being static, the value is shared by every
     * instance and keeps the last computed width until recomputed; 4 is used until then.
     */
    public static int spanCount = 4;
    public BottomSheetBehavior<View> bottomSheet;
    public CardListBinding binding;
    public BleServiceManager bleServiceManager;
    /**
     * Context whose configuration has font scale 1.0, built lazily by getResources and set back to
     * null in onConfigurationChanged so it is rebuilt from the new configuration.
     */
    public Context configContext;
    public ObjectAnimator animator;
    /**
     * Adapter position of the last visible card at the moment the selected dot was last chosen;
     * updateDeviceView and the scroll listener both read and write it.
     */
    public int lastVisiblePosition;
    /**
     * Wrapped with Collections.synchronizedList, so single calls on it are synchronized;
     * updateDeviceView hands this same list object to the adapter rather than a copy.
     */
    public List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<>());
    public LinearLayoutManager layoutManager;
    public SendFilesAdapter adapter;
    /**
     * Device from the most recent tap; a grant in the request code 0 branch of
     * onRequestPermissionsResult sends the files to it.
     */
    public DeviceBean pendingDevice;
    /**
     * Set once app details settings has been opened from the request code 0 branch, so later
     * denials in that branch do not open it again during this activity's life.
     */
    public boolean settingsOpened = false;
    public SendFilesStateCacheViewModel cacheViewModel;
    public FileExServiceHelper fileExServiceHelper;
    // share param
    public List<Uri> shareUris = new ArrayList<Uri>();
    /**
     * Stays empty unless the share had no stream URIs and its type was exactly text/plain; the
     * adapter, the tap handler and onCreate all choose between text and file mode by comparing it
     * with "text/plain".
     */
    public String shareMimeType = "";
    /**
     * Null until handleShareIntent reads EXTRA_TEXT in text mode; sent as is to the tapped device.
     */
    public String sharedText;

    /**
     * Installed as the DiscoveryManager listener by startScanDevice and set back to null by
     * stopScanDevice.
     */
    public DiscoveryManager.DiscoveryCallback discoveryCallback = new SendFilesDiscoveryCallback(this);
    /**
     * Ties discovery to the BLE service connection: a disconnect stops scanning, and a connect
     * re-runs checkPermissions, which starts scanning when every permission is held. Registered in
     * onCreate, removed in onDestroy.
     */
    public BleServiceManager.StateListener bleServiceListener =
            new BleServiceManager.StateListener() {
                @Override
                public void onDisconnected() {
                    stopScanDevice();
                }

                @Override
                public void onConnected() {
                    checkPermissions();
                }
            };

    /**
     * Receives the result of a text send; it is placed in the helper's single listener slot only
     * when the share is text. Each callback goes through runOnUiThread, which runs the toast at
     * once on the UI thread or queues it there from any other thread.
     */
    public SendTextResultListener sendTextResultListener = new SendTextResultListener() {
        @Override
        public void showSendFileSuccessToast(final String deviceName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device name fills the placeholder in the success string.
                    Toast.makeText(SendFilesTransferActivity.this,
                            getString(R.string.send_text_success, deviceName), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void showSendFileFailToast(final String deviceName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same pattern as the success toast, with the failure string.
                    Toast.makeText(SendFilesTransferActivity.this,
                            getString(R.string.send_text_failed, deviceName), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Added to the file-exchange helper in onCreate and removed in onDestroy.
     */
    public FileTransferObserver fileTransferObserver = new FileTransferObserver();

    /**
     * The adapter's click listener. ItemClickHandler reaches this activity through it.
     */
    public abstract class DeviceClickListener implements SendFilesAdapter.SendFilesListener {
        /**
         * Returns the enclosing instance, so code that holds only the listener object can still
         * get at the activity.
         */
        public SendFilesTransferActivity getActivity() {
            return SendFilesTransferActivity.this;
        }
    }

    /**
     * Watches the sends for the engine's file-name errors and shows them with the file's name:
     * code 6, two shared files have the same name; code 7, a name too long for the receiver.
     */
    public class FileTransferObserver implements FileTransferStateListener {
        /**
         * The enclosing activity kept as a field; the two toast runnables are given this observer,
         * not the activity.
         */
        public final SendFilesTransferActivity activity = SendFilesTransferActivity.this;

        @Override
        public void onTransferFailed(DeviceBean device, String requestId, int error, int errorCode, String message) {
            // Only errorCode is checked, the error argument is not; codes other than 6 and 7 show
            // nothing. runOnUiThread puts the toast on the UI thread whichever thread delivers the
            // callback, and the message text is handed to the runnable unchanged.
            if (errorCode == 6) {
                activity.runOnUiThread(new FileNameToastRunnable(this, message));
            } else if (errorCode == 7) {
                activity.runOnUiThread(new FileNameErrorToastRunnable(this, message));
            }
        }

        /**
         * This and the remaining callbacks are empty: progress, completion, cancel, pause and
         * other errors are not shown on this screen.
         */
        @Override
        public void onFileListProgress(DeviceBean device, String requestId, int type, long totalSize, long completedSize) {
        }

        @Override
        public void onFileSendProgress(DeviceBean device, String requestId, int progress, long fileSize) {
        }

        @Override
        public void onFileSendComplete(DeviceBean device, String requestId, int progress, long fileSize) {
        }

        @Override
        public void onFileReceiveProgress(DeviceBean device, String requestId, int progress, long fileSize) {
        }

        @Override
        public void onFileSizeUpdate(DeviceBean device, String requestId, int type, long totalSize, long completedSize) {
        }

        @Override
        public void onTransferCancelled(DeviceBean device, String requestId, long completedBytes) {
        }

        @Override
        public void onTransferPaused(DeviceBean device, String requestId, int progress, long fileSize) {
        }

        @Override
        public void onTransferError(DeviceBean device, String requestId, int error, int errorCode, String message) {
        }
    }

    /**
     * Undoes startScanDevice step by step, but only when every permission in
     * DeviceIdUtils.permissions is held; without them it does nothing. It first clears the
     * listener and sets filterMode to -1 under the manager's lock, then submits a BLE stop task to
     * the manager's executor, detaches the manager from the BLE scan listeners and stops the
     * remote scan, and finally does the same for mDNS.
     */
    public final void stopScanDevice() {
        if (CommonUtils.checkAllPermissions(this, DeviceIdUtils.permissions)) {
            DiscoveryManager callbackOwner = DiscoveryManager.getInstance(this);
            synchronized (callbackOwner) {
                callbackOwner.listener = null;
                callbackOwner.filterMode = -1;
            }
            DiscoveryManager discoveryManager = DiscoveryManager.getInstance(this);
            AppLog.debug("R4ADiscoveryManager", "stopScanDevice");
            discoveryManager.executor.submit(new StopBleDiscoveryTask(discoveryManager));

            // stop the BLE scan
            BleServiceManager bleListenersOwner = BleServiceManager.getInstance(discoveryManager.context);
            // Locks on the listener collection itself, the same lock startScanDevice takes when it
            // adds the manager.
            synchronized (bleListenersOwner.scanListeners) {
                bleListenersOwner.scanListeners.remove(discoveryManager);
                bleListenersOwner.scanListeners.size();
            }
            BleServiceManager bleManager = BleServiceManager.getInstance(discoveryManager.context);
            AppLog.debug("BleServiceManager", "stopScanDevice");
            // The remote stop is sent only when the flag says scanning and the service is bound.
            // The flag is cleared before the call, so it stays false even if the call throws; with
            // a null service and the flag set, nothing changes.
            if (!bleManager.scanning.get()) {
                AppLog.debug("BleServiceManager", "stopScanDeviceInternal already stopped");
            } else if (bleManager.bleService != null) {
                try {
                    bleManager.scanning.set(false);
                    bleManager.bleService.stopScanDevice(bleManager.scanCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            discoveryManager.executor.submit(new StopMdnsDiscoveryTask(discoveryManager));

            // stop the mDNS discovery
            MdnsManager mdnsListenersOwner = MdnsManager.getInstance(discoveryManager.context);
            // Mirrors the add in startScanDevice under the same collection lock.
            synchronized (mdnsListenersOwner.wifiListeners) {
                mdnsListenersOwner.wifiListeners.remove(discoveryManager);
            }
            MdnsManager mdnsManager = MdnsManager.getInstance(discoveryManager.context);
            // The request flag keeps a discovery that was never started from being stopped; it is
            // cleared before stopServiceDiscovery runs.
            if (mdnsManager.discoveryRequested) {
                AppLog.debug("R4AMdnsManager", "stopServiceDiscovery");
                mdnsManager.discoveryRequested = false;
                mdnsManager.stopServiceDiscovery();
            }
        }
    }

    /**
     * Rebuilds the share parameters from the launching intent. ACTION_SEND adds at most one stream
     * URI, ACTION_SEND_MULTIPLE adds a whole non-empty list, and any other action leaves shareUris
     * empty. Text mode is chosen only when no URI was collected and the type is exactly
     * text/plain: for example, ACTION_SEND with type text/plain and a stream URI stays in file
     * mode with shareMimeType empty.
     */
    public final void handleShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Cleared first so the list holds only this intent's URIs even if the method runs again.
        shareUris.clear();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                shareUris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> arrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (arrayList != null && arrayList.size() > 0) {
                shareUris.addAll(arrayList);
            }
        }
        String type = intent.getType();
        if (shareUris.size() == 0 && "text/plain".equals(type)) {
            shareMimeType = "text/plain";
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // getStringExtra gives null when the extra is a CharSequence that is not a String, so
            // the raw extra is read and turned into text with toString.
            if (TextUtils.isEmpty(sharedText)) {
                sharedText = intent.getExtras().get(Intent.EXTRA_TEXT).toString();
            }
        } else {
            AppLog.debug(TAG, "handleShareIntent error:"+ action + ", type:" + type);
        }
        AppLog.debug(TAG, "handleShareIntent action:"+ action + ", type:" + shareMimeType);
    }

    public final void checkPermissions() {
        // Request code 1 is the one onRequestPermissionsResult handles for scanning.
        String[] permissions = DeviceIdUtils.permissions;
        if (CommonUtils.checkAllPermissions(this, permissions)) {
            // Binds the BLE service when it is not connected; startScanDevice skips the remote
            // scan while the service is still unbound, and the later onConnected runs this method
            // again.
            if (!BleServiceManager.getInstance(this).isBleServiceConnected()) {
                BleServiceManager.getInstance(this).bindBleService();
            }
            startScanDevice();
        } else {
            AppLog.debug(TAG, "requestPermissions");
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Sends the shared files to a device unless the cache lists it in state 2, 3 or 4; in that
     * case only a log line is written. Otherwise it builds a FilesSendPrepareModel from shareUris,
     * records state 2 with an empty request id, zero sizes and the model's folder name, and then
     * acts on the model's state: 2 sends the invite at once, 0 marks it 1 and prepares the files
     * on a new thread, and any other state does nothing more. A device with an empty id skips the
     * cache check and is always allowed.
     */
    public final void shareFilesAndInvite(DeviceBean deviceBean) {
        SendFilesStateCacheViewModel stateCache = fileExServiceHelper.sendFilesCache;
        String deviceId = deviceBean.getDeviceId();
        // a device that is already in a running state does not accept new files
        boolean deviceRunning = false;
        // The cache lookup runs while holding the cache object's monitor.
        synchronized (stateCache) {
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceBean cachedDevice = stateCache.getCache(deviceId);
                if (cachedDevice != null && (cachedDevice.getState() == 3 || cachedDevice.getState() == 2
                        || cachedDevice.getState() == 4)) {
                    deviceRunning = true;
                }
            }
        }
        boolean allowSend;
        if (deviceRunning) {
            AppLog.debug("FileExServiceHelper", "isAllowSendFiles isDeviceRunning true");
            allowSend = false;
        } else {
            allowSend = true;
        }
        if (allowSend) {
            FilesSendPrepareModel filesShareModel = new FilesSendPrepareModel(shareUris);
            // State 2 is one of the states the check above treats as running, so while this entry
            // stands, later taps on the same device are refused.
            fileExServiceHelper.sendFilesCache.saveCache(deviceBean.getDeviceId(), "", 2, 0L, 0L,
                    filesShareModel.folderName);
            InviteConnectAction inviteAction = new InviteConnectAction(this, filesShareModel, deviceBean);
            AppLog.debug("FilesSendPrepareModel_rfa", "TransferFilesToCache state " + filesShareModel.state);
            int state = filesShareModel.state;
            if (state == 2) {
                inviteAction.sendInvite();
            } else if (state == 0) {
                AppLog.debug("FilesSendPrepareModel_rfa", "startTransfer() start");
                filesShareModel.state = 1;
                List<Uri> uris = filesShareModel.uris;
                // With no URIs the model is still marked 1, but no task starts and no invite is
                // sent.
                if (uris != null && uris.size() > 0) {
                    // MoveFilesToCacheTask receives the invite action, so the invite is left to
                    // that task once the files are handled.
                    new Thread(new MoveFilesToCacheTask(filesShareModel, inviteAction)).start();
                }
            }
        }
        AppLog.debug(TAG, "setShareFilesAndInviteConnect exit");
    }

    // keep the font scale at most 1.0
    @Override
    public Resources getResources() {
        // When the system font scale is above 1.0, returns resources from a context built on a
        // copy of the configuration with scale 1.0; for example 1.3 becomes 1.0, while 0.85 is
        // returned unchanged. The derived context is built once and reused until
        // onConfigurationChanged clears it.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale > 1.0f) {
            if (configContext == null) {
                Configuration newConfiguration = new Configuration(configuration);
                newConfiguration.fontScale = 1.0f;
                configContext = createConfigurationContext(newConfiguration);
            }
            return configContext.getResources();
        }
        return resources;
    }

    /**
     * Installs discoveryCallback with filterMode 0 under the manager's lock, then registers the
     * manager as a BLE scan listener and an mDNS listener, each only if absent so repeated calls
     * add no duplicates. The BLE scan starts only when not already scanning and the service is
     * bound; mDNS discovery starts only when not already requested.
     */
    public final void startScanDevice() {
        AppLog.debug(TAG, "startScanDevice");
        DiscoveryManager callbackOwner = DiscoveryManager.getInstance(this);
        DiscoveryManager.DiscoveryCallback callback = discoveryCallback;
        synchronized (callbackOwner) {
            callbackOwner.filterMode = 0;
            callbackOwner.listener = callback;
        }
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance(this);
        AppLog.debug("R4ADiscoveryManager", "startScanDevice");

        // start the BLE scan
        BleServiceManager bleListenersOwner = BleServiceManager.getInstance(discoveryManager.context);
        synchronized (bleListenersOwner.scanListeners) {
            if (!bleListenersOwner.scanListeners.contains(discoveryManager)) {
                bleListenersOwner.scanListeners.add(discoveryManager);
            }
        }
        BleServiceManager bleManager = BleServiceManager.getInstance(discoveryManager.context);
        AppLog.debug("BleServiceManager", "startScanDevice");
        if (bleManager.scanning.get()) {
            AppLog.debug("BleServiceManager", "startScanDeviceInternal already scanning");
        } else if (bleManager.bleService != null) {
            try {
                // The flag is set before the remote call, and a RemoteException leaves it set, so
                // later starts skip the remote scan until stopScanDevice clears the flag.
                bleManager.scanning.set(true);
                bleManager.bleService.startScanDevice(1, bleManager.scanCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // start the mDNS discovery
        MdnsManager mdnsListenersOwner = MdnsManager.getInstance(discoveryManager.context);
        synchronized (mdnsListenersOwner.wifiListeners) {
            if (!mdnsListenersOwner.wifiListeners.contains(discoveryManager)) {
                mdnsListenersOwner.wifiListeners.add(discoveryManager);
            }
        }
        MdnsManager mdnsManager = MdnsManager.getInstance(discoveryManager.context);
        if (!mdnsManager.discoveryRequested) {
            AppLog.debug("R4AMdnsManager", "startDiscoveryServices");
            mdnsManager.discoveryRequested = true;
            mdnsManager.discoverServices();
        }
    }

    /**
     * Redraws the screen from deviceList: while it is empty the icon animation runs and the
     * content view shows; otherwise the footer shows and the animation stops. The header then gets
     * one dot per page, pages = (size - 1) / spanCount + 1. For example, 9 devices with spanCount
     * 4 give 8 / 4 + 1 = 3 dots; 0 devices give -1 / 4 + 1 = 1, since Java division truncates
     * toward zero, so the header is hidden.
     */
    public final void updateDeviceView() {
        if (animator == null) {
            // Created once and reused. It sweeps the icon from -1000 to 1000 px every 1.5 s.
            animator = ObjectAnimator.ofFloat(binding.icon, "translationX", -1000, -500, 0, 500, 1000);
            animator.setDuration(1500);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        // A running animation is cancelled first, so an empty list restarts it from its first
        // value and a non-empty list leaves it stopped.
        if (animator.isRunning()) {
            animator.cancel();
        }

        boolean hasDevice = deviceList.size() > 0;
        if (!hasDevice) {
            animator.start();
        } else {
            animator.cancel();
        }
        binding.content.setVisibility(hasDevice ? View.GONE : View.VISIBLE);
        binding.footer.setVisibility(hasDevice ? View.VISIBLE : View.GONE);

        // update device adapter
        adapter.devices = deviceList;
        // Every item is rebound; there is no per-item change notification.
        adapter.notifyDataSetChanged();

        // update header view
        binding.header.removeAllViews();
        // Each dot is dp_5 square, and every dot except the first has a dp_7 start margin.
        int width = (int) getResources().getDimension(R.dimen.dp_5);
        int margin = (int) getResources().getDimension(R.dimen.dp_7);
        int pages = (deviceList.size() - 1) / spanCount + 1;
        if (pages > 1) {
            binding.header.setVisibility(View.VISIBLE);
            for (int i = 0; i < pages; ++i) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                ImageView view = new ImageView(this);
                if (i != 0) {
                    params.setMarginStart(margin);
                }
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.file_send_header_device_dot_default);
                binding.header.addView(view);
            }
            // The dot index is lastVisiblePosition / spanCount. For example, position 5 with
            // spanCount 4 selects dot 1.
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            if (binding.header.getChildAt(lastVisiblePosition / spanCount) != null) {
                binding.header.getChildAt(lastVisiblePosition / spanCount).setBackgroundResource(R.drawable.file_send_header_device_dot_selected);
            }
        } else {
            // A single page resets the position and hides the header; INVISIBLE keeps the header's
            // space in the layout, unlike GONE.
            lastVisiblePosition = 0;
            binding.header.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Screen width in pixels divided by the card width dp_86, truncated: for example, a 1080 px
     * screen with dp_86 at 258 px gives 4.18, so 4. Nothing happens while binding is null, that is
     * before onCreate inflates the layout.
     */
    public final void updateSpanCount() {
        if (binding != null) {
            Context context = binding.getRoot().getContext();
            spanCount = (int) (context.getResources().getDisplayMetrics().widthPixels / getResources().getDimension(R.dimen.dp_86));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Cleared before anything reads resources, so the next getResources builds the font-capped
        // context from the new configuration.
        configContext = null;
        super.onConfigurationChanged(config);
        // spanCount is recomputed before updateDeviceView uses it for the page count and the dot
        // index.
        updateSpanCount();
        adapter.itemWidth = 0;
        updateDeviceView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "onCreate()");
        // handleShareIntent throws NullPointerException when the text fallback finds no extras;
        // catching it lets the screen open with whatever was collected before the throw.
        try {
            handleShareIntent();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        binding = CardListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // Shown fully expanded with dragging turned off, so the user cannot collapse the sheet.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.setDraggable(false);

        updateSpanCount();
        binding.badge.setVisibility(View.INVISIBLE);
        binding.card.setVisibility(View.INVISIBLE);
        binding.thumbnail.setVisibility(View.INVISIBLE);
        binding.message.setText(R.string.file_send_title);
        // Exactly one URI: its image is loaded with Glide into closeIcon. Zero or several URIs,
        // text shares included, show the badge and remove the card from the layout.
        if (shareUris.size() == 1) {
            Glide.with(this)
                    .load(shareUris.get(0))
                    .listener(new ThumbnailLoadListener(this))
                    .into(binding.closeIcon);
        } else {
            binding.badge.setVisibility(View.VISIBLE);
            binding.card.setVisibility(View.GONE);
        }
        if ("text/plain".equals(shareMimeType)) {
            binding.message.setText(R.string.file_send_title_text);
            binding.thumbnail.setVisibility(View.VISIBLE);
            // The caption is two strings separated by a carriage return and line feed.
            StringBuffer sb = new StringBuffer()
                    .append(getResources().getString(R.string.file_send_empty_results))
                    .append("\r\n")
                    .append(getResources().getString(R.string.you_may_try_again));
            binding.caption.setText(sb.toString());
        }

        GlobalApp globalApp = (GlobalApp) getApplicationContext();
        // The ViewModel comes from the application's store, not the activity's, so it outlives
        // this screen: a new instance of the activity gets the same cache while that store holds
        // it.
        cacheViewModel = new ViewModelProvider(globalApp.viewModelStore,
                new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(SendFilesStateCacheViewModel.class);
        // drop cached devices that are not in a running state
        synchronized (cacheViewModel) {
            ConcurrentHashMap<String, DeviceBean> devices = cacheViewModel.deviceCache.getValue();
            if (devices != null && devices.size() != 0) {
                // Iterating over a ConcurrentHashMap's entry set allows the removal below without
                // a ConcurrentModificationException.
                for (Map.Entry<String, DeviceBean> entry : devices.entrySet()) {
                    if (entry.getValue().getState() != 3
                            && entry.getValue().getState() != 2
                            && entry.getValue().getState() != 4) {
                        devices.remove(entry.getKey());
                    }
                }
            }
        }
        // Horizontal list without an item animator, so notifyDataSetChanged redraws without change
        // animations.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        binding.list.setLayoutManager(layoutManager);
        binding.list.setItemAnimator(null);
        adapter = new SendFilesAdapter(this, shareMimeType);
        binding.list.setAdapter(adapter);
        // A tap records the device first, then sends the text or starts the file path; a long tap
        // is only logged.
        adapter.listener = new DeviceClickListener() {

            @Override
            public void onItemClick(DeviceBean device) {
                AppLog.debug(TAG, "onItemClick: " + device.getDeviceId());
                pendingDevice = device;
                if ("text/plain".equals(shareMimeType)) {
                    fileExServiceHelper.sendTextToDevice(device, sharedText);
                } else {
                    shareFilesAndInvite(device);
                }
            }

            @Override
            public void onItemLongClick(DeviceBean device) {
                AppLog.debug(TAG, "onItemLongClick: " + device.getDeviceId());
            }
        };

        binding.container.setOnClickListener(new SendFilesCloseClickListener(this));
        binding.arrow.setOnClickListener(new SendFilesSettingsClickListener(this));

        // The listener is added under the manager's lock and only once; if the service is already
        // connected, onConnected runs at once, so checkPermissions and possibly the scan start
        // during onCreate.
        bleServiceManager = BleServiceManager.getInstance(getApplicationContext());
        BleServiceManager.StateListener listener = bleServiceListener;
        if (listener != null) {
            AppLog.debug("BleServiceManager", "registerOnBleServiceListener :" + listener);
            synchronized (bleServiceManager) {
                if (!bleServiceManager.stateListeners.contains(listener)) {
                    bleServiceManager.stateListeners.add(listener);
                }
                if (bleServiceManager.isBleServiceConnected()) {
                    listener.onConnected();
                }
            }
        }
        // Singleton helper; the observer added here is removed in onDestroy.
        fileExServiceHelper = FileExServiceHelper.getInstance(getApplicationContext());
        fileExServiceHelper.addCallback(fileTransferObserver);
        binding.list.setOnScrollChangeListener(new View.OnScrollChangeListener(){
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // With one dot or none there is no selection to move.
                if (binding.header.getChildCount() <= 1)
                    return;
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // The selection moves only when the page changes: with spanCount 4, a last visible
                // position going from 3 to 6 moves it from dot 0 to dot 1, while 6 to 7 changes
                // nothing. getChildAt gives null for an index beyond the dots, hence the checks.
                if (lastPosition / spanCount != lastVisiblePosition / spanCount) {
                    if (binding.header.getChildAt(lastVisiblePosition / spanCount) != null) {
                        binding.header.getChildAt(lastVisiblePosition / spanCount).setBackgroundResource(R.drawable.file_send_header_device_dot_default);
                    }
                    lastVisiblePosition = lastPosition;
                    if (binding.header.getChildAt(lastVisiblePosition / spanCount) != null) {
                        binding.header.getChildAt(lastVisiblePosition / spanCount).setBackgroundResource(R.drawable.file_send_header_device_dot_selected);
                    }
                }
            }
        });

        if ("text/plain".equals(shareMimeType)) {
            AppLog.debug("FileExServiceHelper", "addTextSendStatusListener:" + sendTextResultListener);
            // sendFilesListener is a single slot. It is set here only for text, and onDestroy
            // always clears it.
            fileExServiceHelper.sendFilesListener = sendTextResultListener;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate registered. The single text listener slot is cleared whether or not
        // this screen set it.
        super.onDestroy();
        AppLog.debug(TAG, "onDestroy");
        if (bleServiceManager != null) {
            if (bleServiceListener != null) {
                synchronized (bleServiceManager) {
                    bleServiceManager.stateListeners.remove(bleServiceListener);
                }
            }
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        if (fileExServiceHelper != null) {
            AppLog.debug("FileExServiceHelper", "removeTextSendStatusListener");
            fileExServiceHelper.sendFilesListener = null;
            fileExServiceHelper.removeCallback(fileTransferObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause()");
        // Discovery stops whenever the screen is paused; it starts again through checkPermissions
        // when the window regains focus.
        stopScanDevice();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.debug(
                TAG,
                "onRequestPermissionsResult(), requestCode : "
                        + requestCode
                        + ", permissions : "
                        + permissions
                        + ", grantResults: "
                        + grantResults);
        // Request code 0 looks only at the first result: a grant sends the files to pendingDevice,
        // and a denial that can no longer be asked for opens app details settings once per
        // activity.
        if (requestCode == 0) {
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareFilesAndInvite(pendingDevice);
                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    if (!settingsOpened)
                    {
                        settingsOpened = true;
                        CommonUtils.openAppDetailsSettings(this);
                    }
                    AppLog.debug(TAG, "goIntentSetting()");
                }
            }
        } else if (requestCode == 1) {
            if (grantResults.length > 0) {
                // Rechecks every requested permission rather than reading grantResults. When all
                // are held, the scan is recovered, the BLE service bound and discovery started.
                if (CommonUtils.checkAllPermissions(this, permissions)) {
                    AppLog.debug(TAG, "all permissions have granted, try scan devices");
                    ScanRecoveryHelper.getInstance().recoverScan();
                    BleServiceManager.getInstance(this).bindBleService();
                    startScanDevice();
                } else {
                    // The dialog is held in the WifiSession singleton. If it is already showing,
                    // later loop passes and later results skip it, so at most one is shown at a
                    // time.
                    // Only a denied permission that can no longer be asked for opens the dialog.
                    for (final String permission : permissions) {
                        final boolean show = CommonUtils.isPermissionGranted(this, permission)
                                || shouldShowRequestPermissionRationale(permission);
                        if (!show) {
                            WifiSession dialogUtils;
                            // The shared instance is created lazily under the class lock.
                            synchronized (WifiSession.class) {
                                if (WifiSession.instance == null) {
                                    WifiSession.instance = new WifiSession();
                                }
                                dialogUtils = WifiSession.instance;
                            }
                            // Open settings sends the user to app details and leaves this screen
                            // open; dismiss finishes it.
                            WifiSession.Listener listener = new WifiSession.Listener() {
                                @Override
                                public void openSettingsSelected() {
                                    CommonUtils.openAppDetailsSettings(
                                            SendFilesTransferActivity.this);
                                }

                                @Override
                                public void dismissSelected() {
                                    finish();
                                }
                            };
                            AppLog.debug("SwitchDialogUtils",
                                    " showManualGrantDialog mPermissionGrantDialog=" + dialogUtils.permissionGrantDialog);
                            Dialog grantDialog = dialogUtils.permissionGrantDialog;
                            if (grantDialog != null && grantDialog.isShowing()) {
                                AppLog.debug("SwitchDialogUtils", "showManualGrantDialog mPermissionGrantDialog is showing");
                            } else {
                                // Not cancelable, so back or a touch outside does not dismiss it
                                // and the user has to choose one of the two buttons.
                                dialogUtils.permissionGrantDialog = new AlertDialog.Builder(this, R.style.FileSendPermissionDialog)
                                        .setMessage(R.string.file_send_permission_denied)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.file_send_open_settings, new OpenSettingsClickListener(listener))
                                        .setNegativeButton(R.string.file_send_close_screen, new FinishActivityClickListener(listener))
                                        .create();
                                dialogUtils.permissionGrantDialog.show();
                                AlertDialog alertDialog = dialogUtils.permissionGrantDialog;
                                // The buttons exist only after show(), so the styling has to
                                // come after it.
                                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                negativeButton.setAllCaps(false);
                                negativeButton.setTextColor(getResources().getColor(2131099703));
                                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                positiveButton.setAllCaps(false);
                                positiveButton.setTextColor(getResources().getColor(2131099703));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the helper reports at least one connection, its enabled flag is set as the screen
        // leaves view; with no connections the flag is left as it was.
        if (fileExServiceHelper != null && fileExServiceHelper.getConnectedCount() != 0) {
            fileExServiceHelper.enabled = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, including after onPause stopped discovery, so discovery
        // resumes when the screen comes back.
        if (hasFocus) {
            checkPermissions();
        }
    }

}
