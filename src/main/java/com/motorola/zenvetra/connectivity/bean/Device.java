/*
 * Holds one device's identifiers, name, numeric type, os and cap, sku, key and serial, with plain
 * getters and setters and a toString that prints every field. The three constructors differ in
 * which fields they fill, so unset fields keep null or 0, and type keeps 1.
 */
package com.motorola.zenvetra.connectivity.bean;

/**
 * Bean class for device details.
 */
public class Device {
    private String deviceId;
    /** Real ID for this device **/
    private String realDeviceId;
    private String deviceName;
    /**
     * Defaults to 1; only the constructor taking a short type changes it at build time.
     */
    private short type = 1;
    private short os;
    private String sku;
    private int cap;
    private String key;
    /** Device Serial Number, if any. */
    private String sn;

    /**
     * Leaves name, sku, key and sn null and os and cap at 0.
     */
    public Device(String deviceId, String realDeviceId) {
        this.deviceId = deviceId;
        this.realDeviceId = realDeviceId;
    }

    /**
     * Sets key but leaves type at its default of 1.
     */
    public Device(String deviceId, String realDeviceId, String deviceName, short os, String sku, int cap, String key, String sn) {
        this.deviceId = deviceId;
        this.realDeviceId = realDeviceId;
        this.deviceName = deviceName;
        this.os = os;
        this.sku = sku;
        this.cap = cap;
        this.key = key;
        this.sn = sn;
    }

    /**
     * Sets type but leaves key null; this and the constructor above differ only in the seventh
     * argument, a String key there and a short type here, so the argument's type picks the
     * constructor.
     */
    public Device(String deviceId, String realDeviceId, String deviceName, short os, String sku, int cap, short type, String sn) {
        this.deviceId = deviceId;
        this.realDeviceId = realDeviceId;
        this.deviceName = deviceName;
        this.os = os;
        this.sku = sku;
        this.cap = cap;
        this.type = type;
        this.sn = sn;
    }

    public int getCap() {
        return cap;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getKey() {
        return key;
    }

    public short getOs() {
        return os;
    }

    public String getRealDeviceId() {
        return realDeviceId;
    }

    public String getSku() {
        return sku;
    }

    public String getSn() {
        return sn;
    }

    public short getType() {
        return type;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOs(short os) {
        this.os = os;
    }

    public void setRealDeviceId(String realDeviceId) {
        this.realDeviceId = realDeviceId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(short type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Strings are quoted except sn, which is printed bare; null fields print as null.
        final StringBuilder sb = new StringBuilder("Device{");
        sb.append("deviceId='").append(deviceId).append('\'');
        sb.append(", realDeviceId='").append(realDeviceId).append('\'');
        sb.append(", deviceName='").append(deviceName).append('\'');
        sb.append(", type=").append(type);
        sb.append(", os=").append(os);
        sb.append(", sku='").append(sku).append('\'');
        sb.append(", cap=").append(cap);
        sb.append(", key='").append(key).append('\'');
        sb.append(", sn=").append(sn);
        sb.append('}');
        return sb.toString();
    }
}
