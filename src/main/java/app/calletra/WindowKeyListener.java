/*
 * Key-code listener that holds the CalleTraWindow whose root view registers it, adding no methods
 * of its own.
 */
package app.calletra;

import com.motorola.floatwindow.FloatWindowRootView;

public class WindowKeyListener implements FloatWindowRootView.KeyCodeEventListener {

    public final CalleTraWindow floatWindow;

    public WindowKeyListener(CalleTraWindow window) {
        this.floatWindow = window;
    }
}
