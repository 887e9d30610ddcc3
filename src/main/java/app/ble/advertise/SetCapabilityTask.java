/*
 * Replaces the runtime capability of one package in the CapabilityManager map and notifies the
 * controller through updateCapabilities. Negative values are logged and dropped, and an unchanged
 * value returns without notifying.
 */
package app.ble.advertise;

import app.ble.common.LogHelper;

public class SetCapabilityTask implements Runnable {
    public final int capability;
    public final AdvertiseController controller;
    public final String packageName;

    public SetCapabilityTask(AdvertiseController controller, String packageName, int capability) {
        this.controller = controller;
        this.packageName = packageName;
        this.capability = capability;
    }

    @Override
    public void run() {
        CapabilityManager helper = controller.helper;
        if (capability < 0) {
            LogHelper.logDebug("ReadyForAdvertiseHelper", " setR4Capability invalidate cap:" + capability);
        } else {
            if (helper.capabilities.containsKey(packageName)) {
                CapabilityManager.CapabilityInfo capabilityInfo = helper.capabilities.get(packageName);
                int previousCapability = capabilityInfo.capabilityFromApp;
                LogHelper.logInfo("ReadyForAdvertiseHelper", "setR4Capability preCap:"
                        + (previousCapability < 0 ? "not set -1" : Integer.toBinaryString(previousCapability))
                        + " new cap:" + Integer.toBinaryString(capability));
                if (capabilityInfo.capabilityFromApp == capability) {
                    return;
                }
                capabilityInfo.capabilityFromApp = capability;
            } else {
                LogHelper.logInfo("ReadyForAdvertiseHelper", "setR4Capability new package:" + packageName
                        + " cap:" + Integer.toBinaryString(capability));
                helper.capabilities.put(packageName, new CapabilityManager.CapabilityInfo(0, capability));
            }
            helper.updateCapabilities(1, packageName);
        }
    }
}
