/*
 * Runnable that stores a new device id through CapabilityManager.changeDeviceId with notify set,
 * so a running advertisement can pick it up.
 */
package app.ble.advertise;

public class DeviceIdChangeTask implements Runnable {
    public final AdvertiseController controller;
    public final byte[] deviceId;

    public DeviceIdChangeTask(AdvertiseController controller, byte[] deviceId) {
        this.controller = controller;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        controller.helper.changeDeviceId(deviceId, true);
    }
}
