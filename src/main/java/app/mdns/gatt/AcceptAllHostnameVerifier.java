/*
 * Host name check that returns true for every host name and session, so no name comparison is ever
 * made; the constructor ignores its manager argument.
 */
package app.mdns.gatt;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every hostname.
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {
    public AcceptAllHostnameVerifier(WsClientManager manager) {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
