/*
 * Holds an open or closed presence value; the string constructor lowercases before Enum.valueOf,
 * so other names throw.
 */
package com.oblezo.miniphone;

public class PresenceStatus {
   public enum PresenceValue {
      open,
      closed
   }

   public PresenceValue status;
   
   public PresenceStatus(PresenceValue status) {
      this.status = status;
   }
   
   public PresenceStatus(String value) {
      this.status = PresenceValue.valueOf(value.toLowerCase());
   }
   
   public String toString() {
      return status.name();
   }
   
}
