/*
 * Carries one file-exchange message: version, command and port with an optional service id, plus
 * either a fingerprint or an error code, or else text with a request id. The port-taking
 * constructors chain, each adding one field to the three-field base, and toString prints every
 * field for logging.
 */
package com.motorola.zenvetra.connectivity.bean;

public class FileExData {
    /**
     * No constructor or setter in this class assigns device, autoDownload or paired, so on objects
     * built here they stay null, false and 0.
     */
    private Device device;
    private boolean autoDownload;
    private String ip;
    private String ver;
    private int cmd;
    private int port;
    private int errorcode;
    private String fingerprint;
    private String requestId;
    private String text;
    private int paired;
    /** Service Id **/
    private int serviceId;

    /**
     * Base constructor that every other port-taking constructor calls through.
     */
    public FileExData(final String ver, final int cmd, final int port) {
        this.ver = ver;
        this.cmd = cmd;
        this.port = port;
    }

    public FileExData(final String ver, final int cmd, final int port, final int serviceId) {
        this(ver, cmd, port);
        this.serviceId = serviceId;
    }

    /**
     * Fingerprint and error code come from separate constructors, so one built object never gets
     * both; setFingerprint can add a fingerprint later.
     */
    public FileExData(final String ver, final int cmd, final int port, final int serviceId, final String fingerprint) {
        this(ver, cmd, port, serviceId);
        this.fingerprint = fingerprint;
    }

    public FileExData(final String ver, final int cmd, final int port, final int serviceId, final int errorcode) {
        this(ver, cmd, port, serviceId);
        this.errorcode = errorcode;
    }

    /**
     * Does not chain: port and serviceId stay 0 and ip and fingerprint stay null.
     */
    public FileExData(final String ver, final int cmd, final String text, final String requestId) {
        this.ver = ver;
        this.cmd = cmd;
        this.text = text;
        this.requestId = requestId;
    }

    public boolean getAutoDownload() { return autoDownload; }

    public int getCmd() {
        return cmd;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Returns the errorcode field, 0 unless the error-code constructor set it.
     */
    public int getErrorCode() {
        return errorcode;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getIp() {
        return ip;
    }

    public int getPaired() {
        return paired;
    }

    public int getPort() {
        return port;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getText(){return text;}

    public String getVer() {
        return ver;
    }

    public void setFingerprint(final String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileExData{");
        sb.append("ver='").append(ver).append('\'');
        sb.append(", cmd=").append(cmd);
        sb.append(", port=").append(port);
        sb.append(", ip='").append(ip).append('\'');
        sb.append(", serviceId=").append(serviceId);
        sb.append(", autoDownload=").append(autoDownload);
        sb.append(", errorcode=").append(errorcode);
        sb.append(", fingerprint='").append(fingerprint).append('\'');
        sb.append(", requestId='").append(requestId).append('\'');
        sb.append(", text='").append(text).append('\'');
        // Appends the device through its own toString, or null when unset.
        sb.append(", device=").append(device);
        sb.append(", paired=").append(paired);
        sb.append('}');
        return sb.toString();
    }
}
