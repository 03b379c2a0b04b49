/*
 * Java proxy for a Go server record with a name, an address and a countries string, all read and
 * written through native accessors. No values are cached in Java. Each getter call in equals,
 * hashCode or toString asks Go for the current value, so a change made on the Go side shows up at
 * once.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class MyServerInfo implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Used when Go hands back an existing value by reference number. The public constructor
     * instead creates a fresh value through __New.
     */
    MyServerInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public MyServerInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getName();
    
    public final native void setName(String v);
    
    public final native String getAddress();
    
    public final native void setAddress(String v);
    
    public final native String getCountries();
    
    public final native void setCountries(String v);
    
    /**
     * All three strings must match, and a null on one side matches only a null on the other.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MyServerInfo)) {
            return false;
        }
        MyServerInfo that = (MyServerInfo)o;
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
        if (this.getCountries() == null) {
            if (that.getCountries() != null) {
                return false;
            }
        } else if (!this.getCountries().equals(that.getCountries())) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getName(), getAddress(), getCountries()});
    }
    
    /**
     * Countries is printed as the raw string, for example
     * MyServerInfo{Name:a,Address:b,Countries:c,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MyServerInfo").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Countries:").append(getCountries()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
