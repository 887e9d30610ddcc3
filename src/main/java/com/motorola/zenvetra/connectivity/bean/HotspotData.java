/*
 * Holds a hotspot command with auth type, SSID, password, token, port and fp, all set only through
 * the constructors.
 */
package com.motorola.zenvetra.connectivity.bean;

public class HotspotData {

    private int cmd;
    private Device device;
    private int authType;
    private String ssid;
    private String pwd;
    private String token;
    private int wsPort;
    private String fp;

    public HotspotData(int cmd, int authType, String ssid, String pwd, String token,
                       int wsPort, String fp) {
        this.cmd = cmd;
        this.authType = authType;
        this.ssid = ssid;
        this.pwd = pwd;
        this.token = token;
        this.wsPort = wsPort;
        this.fp = fp;
    }

    /**
     * Sets only cmd, leaving the other fields null or 0; neither constructor sets device, so
     * getDevice returns null.
     */
    public HotspotData(final int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public Device getDevice() {
        return device;
    }
}
