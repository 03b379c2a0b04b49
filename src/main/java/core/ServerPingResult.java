/*
 * Java proxy for a Go record of one server ping: address and host strings, three millisecond
 * timings and two boolean flags. Every accessor is native, so the values live in Go and each read
 * crosses the boundary. The static block runs Core's setup, and both constructors register the
 * reference number with Seq before any accessor can be used.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class ServerPingResult implements Seq.Proxy
{
    static { Core.touch(); }
    
    /**
     * Fixed at construction. incRefnum adds a Go-side reference under this number and returns it
     * for passing back into native code.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    ServerPingResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ServerPingResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getAddress();
    
    public final native void setAddress(String v);
    
    public final native String getHost();
    
    public final native void setHost(String v);
    
    public final native long getAvgMs();
    
    public final native void setAvgMs(long v);
    
    public final native long getMinMs();
    
    public final native void setMinMs(long v);
    
    public final native long getMaxMs();
    
    public final native void setMaxMs(long v);
    
    public final native boolean getSuccess();
    
    public final native void setSuccess(boolean v);
    
    public final native boolean getNa();
    
    public final native void setNa(boolean v);
    
    /**
     * Compares all seven fields in order: strings with null matching only null, and numbers and
     * flags with !=. Two results from different pings are therefore equal whenever every string,
     * timing and flag agrees.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ServerPingResult)) {
            return false;
        }
        ServerPingResult that = (ServerPingResult)o;
        if (this.getAddress() == null) {
            if (that.getAddress() != null) {
                return false;
            }
        } else if (!this.getAddress().equals(that.getAddress())) {
            return false;
        }
        if (this.getHost() == null) {
            if (that.getHost() != null) {
                return false;
            }
        } else if (!this.getHost().equals(that.getHost())) {
            return false;
        }
        if (this.getAvgMs() != that.getAvgMs()) {
            return false;
        }
        if (this.getMinMs() != that.getMinMs()) {
            return false;
        }
        if (this.getMaxMs() != that.getMaxMs()) {
            return false;
        }
        if (this.getSuccess() != that.getSuccess()) {
            return false;
        }
        if (this.getNa() != that.getNa()) {
            return false;
        }
        return true;
    }
    
    /**
     * Boxes the longs and booleans into the array, so a true flag, for example, contributes
     * Boolean.TRUE.hashCode(), which is 1231.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getAddress(), getHost(), getAvgMs(), getMinMs(), getMaxMs(), getSuccess(), getNa()});
    }
    
    /**
     * Prints all seven fields with a comma after each one, including Na, before the closing brace.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServerPingResult").append("{");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Host:").append(getHost()).append(",");
        b.append("AvgMs:").append(getAvgMs()).append(",");
        b.append("MinMs:").append(getMinMs()).append(",");
        b.append("MaxMs:").append(getMaxMs()).append(",");
        b.append("Success:").append(getSuccess()).append(",");
        b.append("Na:").append(getNa()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
