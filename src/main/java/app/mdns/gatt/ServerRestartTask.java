/*
 * Re-announces the server: it unregisters, then registers with the manager's current address, port
 * and fingerprint, and the registrar replays the registration once the unregistration completes.
 */
package app.mdns.gatt;

/**
 * Task to restart mDNS registration.
 */
public final class ServerRestartTask implements Runnable {
    public final WsGattServerManager manager;

    public ServerRestartTask(WsGattServerManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        WsGattServerManager mgr = manager;
        mgr.registrar.unregister();
        mgr.registrar.register(mgr.address, mgr.port, mgr.serverFingerprint);
    }
}
