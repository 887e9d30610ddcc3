/*
 * Describes a discovered device as it moves through discovery, connection and transfer code. It
 * extends ReadyForDevice with a connection status, transfer progress, a network endpoint and
 * per-service versions. The copy constructors clone the base fields, and combineDeviceBean then
 * takes the extras from another DeviceBean or the host, port and fingerprint from an
 * NsdReadyForDevice. The Parcel constructor and writeToParcel must agree field by field.
 * parentFolder, sku, requestId and serviceVersions are not written to the parcel, so a parcel
 * round trip resets them.
 */
package com.motorola.zenvetra.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.readyforassist.mdns.NsdReadyForDevice;

import java.util.Map;

public class DeviceBean extends ReadyForDevice {

  /**
   * Values for status; STATUS_UNDEFINE stays in place until a copied DeviceBean or setStatus
   * changes it.
   */
  public static final int STATUS_UNDEFINE = -1;
  public static final int STATUS_UNCONNECTED = 0;
  public static final int STATUS_CONNECTING = 1;
  public static final int STATUS_CONNECTED = 2;
  public static final Parcelable.Creator<DeviceBean> CREATOR = new Parcelable.Creator<DeviceBean>() {
    @Override
    public DeviceBean createFromParcel(Parcel source) {
      return new DeviceBean(source);
    }

    @Override
    public DeviceBean[] newArray(int size) {
      return new DeviceBean[size];
    }
  };
  private String parentFolder;
  private int status = STATUS_UNDEFINE;
  /**
   * Stays "0" unless a constructor or setSource provides another value; the single-argument copy
   * constructor never carries a source over from a copied DeviceBean.
   */
  private String source = "0";
  private long totalSize;
  private long completedSize;
  private int state;
  private int serviceId;
  private String realDeviceId;
  private String sku;
  private String requestId;
  private String hostIp;
  private int port;
  private String certFingerPrint;
  /**
   * Keys are service ids written as decimal strings, as read by getServiceVersion.
   */
  private Map<String, Integer> serviceVersions;

  /**
   * combineDeviceBean does not copy source, parentFolder, sku, requestId or serviceVersions, so
   * the copy starts with source "0" and those other fields null.
   */
  public DeviceBean(ReadyForDevice device) {
    super(
        device.getDeviceId(),
        device.getDeviceIdBytes(),
        device.getDeviceName(),
        device.isFullName(),
        device.getCapabilities(),
        device.getDeviceType(),
        device.getDeviceOs(),
        device.getBluetoothAddress(),
        device.getVersion(),
        device.isFileExAlliance(),
        device.getBrand());

    setTimestamp(device.getTimestamp());
    combineDeviceBean(device);
  }

  /**
   * The explicit source is set before combineDeviceBean runs, and that method never overwrites it.
   */
  public DeviceBean(ReadyForDevice device, String source) {
    super(
        device.getDeviceId(),
        device.getDeviceIdBytes(),
        device.getDeviceName(),
        device.isFullName(),
        device.getCapabilities(),
        device.getDeviceType(),
        device.getDeviceOs(),
        device.getBluetoothAddress(),
        device.getVersion(),
        device.isFileExAlliance(),
        device.getBrand());
    setTimestamp(device.getTimestamp());
    this.source = source;

    combineDeviceBean(device);
  }

  /**
   * Reads the extra fields after the superclass data, in exactly the order writeToParcel writes
   * them; a change to either method must be mirrored in the other, or every later field is read
   * from the wrong slot.
   */
  public DeviceBean(Parcel source) {
    super(source);
    status = source.readInt();
    totalSize = source.readLong();
    completedSize = source.readLong();
    state = source.readInt();
    serviceId = source.readInt();
    realDeviceId = source.readString();
    this.source = source.readString();
    hostIp = source.readString();
    port = source.readInt();
    certFingerPrint = source.readString();
  }

