package com.motorola.zenvetra.connectivity.bean;

/**
 * Bean class for a GATT response.
 */
public class GattResponse {

    /** Command values from GattResponse */
    public static final int CMD_TRIGGER = 0;
    /**
     * Received command values run from 0 to 4.
     */
    public static final int CMD_PREPARE = 1;
    public static final int CMD_ERROR = 2;
    public static final int CMD_DENY = 3;
    public static final int CMD_DELETE_PAIRED_DEVICE = 4;
    /** Custom error code to indicate a GATT send failure */
    public static final int CMD_GATT_SEND_FAILURE = -1;
    /**
     * No constructor sets these fields. An unfilled instance has cmd 0, which equals CMD_TRIGGER.
     */
    public String ver;
    public String deviceId;
    public String deviceName;
    public int serviceId;
    /** One of the CMD_* values. */
    public int cmd;
    public int error;

    public int getCmd() {
        return cmd;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getError() {
        return error;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getVer() {
        return ver;
    }
}
