package com.oblezo.sip.stack.transaction;

/**
 *  TransactionId is an abstract class - id objects
 *  are instances of subclasses of TransactionId.
 */
public abstract class TransactionId { }
