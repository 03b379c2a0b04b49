/*
 * Java handle for a Go service that exposes update checks, downloads, the installer and the
 * download folder. Every operation is a native call on the Go value behind the reference number.
 * Methods declared to throw Exception surface Go-side failures as exceptions. checkForUpdate
 * returns an UpdateInfo, and getDownloadProgress returns a DownloadProgress.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class UpdaterService implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a new Go service through __NewUpdaterService. Core.newUpdaterService is another
     * native route to one.
     */
    public UpdaterService() { this.refnum = __NewUpdaterService(); Seq.trackGoRef(refnum, this); }
    
    UpdaterService(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public native void setUseMock(boolean useMock);
    
    public native void setAppVersion(String version);
    
    public native UpdateInfo checkForUpdate() throws Exception;
    
    public native DownloadProgress getDownloadProgress();
    
    public native void setEventListener(EventListener l);
    
    public native void startMockDownload() throws Exception;
    
    public native void startDownload() throws Exception;
    
    public native void runInstaller() throws Exception;
    
    public native boolean downloadExists();
    
    public native void checkDownloadExists();
    
    public native void openDownloadFolder() throws Exception;
    
    public native boolean isMockMode();
    
    /**
     * No fields are compared, so any two UpdaterService proxies compare equal and hash to 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof UpdaterService)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("UpdaterService").append("{");
        return b.append("}").toString();
    }
    
    private static native int __NewUpdaterService();
    
}
