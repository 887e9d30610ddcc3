/*
 * All four values are set once in the constructor, and nothing here changes them. Only the device
 * name can be read through a getter.
 */
package com.motorola.zenvetra.connectivity.bean;

/**
 * A PC's pending offer to send files to this phone: the PC's name and the address, port and
 * certificate fingerprint to download from.
 */
public class FileExRemote2TabletParamsData {
    private String deviceName;
    private String ip;
    private int port;
    private String fp;

    public FileExRemote2TabletParamsData(String deviceName, String ip, int port, String fp) {
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.fp = fp;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
