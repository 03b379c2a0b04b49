/*
 * Proxy for a Go-side status record with three fields: a connected flag, a server string and an
 * assigned-IP string. Like the other proxies it keeps only a reference number and reads every
 * field through native getters. equals, hashCode and toString are built from fresh reads of those
 * three values.
 */
package core;

public final class VPNStatus implements go.Seq.Proxy {
    static {
        Core.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a record that already exists on the Go side under refnum and registers this proxy for
     * it.
     */
    VPNStatus(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public VPNStatus() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native boolean getConnected();
    public final native void setConnected(boolean connected);
    public final native String getServer();
    public final native void setServer(String server);
    public final native String getAssignedIP();
    public final native void setAssignedIP(String assignedIP);
    
    /**
     * Two statuses are equal when the flags match and both strings match under the null-safe rule.
     * The flag is checked first.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof VPNStatus)) {
            return false;
        }
        VPNStatus that = (VPNStatus)o;
        if (this.getConnected() != that.getConnected())
            return false;
        String v1 = this.getServer();
        String v2 = that.getServer();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        v1 = this.getAssignedIP();
        v2 = that.getAssignedIP();
        if (v1 == null) {
            if (v2 != null)
                return false;
        } else if (!v1.equals(v2))
            return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Uses the same field order as equals. For example, a disconnected status with both
        // strings null hashes Arrays.hashCode over {false, null, null}.
        return java.util.Arrays.hashCode(new Object[] {getConnected(), getServer(), getAssignedIP() });
    }
    
    /**
     * Produces text such as VPNStatus{Connected:true,Server:s,AssignedIP:i,}, with a comma after
     * every entry, the last one included.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VPNStatus").append("{");
        b.append("Connected:").append(getConnected()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("AssignedIP:").append(getAssignedIP()).append(",");
        return b.append("}").toString();
    }
}
