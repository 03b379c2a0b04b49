/*
 * Java handle for a Go-side value that has no fields, so it holds only the reference number go.Seq
 * uses to reach that value. The static block runs Core's initializer before either constructor
 * makes a native call.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class AndroidEventBuffer implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    AndroidEventBuffer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public AndroidEventBuffer() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    /**
     * Any two instances compare equal and hash to 1, which is the value Arrays.hashCode gives an
     * empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AndroidEventBuffer)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AndroidEventBuffer").append("{");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
