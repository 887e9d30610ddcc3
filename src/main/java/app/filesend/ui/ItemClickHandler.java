/*
 * Handles a tap on one device card in the send grid, acting on the state and request id captured
 * when the card was bound. In text mode (adapter mimeType "text/plain"), any state but 4 sends the
 * activity's shared text. The target is stored on the helper as pending and sent over a valid
 * WebSocket, or the connection manager is asked to send server info. A 15-second timeout message
 * is queued, and the text view model's entry is set to state 4 so the adapter redraws. In file
 * mode, states 1, 5, 6 and 7 start a send and states 2, 3 and 4 stop one.
 */
package app.filesend.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;

import app.connect.service.FileExServiceHelper;
import app.connectivity.MotoConnectivityManager;
import app.zenvetra.PermissionSwitchHelper;
import app.util.AppLog;
import app.util.CommonUtils;
import org.java_websocket.WebSocket;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.util.concurrent.ConcurrentHashMap;

public class ItemClickHandler implements View.OnClickListener {

    public final SendFilesAdapter.ItemViewHolder holder;
    /**
     * A snapshot of the cached state at bind time; a tap before the next rebind acts on this value
     * even if the cache has moved on.
     */
    public final int state;
    public final DeviceBean device;
    /**
     * Request id from the cache at bind time, or empty when the device had no cache entry; only
     * the stop path reads it.
     */
    public final String requestId;

