/*
 * X509TrustManager used by MotoWebSocketManager, in which both check methods only write a debug
 * log and return without throwing.
 */
package app.connectivity;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.util.AppLog;

public class TrustAllManager implements X509TrustManager {
    public TrustAllManager(MotoWebSocketManager manager) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String type) {
        AppLog.debug("MotoWebSocketManager", "checkClientTrusted: no need handle, so exception");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String type) {
        AppLog.debug("MotoWebSocketManager", "checkServerTrusted, bSupport:true");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always returns an empty array, never null; the manager argument is not kept.
        return new X509Certificate[0];
    }
}
