/*
 * Wraps a device id, service id 0 and a nested Data of version 1 and command 1. Its DeviceData
 * holds the real id, so the outer and inner ids may differ.
 */
package com.motorola.zenvetra.connectivity.bean;

public class RealIdBean {
    private  String   deviceId;
    private int serviceId = 0;
    private Data data;

    public class Data {
        private int            ver = 1;
        private int            cmd = 1;
        private DeviceData     device;

        public Data(String mRealId) {
            this.device = new DeviceData(mRealId);
       }
    }

    public class DeviceData {
        private String deviceId;

        public DeviceData(String realId) {
            deviceId = realId;
        }
    }

    public RealIdBean(String deviceId, String realId) {
        this.deviceId = deviceId;
        this.data = new Data(realId);
    }
}
