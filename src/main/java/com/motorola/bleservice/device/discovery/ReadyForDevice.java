/*
 * Holds one device record found during discovery and passes it between processes as a Parcelable.
 * Instances come from four constructors: the full one, a shorter one that derives the id bytes
 * from the id string, an id-only one, or the Parcel one via CREATOR. Setters can then change any
 * field. writeToParcel and the Parcel constructor share one field order, and neither carries the
 * id bytes or the timestamp, so those arrive as null and 0 on the other side. equals and hashCode
 * treat records that differ only in timestamp as the same device.
 */
package com.motorola.bleservice.device.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import app.ble.common.BleUtils;

import java.util.Arrays;
import java.util.Objects;

public class ReadyForDevice implements Parcelable {

    /**
     * The id bytes are set beside mDeviceId, either passed in or taken from the id string, and
     * setDeviceIdBytes can replace them on their own.
     */
    private String mDeviceId;
    private byte[] mDeviceIdBytes;
    private String mDeviceName;
    private boolean isFullName;
    private int mCapabilities;
    private short mDeviceType;
    private short mDeviceOs;
    private String mBluetoothAddress;
    private int mVersion;
    private boolean isFileExAlliance;
    private int mBrand;
    /**
     * Only setTimestamp writes this field, since no constructor or parcel read sets it, so it
     * starts at 0.
     */
    private long mTimestamp;

    /**
     * Reads in exactly the order writeToParcel writes, and the short fields come back from ints by
     * a cast.
     */
    public ReadyForDevice(Parcel parcel) {
        this.mDeviceId = parcel.readString();
        this.mDeviceName = parcel.readString();
        this.isFullName = parcel.readByte() != 0;
        this.mCapabilities = parcel.readInt();
        this.mDeviceType = (short) parcel.readInt();
        this.mDeviceOs = (short) parcel.readInt();
        this.mBluetoothAddress = parcel.readString();
        this.mVersion = parcel.readInt();
        this.isFileExAlliance = parcel.readByte() != 0;
        this.mBrand = parcel.readInt();
    }

    public ReadyForDevice(String deviceId,
            byte[] deviceIdBytes,
            String deviceName,
            boolean isFullName,
            int capabilities,
            short deviceType,
            short deviceOs,
            String bluetoothAddress,
            int version,
            boolean isFileExAlliance,
            int brand) {
        this.mDeviceId = deviceId;
        this.mDeviceIdBytes = deviceIdBytes;
        this.mDeviceName = deviceName;
        this.isFullName = isFullName;
        this.mCapabilities = capabilities;
        this.mDeviceType = deviceType;
        this.mDeviceOs = deviceOs;
        this.mBluetoothAddress = bluetoothAddress;
        this.mVersion = version;
        this.isFileExAlliance = isFileExAlliance;
        this.mBrand = brand;
    }

    public ReadyForDevice(String deviceId,
            String deviceName,
            boolean isFullName,
            int capabilities,
            short deviceType,
            short deviceOs,
            String bluetoothAddress,
            int version,
            boolean isFileExAlliance,
            int brand) {
        // The bytes come from String.getBytes with the platform default charset, so a null
        // deviceId throws NullPointerException here. An id of "ab" yields the two bytes 0x61 0x62.
        this(deviceId, deviceId.getBytes(),
                deviceName,
                isFullName,
                capabilities,
                deviceType,
                deviceOs,
                bluetoothAddress,
                version,
                isFileExAlliance,
                brand);
    }

    public ReadyForDevice() {
    }

    /**
     * Sets only the id, so the id bytes and strings stay null and the numeric fields stay 0 until
     * set.
     */
    public ReadyForDevice(String baseUuid) {
        this.mDeviceId = baseUuid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // ReadyForDevice, even when every field matches.
        if (other == null || getClass() != other.getClass()) return false;
        ReadyForDevice readyForDevice = (ReadyForDevice) other;
        // mTimestamp plays no part here, so the same device seen at different times compares
        // equal. The id is compared by its string, as in hashCode, and by its bytes.
        return Objects.equals(mDeviceId, readyForDevice.mDeviceId) &&
                isFullName == readyForDevice.isFullName &&
                mCapabilities == readyForDevice.mCapabilities &&
                mDeviceType == readyForDevice.mDeviceType &&
                mDeviceOs == readyForDevice.mDeviceOs &&
                mVersion == readyForDevice.mVersion &&
                isFileExAlliance == readyForDevice.isFileExAlliance &&
                mBrand == readyForDevice.mBrand &&
                Arrays.equals(mDeviceIdBytes, readyForDevice.mDeviceIdBytes) &&
                Objects.equals(mDeviceName, readyForDevice.mDeviceName) &&
                Objects.equals(mBluetoothAddress, readyForDevice.mBluetoothAddress);
    }

