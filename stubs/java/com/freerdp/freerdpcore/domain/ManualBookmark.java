package com.freerdp.freerdpcore.domain;

/**
 * Stand-in for the connection settings of FreeRDP's Android core: host, port, credentials and the
 * screen, performance and debug settings the app sets. The native client that would read the
 * settings is not rebuilt; SessionState reads the host and port.
 */
public class ManualBookmark {
    private String label;
    private String hostname;
    private int port = 3389;
    private String username;
    private String password;
    private final PerformanceFlags performanceFlags = new PerformanceFlags();
    private final ScreenSettings screenSettings = new ScreenSettings();
    private final DebugSettings debugSettings = new DebugSettings();

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Always returns the same flags object. FreeRDP's own bookmark returns separate 3G performance
     * flags while it is connected over a mobile network, and getActiveScreenSettings below
     * likewise ignores that case.
     */
    public PerformanceFlags getActivePerformanceFlags() {
        return performanceFlags;
    }

    public ScreenSettings getActiveScreenSettings() {
        return screenSettings;
    }

    public DebugSettings getDebugSettings() {
        return debugSettings;
    }

    public static class PerformanceFlags {
        private boolean gfx;
        private boolean h264;

        public void setGfx(boolean gfx) {
            this.gfx = gfx;
        }

        public void setH264(boolean h264) {
            this.h264 = h264;
        }
    }

    public static class ScreenSettings {
        private int resolution;
        private int width;
        private int height;

        public void setResolution(int resolution) {
            this.resolution = resolution;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public static class DebugSettings {
        private String debugLevel;

        public void setDebugLevel(String debugLevel) {
            this.debugLevel = debugLevel;
        }
    }
}
