/*
 * Java proxy for a configuration record held on the Go side and reached through the go.Seq
 * reference bridge. An instance stores only a reference number, and every getter and setter is
 * native, reading or writing the Go-held field, so Java keeps no copy of any value. equals,
 * hashCode and toString each fetch all 22 fields fresh through those getters, one native call per
 * field. Their results therefore reflect whatever the Go side holds at the moment of the call, and
 * two calls can differ if a setter ran in between.
 */
package core;

public final class VPNConfig implements go.Seq.Proxy {
    static {
        // Runs once, when the class is first initialized, so Core.touch() has already executed
        // before any native method of this class is reached.
        Core.touch();
    }
    
    /**
     * Reference number of the Go object this proxy stands for. It is the only Java state, is fixed
     * at construction, and is how the native accessors locate their data.
     */
    private final int refnum;
    
    /**
     * Called when this proxy is passed back across the bridge. It raises the go.Seq count for
     * refnum before returning the number, so the reference the receiving side gets is counted.
     */
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a Go object that already exists under refnum, such as one returned from a native call.
     * trackGoRef registers this Java object for that number.
     */
    VPNConfig(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a new Go-side record through __New, then registers this proxy under the number it
     * returns. Both steps finish before any accessor can run.
     */
    public VPNConfig() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Native factory that allocates the Go record and returns its reference number.
     */
    private static native int __New();
    
    /**
     * Each accessor below crosses into native code on every call and reads or writes one field of
     * the referenced record. A value set here is seen by the next get on this proxy.
     */
    public final native String getServer();
    public final native void setServer(String server);
    public final native String getMarker();
    public final native void setMarker(String marker);
    public final native boolean getAll();
    public final native void setAll(boolean all);
    public final native String getExclude();
    public final native void setExclude(String exclude);
    public final native String getInclude();
    public final native void setInclude(String include);
    public final native String getConfigFile();
    public final native void setConfigFile(String configFile);
    public final native boolean getTracePackets();
    public final native void setTracePackets(boolean tracePackets);
    public final native String getTheme();
    public final native void setTheme(String theme);
    public final native String getActivationKey();
    public final native void setActivationKey(String activationKey);
    public final native String getAuthServerAddr();
    public final native void setAuthServerAddr(String authServerAddr);
    public final native boolean getUseAuthServer();
    public final native void setUseAuthServer(boolean useAuthServer);
    public final native boolean getSoundsEnabled();
    public final native void setSoundsEnabled(boolean soundsEnabled);
    public final native double getSoundVolume();
    public final native void setSoundVolume(double soundVolume);
    public final native String getLanguage();
    public final native void setLanguage(String language);
    public final native boolean getFirstRun();
    public final native void setFirstRun(boolean firstRun);
    // VPN
    public final native String getVPNActivationKey();
    public final native void setVPNActivationKey(String vpnActivationKey);
    public final native String getTunnelActivationKey();
    public final native void setTunnelActivationKey(String tunnelActivationKey);
    public final native String getVPNServer();
    public final native void setVPNServer(String vpnServer);
    public final native String getTunnelServer();
    public final native void setTunnelServer(String tunnelServer);
    public final native boolean getVPNEnabled();
    public final native void setVPNEnabled(boolean vpnEnabled);
    public final native boolean getTunnelEnabled();
    public final native void setTunnelEnabled(boolean tunnelEnabled);
    public final native String getSubscriptionBaseURL();
    public final native void setSubscriptionBaseURL(String subscriptionBaseURL);

    /**
     * Compares the 22 fields in declaration order and returns false at the first mismatch. The
     * instanceof test also rejects null, because instanceof is false for null. Two distinct
     * proxies count as equal when every field value matches, whatever records they wrap.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof VPNConfig)) {
            return false;
        }
        VPNConfig that = (VPNConfig)o;
        // String fields use a null-safe rule: two nulls are equal, exactly one null is unequal,
        // and otherwise String.equals decides. The same block repeats for every string field
        // below.
        String v1 = this.getServer();
        String v2 = that.getServer();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getMarker();
        v2 = that.getMarker();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        // Boolean fields are compared directly with !=, so true against false stops the comparison
        // at once.
        if (this.getAll() != that.getAll())
            return false;
        v1 = this.getExclude();
        v2 = that.getExclude();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getInclude();
        v2 = that.getInclude();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getConfigFile();
        v2 = that.getConfigFile();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        if (this.getTracePackets() != that.getTracePackets())
            return false;
        v1 = this.getTheme();
        v2 = that.getTheme();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getActivationKey();
        v2 = that.getActivationKey();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getAuthServerAddr();
        v2 = that.getAuthServerAddr();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        if (this.getUseAuthServer() != that.getUseAuthServer())
            return false;
        if (this.getSoundsEnabled() != that.getSoundsEnabled())
            return false;
        // The volume is compared as a primitive double with no tolerance. For example, 0.5 against
        // 0.5000001 counts as a mismatch.
        if (this.getSoundVolume() != that.getSoundVolume())
            return false;
        v1 = this.getLanguage();
        v2 = that.getLanguage();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        if (this.getFirstRun() != that.getFirstRun())
            return false;
        // VPN fields
        v1 = this.getVPNActivationKey();
        v2 = that.getVPNActivationKey();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getTunnelActivationKey();
        v2 = that.getTunnelActivationKey();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getVPNServer();
        v2 = that.getVPNServer();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getTunnelServer();
        v2 = that.getTunnelServer();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        if (this.getVPNEnabled() != that.getVPNEnabled())
            return false;
        if (this.getTunnelEnabled() != that.getTunnelEnabled())
            return false;
        
        // SubscriptionBaseURL is the last field checked, under the same null-safe string rule.
        v1 = this.getSubscriptionBaseURL();
        v2 = that.getSubscriptionBaseURL();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;

        // Reached only when all 22 comparisons above found no difference.
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes the 22 values in the same order that equals checks them and passes them to
        // Arrays.hashCode. That method starts at 1 and computes 31*h plus each element's hash,
        // with null strings adding 0. Every call re-reads all fields natively, so the hash changes
        // if a setter alters any field.
        return java.util.Arrays.hashCode(new Object[] {getServer(), getMarker(), getAll(), getExclude(), getInclude(), getConfigFile(), getTracePackets(), getTheme(), getActivationKey(), getAuthServerAddr(), getUseAuthServer(), getSoundsEnabled(), getSoundVolume(), getLanguage(), getFirstRun(), getVPNActivationKey(), getTunnelActivationKey(), getVPNServer(), getTunnelServer(), getVPNEnabled(), getTunnelEnabled(), getSubscriptionBaseURL() });
    }
    
    @Override public String toString() {
        // Builds a single-line dump such as
        // VPNConfig{Server:a,Marker:b,...,SubscriptionBaseURL:z,}. Each label is followed by the
        // freshly fetched value, and StringBuilder prints a null string as null.
        StringBuilder b = new StringBuilder();
        b.append("VPNConfig").append("{");
        b.append("Server:").append(getServer()).append(",");
        b.append("Marker:").append(getMarker()).append(",");
        b.append("All:").append(getAll()).append(",");
        b.append("Exclude:").append(getExclude()).append(",");
        b.append("Include:").append(getInclude()).append(",");
        b.append("ConfigFile:").append(getConfigFile()).append(",");
        b.append("TracePackets:").append(getTracePackets()).append(",");
        b.append("Theme:").append(getTheme()).append(",");
        b.append("ActivationKey:").append(getActivationKey()).append(",");
        b.append("AuthServerAddr:").append(getAuthServerAddr()).append(",");
        b.append("UseAuthServer:").append(getUseAuthServer()).append(",");
        b.append("SoundsEnabled:").append(getSoundsEnabled()).append(",");
        b.append("SoundVolume:").append(getSoundVolume()).append(",");
        b.append("Language:").append(getLanguage()).append(",");
        b.append("FirstRun:").append(getFirstRun()).append(",");
        b.append("VPNActivationKey:").append(getVPNActivationKey()).append(",");
        b.append("TunnelActivationKey:").append(getTunnelActivationKey()).append(",");
        b.append("VPNServer:").append(getVPNServer()).append(",");
        b.append("TunnelServer:").append(getTunnelServer()).append(",");
        b.append("VPNEnabled:").append(getVPNEnabled()).append(",");
        b.append("TunnelEnabled:").append(getTunnelEnabled()).append(",");
        b.append("SubscriptionBaseURL:").append(getSubscriptionBaseURL()).append(",");
        // Every entry, the last one included, ends in a comma, so the output always finishes with
        // ",}".
        return b.append("}").toString();
    }
}
