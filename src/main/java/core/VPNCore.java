/*
 * Java handle to the Go-side engine object, linked through the go.Seq reference bridge. The public
 * constructor asks native code for a new engine and registers the proxy, while the package-private
 * one wraps an engine number that already exists. All behaviour lives in the native methods, which
 * update settings, connect and disconnect, handle logs, sounds and pings, and save or load config.
 * Some return VPNStatus, TrafficStats, ServerPingResult or VPNConfig proxies, and others return
 * JSON strings.
 */
package core;

public final class VPNCore implements go.Seq.Proxy {
    static {
        // Ensures Core.touch() has run before any native method of this class is called.
        Core.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Native code creates the engine and returns its number, which is then registered with go.Seq
     * for this proxy.
     */
    public VPNCore() {
        this.refnum = __NewVPNCore();
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewVPNCore();
    
    VPNCore(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Passes a listener object to native code, which decides what calls reach it and when.
     */
    public native void setEventListener(EventListener listener);
    public native void logJS(String level, String message);
    
    public native void firstRunFalse();
    public native void setMyServersPath(String path);
    public native void setActivationKeyPath(String path);
    public native void updateServer(String server);
    public native void updateMarker(String marker);
    public native void updateAuthServerAddr(String addr);
    public native void updateLanguage(String lang);
    public native void updateTheme(String theme);
    public native VPNStatus getStatus();
    public native TrafficStats getTrafficStats();
    public native void setTracePackets(boolean enabled);
    public native boolean getTracePackets();
    /**
     * Takes a descriptor number as a long and hands it to native code.
     */
    public native void setTUNFD(long fd);
    public native String getLogsString();
    public native String getLogFilePath();
    public native void clearLogs();
    public native void setSoundsEnabled(boolean enabled);
    public native double getSoundVolume();
    public native boolean getSoundsEnabled();
    public native void setSoundVolume(double vol);
    public native void playSound(String filename);
    public native void playClickSound();
    public native void updateConfig(String server, String marker, boolean all, String exclude, String include, String configFile);
    public native String validateActivationKey(String key);
    public native void updateActivationKey(String key);
    public native String getActivationKey();
    public native boolean isFirstRun();
    public native String getMyServersJSON();
    public native String getAllServerPingsJSON();
    public native ServerPingResult getServerPing(String server);
    public native String getFeaturedServersJSON();
    public native String getAppVersion();
    public native String getActivationKeyStatus();
    /**
     * Methods declared with throws Exception can report a failure from the native side, and that
     * failure reaches Java as a checked exception the caller must handle.
     */
    public native void saveMyServersJSON(String data) throws Exception;
    public native void connect(String server, String marker) throws Exception;
    public native void disconnect() throws Exception;
    public native String saveConfig();
    public native void loadConfig(String configStr);
    public native String getAuthServerAddr();
    public native String getI18nStatusJSON();
    /**
     * Returns a VPNConfig proxy whose fields are read through its own native getters.
     */
    public native VPNConfig getConfig();
    public native void gracefulQuit();
    public native void openLogFile() throws Exception;
    public native void openLogFolder() throws Exception;
    
    /**
     * No fields are compared, so any two VPNCore objects are equal, whichever engine they wrap.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof VPNCore)) {
            return false;
        }
        
        return true;
    }
    
    @Override public int hashCode() {
        // Hash of an empty array, which Arrays.hashCode defines as 1. Every instance hashes alike,
        // which matches equals.
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    /**
     * No fields are listed, so the output is always VPNCore{}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VPNCore").append("{");
        
        return b.append("}").toString();
    }
}
