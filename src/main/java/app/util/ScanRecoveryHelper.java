/*
 * Keeps the listeners that wait for scan permissions in one process-wide instance. Code registers
 * them in permissionGrantedListeners, and each call to recoverScan drains the set and runs what it
 * held, so every registration fires at most once.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the work that waits for the scan permissions: once they are granted, recoverScan runs each
 * waiting listener once.
 */
public class ScanRecoveryHelper {
    public static ScanRecoveryHelper instance;

    /**
     * The LinkedHashSet keeps registration order and drops a listener already present by equals,
     * so registering the same listener twice runs it once.
     */
    public final Set<PermissionGrantedListener> permissionGrantedListeners =
            Collections.synchronizedSet(new LinkedHashSet<>());

    public interface PermissionGrantedListener {
        void onPermissionGranted();
    }

    public static synchronized ScanRecoveryHelper getInstance() {
        if (instance == null) {
            instance = new ScanRecoveryHelper();
        }
        return instance;
    }

    public void recoverScan() {
        List<PermissionGrantedListener> listeners;
        synchronized (permissionGrantedListeners) {
            // Copying and clearing under the set's lock, then calling the listeners outside it,
            // lets a listener re-register itself for the next recoverScan without blocking on the
            // lock. A listener added during the loop waits for the next call.
            listeners = new ArrayList<>(permissionGrantedListeners);
            permissionGrantedListeners.clear();
        }
        AppLog.debug("ScanRecoveryHelper", "recoverScan listeners:" + listeners.size());
        for (PermissionGrantedListener listener : listeners) {
            // An exception from one listener ends the loop, and the listeners after it have
            // already been removed from the set.
            listener.onPermissionGranted();
        }
    }
}
