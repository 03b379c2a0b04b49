/*
 * Loads the native side once and hands out new service objects. Its static initializer runs
 * Seq.touch before _init, and the other classes in the package call touch so that this runs before
 * their first native call.
 */
package core;

import go.Seq;

public abstract class Core {
    
    private Core() {} // uninstantiable
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    static {
        Seq.touch();
        _init();
    }
    /**
     * Wraps a listener held on the Go side, so Java code can call onEvent on it through the stored
     * reference number.
     */
    private static final class proxyEventListener implements Seq.Proxy, core.EventListener {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void onEvent(String type, String payload);
    }
    

    
    public static native UpdaterService newUpdaterService();
    
    public static native VPNCore newVPNCore();
    
}
