/*
 * Holds one send batch: the source URIs, a cache subfolder named from the current millisecond
 * time, and the copied paths and state that MoveFilesToCacheTask fills in.
 */
package app.filesend.ui;

import android.net.Uri;

import app.util.FileUtils;

import java.util.List;

public class FilesSendPrepareModel {
  public int state;
  public List<Uri> uris;
  public List<String> sharedFiles = null;
  public String folderName;
  public String cacheDir;

  public FilesSendPrepareModel(List<Uri> uris) {
    this.uris = uris;

    folderName = String.valueOf(System.currentTimeMillis());
    cacheDir = FileUtils.getTempTransferFolder();
  }

  /**
   * Empty marker; MoveFilesToCacheTask casts it to InviteConnectAction.
   */
  public interface TransferCallback {
  }
}
