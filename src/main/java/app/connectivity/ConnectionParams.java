/*
 * Holds the address, port and token for a connection; the service and wssPath constructor
 * arguments are not stored.
 */
package app.connectivity;

public class ConnectionParams {
    public String address;
    public int port;
    public String token;

    public ConnectionParams(String service, String wssPath, String address, int port, String token) {
        this.address = address;
        this.port = port;
        this.token = token;
    }
}
