/*
 * Java view of a Go download-progress record. Every getter and setter is native, so no field
 * values are held in Java and each read crosses into Go. The public constructor asks Go for a new
 * value, while the package constructor wraps a reference number Go already knows. equals, hashCode
 * and toString all read through the getters, so they reflect the Go-side values at the moment of
 * the call.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class DownloadProgress implements Seq.Proxy
{
    static { Core.touch(); }
    
    /**
     * Reference number of the Go value. trackGoRef registers it with this proxy, and incRefnum
     * adds a Go-side reference before the number is handed back to native code.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    DownloadProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DownloadProgress() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native double getPercentage();
    
    public final native void setPercentage(double v);
    
    public final native String getStatus();
    
    public final native void setStatus(String v);
    
    public final native long getBytesDownloaded();
    
    public final native void setBytesDownloaded(long v);
    
    public final native long getTotalBytes();
    
    public final native void setTotalBytes(long v);
    
    public final native String getFilePath();
    
    public final native void setFilePath(String v);
    
    public final native String getError();
    
    public final native void setError(String v);
    
    /**
     * Compares field by field with fresh native reads. Strings match when both are null or equal,
     * and numbers use !=, so a proxy for a different Go object with the same values is equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DownloadProgress)) {
            return false;
        }
        DownloadProgress that = (DownloadProgress)o;
        if (this.getPercentage() != that.getPercentage()) {
            return false;
        }
        if (this.getStatus() == null) {
            if (that.getStatus() != null) {
                return false;
            }
        } else if (!this.getStatus().equals(that.getStatus())) {
            return false;
        }
        if (this.getBytesDownloaded() != that.getBytesDownloaded()) {
            return false;
        }
        if (this.getTotalBytes() != that.getTotalBytes()) {
            return false;
        }
        if (this.getFilePath() == null) {
            if (that.getFilePath() != null) {
                return false;
            }
        } else if (!this.getFilePath().equals(that.getFilePath())) {
            return false;
        }
        if (this.getError() == null) {
            if (that.getError() != null) {
                return false;
            }
        } else if (!this.getError().equals(that.getError())) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getPercentage(), getStatus(), getBytesDownloaded(), getTotalBytes(), getFilePath(), getError()});
    }
    
    /**
     * Produces output such as
     * DownloadProgress{Percentage:50.0,Status:null,BytesDownloaded:0,TotalBytes:0,FilePath:null,Error:null,},
     * with a comma after the last field and "null" printed for null strings.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DownloadProgress").append("{");
        b.append("Percentage:").append(getPercentage()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("BytesDownloaded:").append(getBytesDownloaded()).append(",");
        b.append("TotalBytes:").append(getTotalBytes()).append(",");
        b.append("FilePath:").append(getFilePath()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
