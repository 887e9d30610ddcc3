/*
 * Keeps one process-wide registry holding a thread-safe map of device beans keyed by string, which
 * starts empty; building it also obtains the RdpServiceHelper instance with the same context.
 */
package app.device;

import android.content.Context;

import app.connect.service.RdpServiceHelper;

import com.motorola.zenvetra.beans.DeviceBean;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceRegistry {
    public static volatile DeviceRegistry instance;
    public ConcurrentHashMap<String, DeviceBean> devices;

    public DeviceRegistry(Context context) {
        devices = new ConcurrentHashMap<>();
        RdpServiceHelper.getInstance(context);
    }

    /**
     * Double-checked locking on the volatile field builds the registry once, so only the first
     * caller's context is used and later ones are ignored.
     */
    public static DeviceRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceRegistry.class) {
                if (instance == null) {
                    instance = new DeviceRegistry(context);
                }
            }
        }
        return instance;
    }
}
