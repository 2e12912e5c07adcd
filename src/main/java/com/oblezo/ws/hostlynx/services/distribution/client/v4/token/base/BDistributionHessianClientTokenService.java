/*
 * Declares one remote operation, getToken, which takes no arguments and either returns a base
 * token result or throws HessianServiceException.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.caucho.hessian.io.HessianServiceException;

@SuppressWarnings({"UnusedDeclaration"})
public interface BDistributionHessianClientTokenService
{
    BTokenResultWrapper getToken() throws HessianServiceException;
}
