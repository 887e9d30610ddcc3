/*
 * Receives the events of one file send to one device and mirrors them into the service. onReady
 * copies the device's connection data from the connected clients, records a pending connection and
 * calls connectFileEx. onStart, onProgress, onComplete and onFailure each write a numbered
 * transfer state through FileExServiceHelper.updateTransferState and pass the event to every
 * listener in service.callbacks. onFailure and onComplete finish by starting an ExpiredFileCleaner
 * on a new thread, so folder pruning happens off the callback thread.
 */
package app.connect.service;

import api.SendFilesCallback;

import app.device.FileTransferNotifier;
import app.filesend.ui.FileTransferStateListener;
import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;

public class SendFilesCallbackImpl implements SendFilesCallback {

  public final FileExServiceHelper service;
  public final DeviceBean device;

  public SendFilesCallbackImpl(FileExServiceHelper service, DeviceBean device) {
    this.service = service;
    this.device = device;
  }
  @Override
  public void onReady(String deviceId, String certFingerPrint, String message, long port) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onReady deviceId:" + deviceId+ ", port:" + port + ", fingerprint:" + certFingerPrint);
    // copy the connection data of the matching connected client
    synchronized (service.connectedDevices) {
      // The loop holds the list's monitor and does not stop at the first match, so if two clients
      // share the id, the last one's data wins.
      for (DeviceBean client: service.connectedDevices) {
        if (client.getDeviceId().equals(device.getDeviceId())) {
          device.setBluetoothAddress(client.getBluetoothAddress());
          device.setHostIp(client.getHostIp());
          device.setPort(client.getPort());
          device.setCertFingerPrint(client.getCertFingerPrint());
        }
      }
    }
    AppLog.debug("FileExServiceHelper", "onReady, client : " + device.toString());
    // State 3 is written with an empty request id and zero sizes, before the service id is set and
    // the connection is started.
    FileExServiceHelper.updateTransferState(service, device, "", 3, 0l, 0l);
    device.setServiceId(2);
    // The long port is narrowed to int for the pending entry and the connect call.
    int portNew = (int)port;
    // An existing entry is updated in place, so a repeated onReady for the same device does not
    // replace the PendingConnection object.
    if (service.pendingConnections.containsKey(device.getDeviceId())) {
      service.pendingConnections.get(device.getDeviceId()).device = device;
      service.pendingConnections.get(device.getDeviceId()).port = portNew;
      service.pendingConnections.get(device.getDeviceId()).fingerprint = certFingerPrint;
    } else {
      FileExServiceHelper.PendingConnection info = service.new PendingConnection(device, portNew, certFingerPrint);
      service.pendingConnections.put(device.getDeviceId(), info);
    }
    // This runs for both new and updated entries and uses the port and fingerprint from this
    // callback, not the ones copied from the client.
    service.connectFileEx(device, portNew, certFingerPrint);
    for (FileTransferStateListener lis: service.callbacks) {
      lis.onTransferCancelled(device, deviceId, port);
    }
  }

  @Override
  public boolean onRequest(String requestId, int connectionMethod, String device) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onRequest " + device);
    // Every request is accepted; the device string is only logged.
    return true;
  }

  @Override
  public void onFailure(String requestId, int method, int errorCode, String message) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onFailure requestId:" + requestId + ", Type:"+ method + ", code:" + errorCode + ", reason:"+ message);
    // The pending connection is dropped before the state update, so the failed attempt is not left
    // waiting.
    service.removePendingConnection(device);
    // Error codes 2, 3 and 501 map to state 7, and any other code maps to 5. For example,
    // errorCode 501 gives 7, while errorCode 4 gives 5.
    FileExServiceHelper.updateTransferState(service, device, requestId, errorCode == 2 || errorCode == 3 || errorCode == 501 ? 7 : 5, 0l, 0l);
    service.onSendFinished(requestId, method, errorCode, message, device);
    AppLog.info("FileExServiceHelper", "removeExpireFiles");
    new Thread(new ExpiredFileCleaner(service, device.getDeviceId())).start();
  }

  @Override
  public void onStart(String requestId, int method, long size) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onStart requestId:" + requestId + ", Type:"+ method + ", totalSize:" + size);
    // The total size is known at the start, so state 2 is written with zero completed and that
    // total.
    FileExServiceHelper.updateTransferState(service, device, requestId, 2, 0l, size);
    for (FileTransferStateListener l: service.callbacks){
      l.onFileSendComplete(device, requestId, method, size);
    }
  }

  @Override
  public void onProgress(String requestId, int method, long total, long completed) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onProgress requestId:" + requestId + ", Type:"+ method + ", totalSize:" + total+ ", completedSize:" + completed);
    // This runs on every progress event, so the pending entry is gone once data is flowing.
    service.removePendingConnection(device);
    DeviceBean cache = service.sendFilesCache.getCache(device.getDeviceId());
    // A device whose cached state is already 7 is not moved back to state 4, so a late progress
    // event cannot override it. With no cache entry, the update goes ahead.
    if (cache == null || cache.getState() != 7) {
      FileExServiceHelper.updateTransferState(service, device, requestId, 4, completed, total);
      for (FileTransferStateListener l: service.callbacks){
        l.onFileSizeUpdate(device, requestId, method, total, completed);
      }
      // The progress notification is shown only while the service's enabled flag is set.
      if (service.enabled) {
        FileTransferNotifier.getInstance(service.context2).showSendFileProgress(device.getDeviceName(), requestId, device.getDeviceId(), total, completed);
      }
    } else {
      AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onProgress update fail because already canceled.");
    }
  }

  @Override
  public void onComplete(String requestId, int method, long total) {
    AppLog.debug("FileExServiceHelper", "SendFilesJsonAsync onComplete requestId:" + requestId + ", Type:"+ method + ", totalSize:" + total);
    // Completed and total are both set to total, so the final state records a full transfer.
    FileExServiceHelper.updateTransferState(service, device, requestId, 6, total, total);
    for (FileTransferStateListener l: service.callbacks){
      l.onFileSendProgress(device, requestId, method, total);
    }
    FileTransferNotifier.getInstance(service.context2).showSendFileProgress(device.getDeviceName(), requestId, device.getDeviceId(), total, total);
    AppLog.info("FileExServiceHelper", "removeExpireFiles");
    new Thread(new ExpiredFileCleaner(service, device.getDeviceId())).start();
  }
}
