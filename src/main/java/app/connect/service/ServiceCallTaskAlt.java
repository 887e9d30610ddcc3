package app.connect.service;

/**
 * Makes the same downloadToDefault call as ServiceCallTask, with the same arguments, on whatever
 * thread executes it.
 */
public class ServiceCallTaskAlt implements Runnable {
  public final FileExServiceHelper service;
  public final String deviceId;
  public final String name;
  public final int port;
  public final String fingerprint;

  public ServiceCallTaskAlt(FileExServiceHelper service, String deviceId, String name, int port,
                            String fingerprint) {
    this.service = service;
    this.deviceId = deviceId;
    this.name = name;
    this.port = port;
    this.fingerprint = fingerprint;
  }

  @Override
  public void run() {
    service.downloadToDefault(deviceId,name, port, fingerprint);
  }
}
