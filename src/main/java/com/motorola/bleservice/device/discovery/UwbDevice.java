/*
 * Carries one discovered device's UWB MAC address, Bluetooth address, name, full-name flag and
 * signal strength between processes as a Parcelable. writeToParcel and the Parcel constructor,
 * reached through CREATOR, must keep the same five-field order.
 */
package com.motorola.bleservice.device.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbDevice implements Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them, and any nonzero flag byte reads as
     * true.
     */
    public UwbDevice(Parcel parcel) {
        macAddress = parcel.readString();
        bluetoothAddress = parcel.readString();
        deviceName = parcel.readString();
        isFullName = parcel.readByte() != 0;
        rssi = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "{" + "mUwbMacAddress=" + macAddress +
                ", mBluetoothAddress=" + bluetoothAddress +
                ", mDeviceName=" + deviceName +
                ", isFullName=" + isFullName +
                ", rssi=" + rssi + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.macAddress);
        parcel.writeString(this.bluetoothAddress);
        parcel.writeString(this.deviceName);
        parcel.writeByte((byte) (this.isFullName ? 1 : 0));
        parcel.writeInt(this.rssi);
    }

    public static final Parcelable.Creator<UwbDevice> CREATOR = new Parcelable.Creator() {
        @Override
        public UwbDevice createFromParcel(Parcel parcel) {
            return new UwbDevice(parcel);
        }

        @Override
        public UwbDevice[] newArray(int size) {
            return new UwbDevice[size];
        }
    };

    /**
     * The fields are public and this parcel constructor is the only one, so instances come from a
     * parcel and are then changed directly.
     */
    public String macAddress;
    public String bluetoothAddress;
    public String deviceName;
    public boolean isFullName;
    public int rssi;
}
