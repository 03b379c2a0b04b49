/*
 * Java proxy for a Go server entry holding an ID, a name, an address and an allowed flag, with
 * every accessor implemented in native code. The static block runs Core's initializer first. Both
 * constructors register the reference number with Seq, so the Go value stays tied to this object.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class FeaturedServerInfo implements Seq.Proxy
{
    static { Core.touch(); }
    
    /**
     * Fixed at construction and never reassigned, so every accessor on one proxy acts on the same
     * Go value.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    FeaturedServerInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public FeaturedServerInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native long getID();
    
    public final native void setID(long v);
    
    public final native String getName();
    
    public final native void setName(String v);
    
    public final native String getAddress();
    
    public final native void setAddress(String v);
    
    public final native boolean getAllowed();
    
    public final native void setAllowed(boolean v);
    
    /**
     * Checks the numeric ID first, then name and address with null matching only null, then the
     * allowed flag. Any mismatch returns false at once.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FeaturedServerInfo)) {
            return false;
        }
        FeaturedServerInfo that = (FeaturedServerInfo)o;
        if (this.getID() != that.getID()) {
            return false;
        }
        if (this.getName() == null) {
            if (that.getName() != null) {
                return false;
            }
        } else if (!this.getName().equals(that.getName())) {
            return false;
        }
        if (this.getAddress() == null) {
            if (that.getAddress() != null) {
                return false;
            }
        } else if (!this.getAddress().equals(that.getAddress())) {
            return false;
        }
        if (this.getAllowed() != that.getAllowed()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getID(), getName(), getAddress(), getAllowed()});
    }
    
    /**
     * The output ends with a trailing comma, as in
     * FeaturedServerInfo{ID:7,Name:null,Address:null,Allowed:false,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FeaturedServerInfo").append("{");
        b.append("ID:").append(getID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Allowed:").append(getAllowed()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
