/*
 * Carries one notification's device lists across binder calls as a Parcelable. Any of its three
 * lists may be null.
 */
package com.motorola.bleservice.device.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BleDeviceScanResult implements Parcelable {
    public List<ReadyForDevice> readyDevices;
    public List<FileExAllianceDevice> fileExDevices;
    public List<UwbDevice> uwbDevices;

    /**
     * Rebuilds a result through the parcel constructor, which reads the lists in the order
     * writeToParcel wrote them.
     */
    public static final Creator<BleDeviceScanResult> CREATOR
            = new Creator<BleDeviceScanResult>() {

        @Override
        public BleDeviceScanResult createFromParcel(Parcel source) {
            return new BleDeviceScanResult(source);
        }

        @Override
        public BleDeviceScanResult[] newArray(int size) {
            return new BleDeviceScanResult[size];
        }
    };

    public BleDeviceScanResult(List<ReadyForDevice> readyForDevices,
                               List<FileExAllianceDevice> fileExAllianceDevices,
                               List<UwbDevice> uwbDevices) {
        this.readyDevices = readyForDevices;
        this.fileExDevices = fileExAllianceDevices;
        this.uwbDevices = uwbDevices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must keep the same order as the parcel constructor: ready, file-ex, UWB. Parcel writes a
        // null list as -1 and reads it back as null, so the unused lists from notifyClient stay
        // null on the client side.
        parcel.writeTypedList(this.readyDevices);
        parcel.writeTypedList(this.fileExDevices);
        parcel.writeTypedList(this.uwbDevices);
    }

    public BleDeviceScanResult(Parcel parcel) {
        this.readyDevices = parcel.createTypedArrayList(ReadyForDevice.CREATOR);
        this.fileExDevices = parcel.createTypedArrayList(FileExAllianceDevice.CREATOR);
        this.uwbDevices = parcel.createTypedArrayList(UwbDevice.CREATOR);
    }


}
