/*
 * Java proxy for a Go record with two strings, a default language and a schema version, accessed
 * only through native getters and setters. Equality and hashing use just those two strings, read
 * afresh from Go on each call.
 */
package core;

import go.Seq;

import java.util.Arrays;

public final class I18nStatus implements Seq.Proxy
{
    static { Core.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    I18nStatus(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Asks native code for a new Go value and registers the returned reference number with Seq.
     * Core's static setup has already run because of the static block above.
     */
    public I18nStatus() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getDefaultLanguage();
    
    public final native void setDefaultLanguage(String v);
    
    public final native String getSchemaVersion();
    
    public final native void setSchemaVersion(String v);
    
    /**
     * Two statuses whose default languages are both null and whose schema versions are equal
     * compare equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof I18nStatus)) {
            return false;
        }
        I18nStatus that = (I18nStatus)o;
        if (this.getDefaultLanguage() == null) {
            if (that.getDefaultLanguage() != null) {
                return false;
            }
        } else if (!this.getDefaultLanguage().equals(that.getDefaultLanguage())) {
            return false;
        }
        if (this.getSchemaVersion() == null) {
            if (that.getSchemaVersion() != null) {
                return false;
            }
        } else if (!this.getSchemaVersion().equals(that.getSchemaVersion())) {
            return false;
        }
        return true;
    }
    
    /**
     * Uses the same two strings in the same order as equals, so equal statuses get equal hashes.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getDefaultLanguage(), getSchemaVersion()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("I18nStatus").append("{");
        b.append("DefaultLanguage:").append(getDefaultLanguage()).append(",");
        b.append("SchemaVersion:").append(getSchemaVersion()).append(",");
        return b.append("}").toString();
    }
    
    private static native int __New();
    
}
