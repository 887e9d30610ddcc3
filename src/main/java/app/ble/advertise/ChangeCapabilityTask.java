/*
 * Adds or clears capability bits for one package in the CapabilityManager map. When the result
 * differs from the previous value, it notifies the controller through updateCapabilities. A
 * capability of zero or less does nothing.
 */
package app.ble.advertise;

import app.ble.common.LogHelper;

public class ChangeCapabilityTask implements Runnable {
    public final int capability;
    public final AdvertiseController controller;
    public final String packageName;
    public final boolean add;

    public ChangeCapabilityTask(AdvertiseController controller, String packageName, int capability, boolean add) {
        this.controller = controller;
        this.packageName = packageName;
        this.capability = capability;
        this.add = add;
    }

    @Override
    public void run() {
        CapabilityManager helper = controller.helper;
        if (capability > 0) {
            CapabilityManager.CapabilityInfo capabilityInfo = null;
            int lastCapability;
            if (helper.capabilities.containsKey(packageName)
                    && (capabilityInfo = helper.capabilities.get(packageName)) != null) {
                // An app value of -1 means the app never set one, so the meta-data value becomes
                // the starting point. This copy is kept even when the result below turns out
                // unchanged.
                if (capabilityInfo.capabilityFromApp == -1) {
                    LogHelper.logInfo("ReadyForAdvertiseHelper", " changeR4Capability not set origin cap from XML");
                    capabilityInfo.capabilityFromApp = capabilityInfo.capabilityFromXml;
                }
                lastCapability = capabilityInfo.capabilityFromApp;
            } else {
                lastCapability = 0;
            }
            int currentCapability;
            // Example: with last 0b0101, adding 0b0010 gives 0b0111, and removing 0b0100 gives
            // ~0b0100 & 0b0101 = 0b0001.
            if (add) {
                currentCapability = capability | lastCapability;
            } else {
                currentCapability = ~capability & lastCapability;
            }
            LogHelper.logInfo("ReadyForAdvertiseHelper", "changeR4Capability current capability:"
                    + Integer.toBinaryString(currentCapability) + " last capability:" + Integer.toBinaryString(lastCapability));
            if (currentCapability != lastCapability) {
                // A package missing from the map gets a new entry with XML capability 0.
                if (capabilityInfo == null) {
                    capabilityInfo = new CapabilityManager.CapabilityInfo(0, currentCapability);
                }
                capabilityInfo.capabilityFromApp = currentCapability;
                helper.capabilities.put(packageName, capabilityInfo);
                helper.updateCapabilities(1, packageName);
            }
        }
    }
}
