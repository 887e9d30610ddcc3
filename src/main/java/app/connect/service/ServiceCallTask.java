package app.connect.service;

/**
 * Runs downloadToDefault with the captured arguments on whatever thread executes it. The values
 * are fixed at construction.
 */
public class ServiceCallTask implements Runnable{
  public final FileExServiceHelper service;
  public final String deviceId;
  public final String name;
  public final int port;
  public final String fingerprint;

  public ServiceCallTask(FileExServiceHelper service, String deviceId, String name,
                         int port, String fingerprint) {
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
