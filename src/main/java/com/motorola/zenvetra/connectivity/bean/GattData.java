/*
 * Every header field and the payload are fixed by the constructor, and only the payload has a
 * getter. The type argument picks the payload class, so one holder serves every service.
 */
package com.motorola.zenvetra.connectivity.bean;

/**
 * A service message sent or received as GATT JSON: the header fields of GattResponse (ver,
 * deviceId, deviceName, serviceId, cmd) around a service payload of type T, such as HotspotData.
 */
public class GattData<T> {
    private int ver;
    private int cmd;
    private int serviceId;
    private String deviceId;
    private String deviceName;
    private String deviceInfo;
    private T data;

    public GattData(int ver, int cmd, int serviceId, String deviceId, String deviceName, String deviceInfo, T data) {
        this.ver = ver;
        this.cmd = cmd;
        this.serviceId = serviceId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
