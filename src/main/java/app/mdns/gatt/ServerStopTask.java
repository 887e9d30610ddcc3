/*
 * Stops the WebSocket server if one was created, then withdraws the mDNS advertisement; an
 * interruption while stopping is printed and skips the unregister.
 */
package app.mdns.gatt;

/**
 * Task to stop the WebSocket server.
 */
public final class ServerStopTask implements Runnable {
    public final WsGattServerManager manager;

    public ServerStopTask(WsGattServerManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        WsGattServerManager mgr = manager;
        try {
            if (mgr.server != null) {
                mgr.server.stop();
            }
            mgr.registrar.unregister();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
