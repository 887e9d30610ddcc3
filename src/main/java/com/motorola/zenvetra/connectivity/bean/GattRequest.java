/*
 * Packs the fields of one GATT request; they are set only through the constructor, and the class
 * has no getters or setters.
 */
package com.motorola.zenvetra.connectivity.bean;

import java.util.List;
import java.util.Map;

/**
 * Bean class for a GATT request.
 */
public class GattRequest {

    private String ver;
    private String deviceId;
    private String deviceName;
    private int serviceId;
    private int cmd;
    private String token;
    private String fp;
    private List<Map<String, List<String>>> policies;
    private int wsPort;
    private String appVer;


    /**
     * Takes wsPort before policies, the reverse of the field order, so positional arguments must
     * follow this parameter list.
     */
    public GattRequest(String ver, String deviceId, String deviceName, int serviceId, int cmd,
                       String token, String fp, int wsPort, List<Map<String, List<String>>> policies, String appVer) {
        this.ver = ver;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.serviceId = serviceId;
        this.cmd = cmd;
        this.token = token;
        this.fp = fp;
        this.policies = policies;
        this.wsPort = wsPort;
        this.appVer = appVer;
    }
}
