/*
 * Runnable that connects the given service's session with the service's application context, so
 * the connect can be run later on a handler or thread.
 */
package app.calletra;

import com.motorola.floatwindow.FloatWindowService;

public class ServiceConnectTask implements Runnable {
    public final FloatWindowService service;

    public ServiceConnectTask(FloatWindowService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.session.connect(this.service.getApplicationContext());
    }
}
