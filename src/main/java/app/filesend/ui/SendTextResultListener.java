/*
 * Callback contract a sender uses to report success or failure, one method per outcome.
 */
package app.filesend.ui;

/**
 * Tells the send screen how a text send to a device ended, by the device's name.
 */
public interface SendTextResultListener {

    void showSendFileSuccessToast(String deviceName);

    void showSendFileFailToast(String deviceName);
}
