/*
 * Java proxy for a Go event record with a type, a payload and a critical flag, read and written
 * only through native accessors. It keeps no copies of field values in Java, so equality, hashing
 * and printing all depend on live native reads.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class Event implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a Go value that already exists and registers this proxy with Seq under that number.
     */
    Event(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Event() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getType();
    
    public final native void setType(String v);
    
    public final native String getPayload();
    
    public final native void setPayload(String v);
    
    public final native boolean getCritical();
    
    public final native void setCritical(boolean v);
    
    /**
     * Two events are equal when their type and payload strings match, with null matching only
     * null, and their critical flags agree.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Event)) {
            return false;
        }
        Event that = (Event)o;
        if (this.getType() == null) {
            if (that.getType() != null) {
                return false;
            }
        } else if (!this.getType().equals(that.getType())) {
            return false;
        }
        if (this.getPayload() == null) {
            if (that.getPayload() != null) {
                return false;
            }
        } else if (!this.getPayload().equals(that.getPayload())) {
            return false;
        }
        if (this.getCritical() != that.getCritical()) {
            return false;
        }
        return true;
    }
    
    /**
     * The order of the array matters. Arrays.hashCode folds the type, the payload and the boxed
     * flag as 31 times the running result plus each element's hash, and a null element adds 0.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getType(), getPayload(), getCritical()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Event").append("{");
        b.append("Type:").append(getType()).append(",");
        b.append("Payload:").append(getPayload()).append(",");
        b.append("Critical:").append(getCritical()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
