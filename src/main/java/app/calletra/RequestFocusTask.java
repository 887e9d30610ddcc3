/*
 * Gives focus to the window's session view; posted one second after the floating window expands.
 */
package app.calletra;

public class RequestFocusTask implements Runnable {
    public final CalleTraWindow window;

    public RequestFocusTask(CalleTraWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        window.sessionView.requestFocus();
    }
}
