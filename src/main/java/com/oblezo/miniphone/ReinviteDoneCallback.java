/*
 * Declares one callback receiving a Session, named for completion of a re-INVITE.
 */
package com.oblezo.miniphone;

public interface ReinviteDoneCallback {
   public void reinviteDone(Session session);
}
