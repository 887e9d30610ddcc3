/*
 * Holds a pairing message with a command, a version string and a Device built from only an id. The
 * command can be changed afterwards.
 */
package com.motorola.zenvetra.connectivity.bean;

public class PairData {
    private int cmd;
    private Device device;
    private int paired;
    private String ver;

    public PairData(String ver, int cmd, String deviceId) {
        this.cmd = cmd;
        // The Device gets only the id, with null as its second argument.
        this.device = new Device(deviceId, null);
        this.ver = ver;
    }

    public int getCmd() {
        return this.cmd;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setCmd(int i) {
        this.cmd = i;
    }

    @Override
    public String toString() {
        StringBuilder outStr = new StringBuilder();
        outStr.append("PairData{");
        outStr.append("cmd=");
        outStr.append(this.cmd);
        outStr.append(", device=");
        outStr.append(this.device);
        outStr.append(", paired=");
        outStr.append(this.paired);
        outStr.append(", ver='");
        outStr.append(this.ver);
        outStr.append('\'');
        outStr.append('}');
        return outStr.toString();
    }
}
