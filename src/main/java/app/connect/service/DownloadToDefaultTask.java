/*
 * Holds a download request's arguments so onWsMessage can start it on a new Thread when the
 * request is not an auto-download. run makes one downloadToDefault call and returns, keeping no
 * result.
 */
package app.connect.service;

/**
 * Runs downloadToDefault with the captured arguments on whatever thread executes it. The values
 * are fixed at construction.
 */
public class DownloadToDefaultTask implements Runnable{
  public final FileExServiceHelper service;
  public final String peerName;
  public final String ip;
  public final int port;
  public final String fingerprint;

  public DownloadToDefaultTask(FileExServiceHelper service, String peerName, String ip,
                         int port, String fingerprint) {
    this.service = service;
    this.peerName = peerName;
    this.ip = ip;
    this.port = port;
    this.fingerprint = fingerprint;
  }
    @Override
    public void run() {
      // Nothing is checked here: a null ip or fingerprint goes straight through to
      // downloadFromRemote.
      service.downloadToDefault(peerName,ip, port, fingerprint);
    }
}
