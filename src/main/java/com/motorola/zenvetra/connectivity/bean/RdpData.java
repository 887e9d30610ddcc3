/*
 * Carries a message with version, error code, port and command, which the constructor and setters
 * fill. Resolution, quality, device and service versions have getters only, so they keep 0 or null
 * unless set outside these methods.
 */
package com.motorola.zenvetra.connectivity.bean;

import java.util.Map;

public class RdpData {
    private int                 cmd;
    private int                 errorCode;
    private int                 port;
    private int                 resolutionX;
    private int                 resolutionY;
    private int                 quality;
    private String              ver;
    private Device              device;
    private Map<String, Integer> serviceVersions;

    public RdpData(String ver, int errorCode, int port, int cmd) {
        this.ver = ver;
        this.errorCode = errorCode;
        this.port = port;
        this.cmd = cmd;
    }

    public int getCmd () {
        return this.cmd;
    }

    public Device getDevice() {
        return this.device;
    }

    public int getErrorCode () {
        return this.errorCode;
    }

    public int getPort() {
        return this.port;
    }

    public int getQuality() {
        return this.quality;
    }

    public int getResolutionX() {
        return this.resolutionX;
    }

    public int getResolutionY() {
        return this.resolutionY;
    }

    /**
     * Returns the stored map itself rather than a copy, and it is null unless filled elsewhere.
     */
    public Map<String, Integer> getServiceVersions() {
        return this.serviceVersions;
    }

    public String getVer () {
        return this.ver;
    }

    public void setCmd(int i) {
        this.cmd = i;
    }

    public void setErrorCode(int i) {
        this.errorCode = i;
    }

    public void setPort(int i) {
        this.port = i;
    }

    public void setVer(String str) {
        this.ver = str;
    }
}
