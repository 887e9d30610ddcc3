/*
 * Holds one paired device's record in six public, mutable fields, which the constructor sets
 * together in the same order that PairedDeviceDaoImpl reads them from each row. Because the class
 * is Serializable, instances can be passed through Java serialization.
 */
package app.db;

import java.io.Serializable;

public class PairedDevice implements Serializable {
    public String deviceId;
    public String secretKey;
    public String deviceName;
    public long time;
    public String nonceDeviceId;
    public String sn;

    public PairedDevice(String deviceId, String secretKey, String deviceName, long time, String nonceDeviceId, String sn) {
        this.deviceId = deviceId;
        this.secretKey = secretKey;
        this.deviceName = deviceName;
        this.time = time;
        this.nonceDeviceId = nonceDeviceId;
        this.sn = sn;
    }

    @Override
    public String toString() {
        // The returned text includes secretKey but leaves out time.
        StringBuilder builder = new StringBuilder().append("PairedDevice{deviceId='").append(this.deviceId).append('\'').append(", secretKey='").append(this.secretKey).append(", deviceName='").append(this.deviceName).append(", nonceDeviceId='").append(this.nonceDeviceId).append(", sn='").append(this.sn)
                .append('}');
        return builder.toString();
    }
}
