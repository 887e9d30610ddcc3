/*
 * Carries one discovered device's record between processes as an Android Parcelable. writeToParcel
 * writes nine fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The two lists must change together, since a reordered or added
 * field shifts every later read.
 */
package com.motorola.bleservice.device.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public class FileExAllianceDevice implements Parcelable {
    /**
     * Short fields travel as full ints, and the cast back to short recovers the value written. For
     * example, a version of -2 is written as int -2 and read back as (short) -2.
     */
    public FileExAllianceDevice(Parcel parcel) {
        this.manufacturerId = (short)parcel.readInt();
        this.status = (short)parcel.readInt();
        this.deviceId = parcel.readString();
        this.deviceType = (short)parcel.readInt();
        this.nickname = parcel.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, so any nonzero byte read
        // here gives true.
        this.fullName = parcel.readByte() != 0;
        this.bluetoothAddress = parcel.readString();
        this.version = (short)parcel.readInt();
        this.rssi = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "{" + "manufacturerId=" + (int)manufacturerId +
            ", status=" + status +
            ", deviceId=" + deviceId +
            ", type=" + deviceType +
            ", nickname=" + nickname +
            ", fullName=" + fullName +
            ", bluetoothAddress=" + bluetoothAddress +
            ", version=" + version +
            ", rssi=" + rssi + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.manufacturerId);
        parcel.writeInt(this.status);
        parcel.writeString(this.deviceId);
        parcel.writeInt(this.deviceType);
        parcel.writeString(this.nickname);
        parcel.writeByte((byte) (this.fullName ? 1 : 0));
        parcel.writeString(this.bluetoothAddress);
        parcel.writeInt(this.version);
        parcel.writeInt(this.rssi);
    }

    /**
     * Leaves every field at its default of zero, false or null, for the caller to fill in through
     * the public fields.
     */
    public FileExAllianceDevice() {
    }

    public static final Parcelable.Creator<FileExAllianceDevice> CREATOR = new Parcelable.Creator() {
        @Override
        public FileExAllianceDevice createFromParcel(Parcel parcel) {
            return new FileExAllianceDevice(parcel);
        }

        @Override
        public FileExAllianceDevice[] newArray(int size) {
            return new FileExAllianceDevice[size];
        }
    };

    public short manufacturerId;
    public short status;
    public String deviceId;
    public short deviceType;
    public String nickname;
    public boolean fullName;
    public String bluetoothAddress;
    public short version;
    public int rssi;
}
