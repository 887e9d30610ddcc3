/*
 * Holds a shared permission dialog, a static instance and a two-callback settings/dismiss
 * listener.
 */
package app.util;

import androidx.appcompat.app.AlertDialog;

public class WifiSession {
    public AlertDialog permissionGrantDialog;
    public static WifiSession instance;

    public interface Listener {
        void openSettingsSelected();

        void dismissSelected();
    }
}
