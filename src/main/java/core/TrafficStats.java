/*
 * Java proxy for a Go traffic record that holds byte counts in each direction as longs and
 * megabyte figures as doubles. Each of the four values has its own native getter and setter, and
 * the Java object holds only the reference number.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class TrafficStats implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    TrafficStats(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TrafficStats() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native long getBytesIn();
    
    public final native void setBytesIn(long v);
    
    public final native long getBytesOut();
    
    public final native void setBytesOut(long v);
    
    public final native double getMbIn();
    
    public final native void setMbIn(double v);
    
    public final native double getMbOut();
    
    public final native void setMbOut(double v);
    
    /**
     * Longs and doubles are both compared with !=, so all four values must match exactly. For
     * example, 1.0 and 1.0000001 megabytes differ.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TrafficStats)) {
            return false;
        }
        TrafficStats that = (TrafficStats)o;
        if (this.getBytesIn() != that.getBytesIn()) {
            return false;
        }
        if (this.getBytesOut() != that.getBytesOut()) {
            return false;
        }
        if (this.getMbIn() != that.getMbIn()) {
            return false;
        }
        if (this.getMbOut() != that.getMbOut()) {
            return false;
        }
        return true;
    }
    
    /**
     * Doubles are boxed to Double and longs to Long before Arrays.hashCode combines them in field
     * order.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getBytesIn(), getBytesOut(), getMbIn(), getMbOut()});
    }
    
    /**
     * With all values zero, this prints TrafficStats{BytesIn:0,BytesOut:0,MbIn:0.0,MbOut:0.0,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TrafficStats").append("{");
        b.append("BytesIn:").append(getBytesIn()).append(",");
        b.append("BytesOut:").append(getBytesOut()).append(",");
        b.append("MbIn:").append(getMbIn()).append(",");
        b.append("MbOut:").append(getMbOut()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