    public String getBluetoothAddress() {
        return this.mBluetoothAddress;
    }

    public int getBrand() {
        return this.mBrand;
    }

    public int getCapabilities() {
        return this.mCapabilities;
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    /**
     * Returns the stored array itself, the same one equals compares, so changes made through it
     * show up in this object.
     */
    public byte[] getDeviceIdBytes() {
        return this.mDeviceIdBytes;
    }

    public String getDeviceName() {
        return this.mDeviceName;
    }

    public short getDeviceOs() {
        return this.mDeviceOs;
    }

    public short getDeviceType() {
        return this.mDeviceType;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public int getVersion() {
        return this.mVersion;
    }

    @Override
    public int hashCode() {
        // Leaves out the id bytes and timestamp, which keeps it consistent with equals: objects
        // that are equal there agree on every field hashed here.
        return Objects.hash(mDeviceId, mDeviceName, isFullName, mCapabilities,
                mDeviceType, mDeviceOs, mBluetoothAddress, mVersion, isFileExAlliance, mBrand);
    }

    public boolean isFileExAlliance() {
        return this.isFileExAlliance;
    }

    public boolean isFullName() {
        return this.isFullName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mDeviceId);
        parcel.writeString(this.mDeviceName);
        // Booleans are written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        parcel.writeByte((byte) (this.isFullName ? 1 : 0));
        parcel.writeInt(this.mCapabilities);
        parcel.writeInt(this.mDeviceType);
        parcel.writeInt(this.mDeviceOs);
        parcel.writeString(this.mBluetoothAddress);
        parcel.writeInt(this.mVersion);
        parcel.writeByte((byte) (this.isFileExAlliance ? 1 : 0));
        parcel.writeInt(this.mBrand);
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.mBluetoothAddress = bluetoothAddress;
    }

    public void setBrand(int brand) {
        this.mBrand = brand;
    }

    public void setCapabilities(int capabilities) {
        this.mCapabilities = capabilities;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setDeviceIdBytes(byte[] deviceIdBytes) {
        this.mDeviceIdBytes = deviceIdBytes;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setDeviceOs(short deviceOs) {
        this.mDeviceOs = deviceOs;
    }

    public void setDeviceType(short deviceType) {
        this.mDeviceType = deviceType;
    }

    public void setIsFileExAlliance(boolean isFileExAlliance) {
        this.isFileExAlliance = isFileExAlliance;
    }

    public void setIsFullName(boolean isFullName) {
        this.isFullName = isFullName;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    @Override
    public String toString() {
        // Prints the capabilities as a bit string, so 5 shows as 101. It leaves out the isFullName
        // flag, the isFileExAlliance flag, the brand and the timestamp.
        return "{" + "Id=" + mDeviceId +
                ", IdBytes=" + BleUtils.toHex(mDeviceIdBytes, "") +
                ", name=" + mDeviceName +
                ", cap=" + Integer.toBinaryString(mCapabilities) +
                ", type=" + mDeviceType +
                ", OS=" + mDeviceOs +
                ", mac=" + mBluetoothAddress +
                ", V=" + mVersion + "}";
    }

    /**
     * Lets Android rebuild a record from a parcel through the Parcel constructor, and allocate
     * arrays of records.
     */
    public static final Parcelable.Creator<ReadyForDevice> CREATOR = new Parcelable.Creator() {
        @Override
        public ReadyForDevice createFromParcel(Parcel parcel) {
            return new ReadyForDevice(parcel);
        }

        @Override
        public ReadyForDevice[] newArray(int size) {
            return new ReadyForDevice[size];
        }
    };
}
