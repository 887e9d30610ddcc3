/*
 * Adds public network fields to ReadyForDevice. The no-argument constructor sets none of them.
 */
package com.motorola.readyforassist.mdns;

import com.motorola.bleservice.device.discovery.ReadyForDevice;

/**
 * A device found over mDNS: the ReadyForDevice fields read from the TXT record, plus the resolved
 * host address and port, the certificate fingerprint ("fp") and the NSD service name.
 */
public class NsdReadyForDevice extends ReadyForDevice {
    public String hostIp;
    public int port;
    public String certFingerPrint;
    public String serviceName;

    public NsdReadyForDevice() {
    }

    @Override
    public String toString() {
        // certFingerPrint is left out, so logged devices show address, port and name but not the
        // fingerprint.
        return "NsdReadyForDevice{" + super.toString() + ", hostIp=" + hostIp + ", port=" + port
                + ", serviceName=" + serviceName + "}";
    }
}