    public ItemClickHandler(final SendFilesAdapter.ItemViewHolder holder, final int state, final DeviceBean device, final String requestId) {
        this.holder = holder;
        this.state = state;
        this.device = device;
        this.requestId = requestId;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("SendFilesTransferAdapter", "OnClick, state: " + state);
        final SendFilesAdapter adapter = holder.adapter;
        // With no listener set, every tap is ignored, since both paths reach the activity through
        // it.
        if (adapter.listener == null) {
            AppLog.debug("SendFilesTransferAdapter", "mListener == null");
            return;
        }

        if ("text/plain".equals(adapter.mimeType)) {
            // state 4: the text is still being sent
            if (state != 4) {
                // The cast needs the listener to be a
                // SendFilesTransferActivity.DeviceClickListener; any other SendFilesListener makes
                // it throw ClassCastException.
                SendFilesTransferActivity activity =
                        ((SendFilesTransferActivity.DeviceClickListener) adapter.listener).getActivity();
                // A new DeviceBean built from the tapped device and its source, with service id 0,
                // is the object stored as pending and sent to.
                DeviceBean target = new DeviceBean(device, device.getSource());
                target.setServiceId(0);
                if (TextUtils.isEmpty(activity.sharedText)) {
                    AppLog.error("SendFilesTransferActivity", "Share text is null!!!");
                } else {
                    FileExServiceHelper helper = activity.fileExServiceHelper;
                    String text = activity.sharedText;
                    AppLog.debug("FileExServiceHelper", "sendText: " + text + ", to: " + target.toString());
                    helper.pendingText = text;
                    // The hash of the device id is used both as the pendingDevices key and as the
                    // timeout message's what, so the two stay matched. Two ids with the same hash
                    // share one slot.
                    int hashCode = target.getDeviceId().hashCode();
                    helper.pendingDevices.put(hashCode, target);
                    // A live WebSocket for the device id sends at once. With none,
                    // sendTextListener is registered on the connectivity manager singleton under
                    // key 0, and the connection manager is asked to send server info to the target
                    // with flag false. The pending text and device are left on the helper.
                    WebSocket channel = helper.connectionManager.getValidWebSocket(target.getDeviceId());
                    if (channel != null) {
                        helper.sendPendingText(target, channel);
                    } else {
                        MotoConnectivityManager.getInstance().addListener(0, helper.sendTextListener);
                        helper.connectionManager.sendWsServerInfo(target, false);
                    }
                    // timeout message for the send request
                    ReadyForDevice emptyDevice = new ReadyForDevice();
                    // The timeout message carries a separate bean with only the id and name copied
                    // in, not the target itself. It is posted on requestHandler after 15000 ms,
                    // that is 15 seconds.
                    ReadyForDevice timeoutDevice = new DeviceBean(emptyDevice);
                    timeoutDevice.setDeviceId(target.getDeviceId());
                    timeoutDevice.setDeviceName(target.getDeviceName());
                    Message message = new Message();
                    message.what = hashCode;
                    message.obj = timeoutDevice;
                    helper.requestHandler.sendMessageDelayed(message, 15000L);
                    SendTextStateViewModel textState = helper.sendViewModel;
                    // The view model's methods are synchronized on the instance, so locking it
                    // here keeps this read-modify-write from interleaving with getCache,
                    // removeCache or createCache. Calling createCache inside is allowed because
                    // Java monitors are reentrant.
                    synchronized (textState) {
                        String deviceId = target.getDeviceId();
                        String deviceName = target.getDeviceName();
                        // An empty device id skips the cache update, though the text has already
                        // been handed to the helper.
                        if (!TextUtils.isEmpty(deviceId)) {
                            ConcurrentHashMap<String, DeviceBean> map = textState.cacheMap.getValue();
                            AppLog.debug("SendTextStateCacheViewModel", "saveCache() cacheMap: " + map);
                            DeviceBean cache;
                            // Either way the entry ends in state 4 with both sizes 0: an existing
                            // entry is changed in place, otherwise a new one with an empty request
                            // id is made.
                            if (map == null) {
                                map = new ConcurrentHashMap<>();
                                cache = textState.createCache(deviceId, "", 4, 0L, 0L);
                            } else {
                                DeviceBean existing = map.get(deviceId);
                                if (existing != null) {
                                    if (!TextUtils.isEmpty("")) {
                                        existing.setRequestId("");
                                    }
                                    existing.setState(4);
                                    existing.setCompletedSize(0L);
                                    existing.setTotalSize(0L);
                                    cache = existing;
                                } else {
                                    cache = textState.createCache(deviceId, "", 4, 0L, 0L);
                                }
                            }
                            cache.setDeviceName(deviceName);
                            map.put(deviceId, cache);
                            // postValue delivers on the main thread, where SendFilesAdapter's
                            // observer calls notifyDataSetChanged; the rebind reads state 4, shows
                            // the sending label, and a later tap on that card reaches the else
                            // branch below.
                            textState.cacheMap.postValue(map);
                        }
                    }
                }
            } else {
                AppLog.debug("SendFilesTransferAdapter", "text is sending");
            }
        } else {
            // States 1, 5, 6 and 7 start a file send; a device with no cache entry binds as state
            // 1 and so lands here.
            if (state == 1 || state == 7
                    || state == 5 || state == 6) {
                AppLog.debug("SendFilesTransferAdapter", "OnClick success");

                SendFilesTransferActivity activity =
                        ((SendFilesTransferActivity.DeviceClickListener) adapter.listener).getActivity();
                // pendingDevice is set before the permission check, so the same object is passed
                // to onItemClick when permissions are already granted.
                activity.pendingDevice = new DeviceBean(device, device.getSource());
                AppLog.debug("SendFilesTransferActivity", "selectedDevice " + device.toString());
                if (CommonUtils.checkPermissions(activity)) {
                    adapter.listener.onItemClick(activity.pendingDevice);
                } else {
                    // Without permissions, only the request with code 0 is made; onItemClick is
                    // not called from this tap.
                    ActivityCompat.requestPermissions(activity, PermissionSwitchHelper.storageOrMediaPermissions, 0);
                }
            } else if (state == 4 || state == 2 || state == 3) {
                AppLog.debug("SendFilesTransferAdapter", "stopSendFiles");
                ((SendFilesTransferActivity.DeviceClickListener) adapter.listener).getActivity()
                        .fileExServiceHelper.stopSendFiles(requestId, device.getDeviceId());
            }
        }
    }
}
