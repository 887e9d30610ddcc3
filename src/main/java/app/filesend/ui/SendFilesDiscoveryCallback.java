/*
 * Discovery callback bound to the send-files screen; it stores the activity and overrides nothing,
 * so whatever DiscoveryManager.DiscoveryCallback declares runs as defined there.
 */
package app.filesend.ui;

import app.device.DiscoveryManager;

import com.motorola.zenvetra.files.SendFilesTransferActivity;

/**
 * Holds the activity for discovery; no callback method is overridden here.
 */
public final class SendFilesDiscoveryCallback implements DiscoveryManager.DiscoveryCallback {
    public final SendFilesTransferActivity activity;

  public SendFilesDiscoveryCallback(SendFilesTransferActivity activity) {
    this.activity = activity;
  }
}
