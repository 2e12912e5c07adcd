package com.ixlator.android.cmmsclient.api;

/**
 * Base class for non application objects
 */
abstract class BaseCmmsObject {
}