  /**
   * Only the base id is set; every extra field keeps its default, so status is STATUS_UNDEFINE and
   * source is "0".
   */
  public DeviceBean(String deviceId) {
    super(deviceId);
  }

  private void combineDeviceBean(ReadyForDevice device) {
    if (device instanceof DeviceBean) {
      DeviceBean deviceBean = (DeviceBean) device;
      status = deviceBean.getStatus();
      totalSize = deviceBean.getTotalSize();
      completedSize = deviceBean.getCompletedSize();
      state = deviceBean.getState();
      serviceId = deviceBean.getServiceId();
      realDeviceId = deviceBean.getRealDeviceId();
      hostIp = deviceBean.getHostIp();
      port = deviceBean.getPort();
      certFingerPrint = deviceBean.getCertFingerPrint();
    }
    // This check runs after the DeviceBean branch and does not depend on it, so for a device
    // matching both types the NSD host, port and fingerprint win.
    if (device instanceof NsdReadyForDevice) {
      NsdReadyForDevice nsdReadyForDevice = (NsdReadyForDevice) device;
      hostIp = nsdReadyForDevice.hostIp;
      port = nsdReadyForDevice.port;
      certFingerPrint = nsdReadyForDevice.certFingerPrint;
    }
  }

  public String getCertFingerPrint() {
    return certFingerPrint;
  }

  public long getCompletedSize() {
    return completedSize;
  }

  public String getHostIp() {
    return hostIp;
  }

  public String getParentFolder() {
    return parentFolder;
  }

  public int getPort() {
    return port;
  }

  public String getRealDeviceId() {
    return realDeviceId;
  }

  public String getRequestId() {
    return requestId;
  }

  public int getServiceId() {
    return serviceId;
  }

  /**
   * Looks up the decimal string of the id, so serviceId 3 reads key "3". It returns -1 when no map
   * was set or the key is absent.
   */
  public int getServiceVersion(int serviceId) {
    if (serviceVersions != null) {
      Integer serviceVersion = serviceVersions.get(Integer.toString(serviceId));
      if (serviceVersion != null) {
        return serviceVersion;
      }
    }
    return -1;
  }

  public String getSku() {
    return sku;
  }

  public String getSource() {
    return source;
  }

  public int getState() {
    return state;
  }

  public int getStatus() {
    return status;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public void setCertFingerPrint(String certFingerPrint) {
    this.certFingerPrint = certFingerPrint;
  }

  public void setCompletedSize(long completedSize) {
    this.completedSize = completedSize;
  }

  public void setHostIp(String hostIp) {
    this.hostIp = hostIp;
  }

  public void setParentFolder(String parentFolder) {
    this.parentFolder = parentFolder;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setRealDeviceId(String realDeviceId) {
    this.realDeviceId = realDeviceId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  public void setServiceVersions(Map<String, Integer> serviceVersions) {
    this.serviceVersions = serviceVersions;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setState(int state) {
    this.state = state;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  /**
   * certFingerPrint, the transfer sizes and state are left out of this text.
   */
  @Override
  public String toString() {
    return "DeviceBean{"
        + "source="
        + source
        + ","
        + "status="
        + status
        + ", serviceId="
        + serviceId
        + ", realDeviceId="
        + realDeviceId
        + ", sku="
        + sku
        + ", ip="
        + hostIp
        + ", port="
        + port
        + ", device:"
        + super.toString()
        + '}';
  }

  /**
   * Appends the extra fields after the superclass data in the order the Parcel constructor reads
   * them; parentFolder, sku, requestId and serviceVersions are not written.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(status);
    dest.writeLong(totalSize);
    dest.writeLong(completedSize);
    dest.writeInt(state);
    dest.writeInt(serviceId);
    dest.writeString(realDeviceId);
    dest.writeString(source);
    dest.writeString(hostIp);
    dest.writeInt(port);
    dest.writeString(certFingerPrint);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
