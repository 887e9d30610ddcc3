package app.util;

import app.core.AppConfig;

/**
 * The static instance field gives callers one shared session.
 */
public class WifiSession {
    public AppConfig appConfig;
    public static WifiSession instance;

    public interface Listener {
    }
}
