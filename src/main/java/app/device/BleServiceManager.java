/*
 * Keeps one binding to the companion BLE service and passes its events to listeners. The
 * constructor binds at once when BLE permissions are held. On connect, the ServiceConnection
 * stores the service interface, tells every StateListener, and replays the GATT notification
 * requests queued in gattCallbacks while no service was bound. Scan results arrive through
 * ScanResultCallback, and each ScanListener gets a copied device list. Each disconnect triggers a
 * rebind until the sixth disconnect with no connect in between; that one tells StateListeners
 * onDisconnected instead of rebinding.
 */
package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.ble.common.BleUtils;
import app.util.AppLog;

import com.motorola.bleservice.IBleScanCallback;
import com.motorola.bleservice.IGattNotificationCallback;
import com.motorola.bleservice.IMotoBleService;
import com.motorola.bleservice.MotoBleService;
import com.motorola.bleservice.device.discovery.BleDeviceScanResult;
import com.motorola.bleservice.device.discovery.ReadyForDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleServiceManager {
    public static BleServiceManager instance;
    public Context context;
    public IMotoBleService bleService;
    public final List<ConnectionListener> listeners = new ArrayList();
    public ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.debug("BleServiceManager", "onServiceConnected");
            IMotoBleService iMotoBleService = null;
            if (service != null) {
                // A binder from the same process yields the local object; otherwise calls go
                // across processes through the generated Proxy.
                IInterface iInterface = service.queryLocalInterface("com.motorola.bleservice.IMotoBleService");
                if (iInterface != null && (iInterface instanceof IMotoBleService)) {
                    iMotoBleService = (IMotoBleService) iInterface;
                } else {
                    iMotoBleService = new IMotoBleService.Stub.Proxy(service);
                }
            }
            // A null binder leaves bleService null, yet listeners are still told onConnected.
            BleServiceManager.this.bleService = iMotoBleService;
            // A successful connect restarts the disconnect count that onServiceDisconnected
            // checks.
            BleServiceManager.this.retryCount = 0;
            for (StateListener listener : BleServiceManager.this.stateListeners) {
                listener.onConnected();
            }
            // Register the notifications requested while the service was not bound.
            for (Map.Entry<IGattNotificationCallback, Integer> map : BleServiceManager.this.gattCallbacks.entrySet()) {
                // Entries are not removed from gattCallbacks here, so every later connect
                // registers them again.
                BleServiceManager.this.registerGattNotification(map.getValue().intValue(), map.getKey());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            AppLog.debug("BleServiceManager", "onServiceDisconnected");
            BleServiceManager.this.bleService = null;
            // Post-increment: counts 0 through 4 lead to a rebind. The sixth disconnect with no
            // connect in between sees 5, stops retrying and notifies instead.
            if (BleServiceManager.this.retryCount++ >= 5) {
                Iterator it = BleServiceManager.this.stateListeners.iterator();
                while (it.hasNext()) {
                    ((StateListener) it.next()).onDisconnected();
                }
                return;
            }
            // bleService was cleared just above, so the connected check in bindBleService does not
            // block this rebind.
            BleServiceManager.this.bindBleService();
        }
    };
    /**
     * Disconnects since the last successful connect.
     */
    public int retryCount = 0;
    public ScanResultCallback scanCallback = new ScanResultCallback();
    public AtomicBoolean scanning = new AtomicBoolean(false);
    public final List<ScanListener> scanListeners = new ArrayList();
    public List<StateListener> stateListeners = new ArrayList();

    public class ScanResultCallback extends IBleScanCallback.Stub {
        private ScanResultCallback() {
        }

        public void onScanningResult(int result, final BleDeviceScanResult deviceScanResult) {
            // Only result 0 is forwarded; any other result is dropped without notice.
            if (result == 0) {
                // Copied once per callback, so every listener gets the same list, separate from
                // the service's result object.
                final ArrayList<ReadyForDevice> devices = new ArrayList<>(deviceScanResult.readyDevices);
                // Locking scanListeners keeps the list fixed during the loop against any other
                // code that locks it.
                synchronized (BleServiceManager.this.scanListeners) {
                    for (ScanListener listener : BleServiceManager.this.scanListeners) {
                        listener.onDevicesScanned(devices);
                    }
                }
            }
        }
    }

    public interface ConnectionListener {
        void onReady();
    }

    public interface ScanListener {
        void onDevicesScanned(List<ReadyForDevice> list);
    }

    public interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Created on the first call; later calls ignore their context argument and return the same
     * object.
     */
    public static BleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleServiceManager(context);
        }
        return instance;
    }

    public BleServiceManager(Context context) {
        // Holding the application context keeps the long-lived singleton from holding a caller's
        // Activity.
        this.context = context.getApplicationContext();
        // Binding starts as soon as the object exists; without BLE permission nothing happens
        // until bindBleService is called again.
        bindBleService();
    }

    public boolean isBleServiceConnected() {
        return this.bleService != null;
    }

    /**
     * Pending GATT notification requests keyed by callback; queuing the same callback again
     * overwrites its earlier address.
     */
    public HashMap<IGattNotificationCallback, Integer> gattCallbacks = new HashMap<>();

    public void bindBleService() {
        boolean hasPermission = BleUtils.hasBlePermissions(this.context);
        boolean isServiceConnected = isBleServiceConnected();
        AppLog.debug("BleServiceManager", "bindBleService hasBlePermission: " + hasPermission + ", isBleServiceConnected: " + isServiceConnected);
        // Returning when already connected avoids a second bind to a live service.
        if (!hasPermission || isServiceConnected) {
            return;
        }
        Intent intent_service = new Intent();
        // The intent names both package and class, so only that one service component is bound.
        intent_service.setPackage("com.motorola.zenvetra");
        intent_service.setClassName("com.motorola.zenvetra", MotoBleService.class.getName());
        // BIND_AUTO_CREATE starts the service if it is not running.
        this.context.bindService(intent_service, this.connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers at once when bound. Otherwise, or when the remote call fails, the request is
     * queued for onServiceConnected to replay.
     */
    public void registerGattNotification(int addr, IGattNotificationCallback callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("registerGattNotification mMotoBleService :");
        sb.append(this.bleService);
        sb.append(" ");
        sb.append(callback);
        AppLog.debug("BleServiceManager", sb.toString());
        // Reading the field once into a local means a disconnect that nulls it cannot strike
        // between the check and the call.
        IMotoBleService iMotoBleService = this.bleService;
        if (iMotoBleService == null) {
            // Kept until the service connects.
            this.gattCallbacks.put(callback, Integer.valueOf(addr));
            return;
        }
        try {
            iMotoBleService.registerGattNotification(addr, callback);
        } catch (RemoteException e) {
            // A failed remote call is logged and the callback kept for the next connect.
            e.printStackTrace();
            this.gattCallbacks.put(callback, Integer.valueOf(addr));
        }
    }
}
