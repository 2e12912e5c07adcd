package com.oblezo.sip.stack.transaction;

/** Events of an INVITE server transaction. */
public interface ServerInviteTransactionCallbacks extends ServerTransactionCallbacks
{
}
