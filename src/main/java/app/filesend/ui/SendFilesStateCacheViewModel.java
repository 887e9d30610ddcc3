/*
 * Caches the last known transfer state per device id in a LiveData map that observers can watch.
 * saveCache merges an update into the device's DeviceBean, creating one through createBean when
 * none exists, and posts the map. getCache reads a bean back. Both are synchronized on the view
 * model, so reads and merges do not interleave.
 */
package app.filesend.ui;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.util.AppLog;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.beans.DeviceBean;

import java.util.concurrent.ConcurrentHashMap;

public class SendFilesStateCacheViewModel extends AndroidViewModel {
  /**
   * Starts with an empty map, so getValue is null only if null is set or posted.
   */
  public MutableLiveData<ConcurrentHashMap<String, DeviceBean>> deviceCache = new MutableLiveData<>(new ConcurrentHashMap<>());

  public SendFilesStateCacheViewModel(Application app) {
    super(app);
  }

  /**
   * Builds a new bean around a fresh ReadyForDevice, copying every argument as given, empty
   * strings included.
   */
  public final synchronized DeviceBean createBean(
          String deviceId, String requestId, int state, long completedSize, long totalSize, String folderName) {
    DeviceBean deviceBean = new DeviceBean(new ReadyForDevice());
    deviceBean.setDeviceId(deviceId);
    deviceBean.setRequestId(requestId);
    deviceBean.setState(state);
    deviceBean.setCompletedSize(completedSize);
    deviceBean.setTotalSize(totalSize);
    deviceBean.setParentFolder(folderName);
    return deviceBean;
  }

  public synchronized DeviceBean getCache(String deviceId) {
    AppLog.debug("SendFilesStateCacheViewModel", "getCache() deviceId: " + deviceId);
    // An empty or null device id never matches, so it returns null without reading the map.
    if (TextUtils.isEmpty(deviceId)) {
      return null;
    }
    ConcurrentHashMap<String, DeviceBean> cacheMap = deviceCache.getValue();
    AppLog.debug("SendFilesStateCacheViewModel", "getCache() cacheMap: " + cacheMap);
    return cacheMap != null ? cacheMap.get(deviceId) : null;
  }

  public synchronized void saveCache(
          String deviceId,
          String requestId,
          int state,
          long completedSize,
          long totalSize,
          String folderName) {
    if (TextUtils.isEmpty(deviceId)) {
      return;
    }
    ConcurrentHashMap<String, DeviceBean> cacheMap = deviceCache.getValue();
    AppLog.debug("SendFilesStateCacheViewModel", "saveCache() cacheMap: " + cacheMap);
    DeviceBean deviceBean = null;
    // Only a null map value reaches here; a new map is made, and posting it below replaces the
    // null.
    if (cacheMap == null) {
      cacheMap = new ConcurrentHashMap<>();
      deviceBean = createBean(deviceId, requestId, state, completedSize, totalSize, folderName);
    } else {
      deviceBean = cacheMap.get(deviceId);
      if (deviceBean != null) {
        // Merge rule: an empty requestId or folderName keeps the stored one, while state and both
        // sizes are always overwritten, so saving an empty requestId over r1 keeps r1.
        if (!TextUtils.isEmpty(requestId)) {
          deviceBean.setRequestId(requestId);
        }
        deviceBean.setState(state);
        deviceBean.setCompletedSize(completedSize);
        deviceBean.setTotalSize(totalSize);
        if (!TextUtils.isEmpty(folderName)) {
          deviceBean.setParentFolder(folderName);
        }
      } else {
        deviceBean = createBean(deviceId, requestId, state, completedSize, totalSize, folderName);
      }
    }
    // The map is posted to deviceCache after every save, including in-place updates of an
    // existing map. Saves come from engine threads too, hence postValue; the map held from the
    // start keeps getValue current until the post arrives.
    cacheMap.put(deviceId, deviceBean);
    deviceCache.postValue(cacheMap);
  }
}
