package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper object used for holding the sign up result.
 */

public class BSignupResultWrapper
    implements Serializable {

    /** Authorization token. */
    private String at;

    /** Server token. */
    private String st;

    /** Operation result. */
    private boolean or;

    /** Failure reason. */
    private OperationFailureReasons fr;

    /** Dynamic attributes. */
    private Set<BClientAttribute> da;

    /**
     * Default constructor.
     */
    public BSignupResultWrapper() {
    }

    /**
     * Get the authorization token.
     *
     * @return authorization token
     */
    public String getAt() {
        return at;
    }

    /**
     * Set the authorization token.
     *
     * @param at authorization token
     */
    public void setAt(String at) {
        this.at = at;
    }

    /**
     * Get the server token.
     *
     * @return server token
     */
    public String getSt() {
        return st;
    }

    /**
     * Set the server token.
     *
     * @param st server token
     */
    public void setSt(String st) {
        this.st = st;
    }

    /**
     * Get whether the sign up operation was successful.
     *
     * @return whether the sign up operation was successful
     */
    public boolean isOr() {
        return or;
    }

    /**
     * Set whether the sign up operation was successful.
     *
     * @param  or    whether the sign up operation was successful
     */
    public void setOr(boolean or) {
        this.or = or;
    }

    /**
     * Get the reason for which the operation failed.
     *
     * @return failure reason
     */
    public OperationFailureReasons getFr() {
        return fr;
    }

    /**
     * Set the reason for which the operation failed.
     *
     * @param fr failure reason
     */
    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    /**
     * Get the dynamic attributes.
     * 
     * @return dynamic attributes
     */
    public Set<BClientAttribute> getDa() {
        // This is a read-only view over da, not a copy, so later additions show through it.
        // While da has never been set, null is returned.
        return this.da == null ? null : Collections.unmodifiableSet(this.da);
    }

    /**
     * Set the dynamic attributes.
     *
     * @param da dynamic attributes
     */
    public void setDa(Set<BClientAttribute> da) {
        this.da = da;
    }
    
    /**
     * Add dynamic attribute.
     *
     * @param clientAttribute Dynamic attribute
     */
    public void addDa(BClientAttribute clientAttribute) {
        // The set is created on first use, so a wrapper that was never given attributes holds null
        // rather than an empty set.
        if (this.da == null) {
            this.da = new HashSet<BClientAttribute>();
        }
        // Whether a second attribute of the same type is added or ignored depends on
        // BClientAttribute.equals and hashCode.
        this.da.add(clientAttribute);
    }
    
    /**
     * Generic method for obtaining attribute value from dynamic attributes.
     * 
     * @param key attribute type
     * @return value
     */
    @SuppressWarnings("unchecked")
    public String getAttribute(String key) {
        // The result is null for a null key, an absent or empty set, or no matching type.
        String result = null;
        if (this.da != null && key != null && !this.da.isEmpty()) {
            // A HashSet may hold raw HashMap entries at run time despite its generic type, so each
            // element's class is checked before it is read.
            if(this.da instanceof HashSet) {
                HashSet<BClientAttribute> hs = (HashSet<BClientAttribute>)this.da;
                for(Object obj : hs) {
                    if(obj instanceof HashMap) {
                        HashMap<String, String> hm = (HashMap<String, String>) obj;
                        // A map entry without a "type" key would throw NullPointerException here.
                        if (hm.get("type").equals(key)) {
                            return hm.get("value");
                        }
                    }
                    else if (obj instanceof BClientAttribute){
                        BClientAttribute clientAttribute = (BClientAttribute) obj;
                        // Only the first match is returned. With several entries of one type,
                        // which one comes first follows HashSet order.
                        if (clientAttribute.getType().equals(key)) {
                            return clientAttribute.getValue();
                        }
                    }
                }
            }
            else {
                Iterator<BClientAttribute> iterator = this.da.iterator();
                while (iterator.hasNext()) {
                    BClientAttribute clientAttribute = iterator.next();
                    if (clientAttribute.getType().equals(key)) {
                        result = clientAttribute.getValue();
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Generic method for setting attribute value.
     * If the type already exists, the old value is overwritten with the new one.
     *
     * @param key attribute type
     * @param value attribute value
     */
    public void setAttribute(String key, String value) {
        if (key != null && value != null) {
            if (this.da == null) {
                this.da = new HashSet<BClientAttribute>();
            }
            // Null keys or values are ignored, so no attribute is ever stored with null type or
            // value.
            BClientAttribute clientAttribute = new BClientAttribute(key, value);
            // The remove-then-add sequence replaces the old entry only when equals treats entries
            // of the same type as equal. Otherwise both are kept.
            if (this.da.contains(clientAttribute)) {
                this.da.remove(clientAttribute);
            }
            this.da.add(clientAttribute);
        }
    }
    
    /**
     * Remove the attribute value from the dynamic attributes set.
     *
     * @param key attribute type
     */
    @SuppressWarnings("unchecked")
    public void removeAttribute(String key) {
        if (this.da != null && key != null && !this.da.isEmpty()) {
            // This is the same raw-HashMap handling as in getAttribute.
            if(this.da instanceof HashSet) {
                HashSet<BClientAttribute> hs = (HashSet<BClientAttribute>)this.da;
                for (Object obj : hs) {
                    if(obj instanceof HashMap) {
                        HashMap<String, String> hm = (HashMap<String, String>) obj;
                        if (hm.get("type").equals(key)) {
                            // Breaking right after the removal ends the for-each before the
                            // iterator runs again, which avoids a ConcurrentModificationException.
                            // Only the first match is removed.
                            hs.remove(hm);
                            break;
                        }
                    }
                    else if (obj instanceof BClientAttribute) {
                        BClientAttribute clientAttribute = (BClientAttribute) obj;
                        if (clientAttribute.getType().equals(key)) {
                            hs.remove(clientAttribute);
                            break;
                        }                        
                    }
                }
            }
            else {
                Iterator<BClientAttribute> iterator = this.da.iterator();
                while (iterator.hasNext()) {
                    BClientAttribute clientAttribute = iterator.next();
                    if (clientAttribute.getType().equals(key)) {
                        // Removing through the set, not the iterator, is safe only because the
                        // loop exits straight away.
                        this.da.remove(clientAttribute);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * A String representation of this sign up result.
     *
     * @return sign up result's String representation
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SignupResultWrapper");
        // The tokens are printed in full, so this string carries credentials wherever it is
        // logged.
        sb.append("{authorizationToken='").append(at).append('\'');
        sb.append(", serverToken='").append(st).append('\'');
        sb.append(", operationResult=").append(or);
        sb.append(", failureReason=").append(fr);
        sb.append(", dynamicAttributes=").append(da);
        sb.append('}');
        return sb.toString();
    }
}
