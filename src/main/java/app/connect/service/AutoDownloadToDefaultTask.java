/*
 * onWsMessage uses this task for auto-download requests, which start without checking
 * isDownloadStarted. run passes the captured peerName, ip, port and fingerprint unchanged, so a
 * null peerName reaches downloadToDefault as null.
 */
package app.connect.service;

/**
 * Makes the same downloadToDefault call as DownloadToDefaultTask, with the same arguments, on whatever
 * thread executes it.
 */
public class AutoDownloadToDefaultTask implements Runnable {
  public final FileExServiceHelper service;
  public final String peerName;
  public final String ip;
  public final int port;
  public final String fingerprint;

  public AutoDownloadToDefaultTask(FileExServiceHelper service, String peerName, String ip, int port,
                            String fingerprint) {
    this.service = service;
    this.peerName = peerName;
    this.ip = ip;
    this.port = port;
    this.fingerprint = fingerprint;
  }

  @Override
  public void run() {
    // Each run starts one more download. downloadToDefault always passes feature 0, so this
    // download is also prompted in onRequest.
    service.downloadToDefault(peerName,ip, port, fingerprint);
  }
}
