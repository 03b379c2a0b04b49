/*
 * Java proxy for a Go record describing an update: version, timestamp, download URL, file name,
 * file size and an availability flag. All accessors are native, so the Java object carries only
 * the reference number and every read or write goes to the Go value. UpdaterService.checkForUpdate
 * returns this type. equals, hashCode and toString read all six fields through the getters each
 * time they run.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class UpdateInfo implements Seq.Proxy
{
    static { Core.touch(); }
    
    /**
     * Set once by a constructor and registered with Seq. incRefnum increases the Go-side count
     * under this number before returning it.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a Go value that already exists, as when a native method such as checkForUpdate returns
     * one.
     */
    UpdateInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public UpdateInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getVersion();
    
    public final native void setVersion(String v);
    
    public final native String getTimestamp();
    
    public final native void setTimestamp(String v);
    
    public final native String getDownloadURL();
    
    public final native void setDownloadURL(String v);
    
    public final native String getFileName();
    
    public final native void setFileName(String v);
    
    public final native long getFileSize();
    
    public final native void setFileSize(long v);
    
    public final native boolean getIsUpdateAvailable();
    
    public final native void setIsUpdateAvailable(boolean v);
    
    /**
     * Timestamp is compared as a string, so two records match only if the text is identical. File
     * size and the flag are compared with !=.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo that = (UpdateInfo)o;
        if (this.getVersion() == null) {
            if (that.getVersion() != null) {
                return false;
            }
        } else if (!this.getVersion().equals(that.getVersion())) {
            return false;
        }
        if (this.getTimestamp() == null) {
            if (that.getTimestamp() != null) {
                return false;
            }
        } else if (!this.getTimestamp().equals(that.getTimestamp())) {
            return false;
        }
        if (this.getDownloadURL() == null) {
            if (that.getDownloadURL() != null) {
                return false;
            }
        } else if (!this.getDownloadURL().equals(that.getDownloadURL())) {
            return false;
        }
        if (this.getFileName() == null) {
            if (that.getFileName() != null) {
                return false;
            }
        } else if (!this.getFileName().equals(that.getFileName())) {
            return false;
        }
        if (this.getFileSize() != that.getFileSize()) {
            return false;
        }
        if (this.getIsUpdateAvailable() != that.getIsUpdateAvailable()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getVersion(), getTimestamp(), getDownloadURL(), getFileName(), getFileSize(), getIsUpdateAvailable()});
    }
    
    /**
     * Values are printed unquoted, so a URL or file name that contains a comma makes the output
     * ambiguous to split on commas.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("UpdateInfo").append("{");
        b.append("Version:").append(getVersion()).append(",");
        b.append("Timestamp:").append(getTimestamp()).append(",");
        b.append("DownloadURL:").append(getDownloadURL()).append(",");
        b.append("FileName:").append(getFileName()).append(",");
        b.append("FileSize:").append(getFileSize()).append(",");
        b.append("IsUpdateAvailable:").append(getIsUpdateAvailable()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
