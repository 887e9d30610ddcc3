/*
 * Generic envelope that pairs a payload of type D with version, device id, service id, token and
 * IP. Each of the three constructors fills a different subset and leaves the rest null, or 0 for
 * serviceId. Setters can complete the envelope afterwards.
 */
package com.motorola.zenvetra.connectivity.bean;

import app.common.text.util.StringUtils;

public class WsData<D> {
    private D data;
    private String deviceId;
    private String ip;
    private int    serviceId;
    private String token;
    private String ver;

    public WsData(String ver, String deviceId, int serviceId) {
        this.ver = ver;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
    }

    public D getData() {
        return this.data;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getIp() {
        return this.ip;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public String getToken() {
        return this.token;
    }

    public String getVer() {
        return this.ver;
    }

    public void setData(D d) {
        this.data = d;
    }

    public void setDeviceId(String str) {
        this.deviceId = str;
    }

    public void setIp(String str) {
        this.ip = str;
    }

    public void setServiceId(int i) {
        this.serviceId = i;
    }

    public void setToken(String str) {
        this.token = str;
    }

    public void setVer(String str) {
        this.ver = str;
    }

    @Override
    public String toString() {
        StringBuilder outStr = new StringBuilder();
        outStr.append("WsData{ver='");
        StringUtils.appendField(outStr, this.ver, '\'', ", deviceId='");
        StringUtils.appendField(outStr, this.deviceId, '\'', ", serviceId=");
        outStr.append(this.serviceId);
        outStr.append(", data=");
        outStr.append(this.data);
        outStr.append(", ip=");
        outStr.append(this.ip);
        outStr.append('}');
        return outStr.toString();
    }

    /**
     * This constructor leaves data null.
     */
    public WsData(String ver, String deviceId, int serviceId, String token, String ip) {
        this.ver = ver;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.token = token;
        this.ip = ip;
    }

    /**
     * This constructor leaves token and ip null.
     */
    public WsData(String ver, String deviceId, int serviceId, D data) {
        this.ver = ver;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.data = data;
    }
}
