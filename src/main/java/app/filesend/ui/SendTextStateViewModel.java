/*
 * Keeps, per device id, the entry that drives a device card while text is sent, in a LiveData map.
 * getCache reads an entry, removeCache deletes one and reposts the map so observers redraw, and
 * createCache only builds an entry. The methods lock the instance, as ItemClickHandler does while
 * it updates the map.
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

public class SendTextStateViewModel extends AndroidViewModel {

    /**
     * Starts as an empty map, so getValue is non-null unless a null is posted.
     */
    public MutableLiveData<ConcurrentHashMap<String, DeviceBean>> cacheMap = new MutableLiveData<>(new ConcurrentHashMap<>());

    public SendTextStateViewModel(Application application) {
        super(application);
    }

    synchronized public DeviceBean getCache(String deviceId) {
        AppLog.debug("SendTextStateCacheViewModel", "getCache() deviceId: " + deviceId);
        // An empty or null id gives null, the same as an unknown one.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        ConcurrentHashMap<String,  DeviceBean> map = cacheMap.getValue();
        AppLog.debug("SendTextStateCacheViewModel", "getCache() cacheMap: " + map);

        DeviceBean deviceBean = null;
        if (map != null) {
            deviceBean = map.get(deviceId);
        }

        return deviceBean;
    }

    synchronized public void removeCache(String deviceId) {
        AppLog.debug("SendTextStateCacheViewModel", "removeCache() deviceId: " + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        ConcurrentHashMap<String,  DeviceBean> map = cacheMap.getValue();
        if (map != null) {
            map.remove(deviceId);
        }
        // The same changed map is posted, even when null, which still notifies observers.
        cacheMap.postValue(map);
    }

    /**
     * The entry is not stored; ItemClickHandler puts it into the map under the same id.
     */
    public final synchronized DeviceBean createCache(final String deviceId, final String requestId, final int state,
                                                     final long completedSize, final long totalSize) {
        DeviceBean deviceBean = new DeviceBean(new ReadyForDevice());
        deviceBean.setDeviceId(deviceId);
        deviceBean.setRequestId(requestId);
        deviceBean.setState(state);
        deviceBean.setCompletedSize(completedSize);
        deviceBean.setTotalSize(totalSize);
        return deviceBean;
    }
}
