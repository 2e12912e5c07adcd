/*
 * Empty interface that inherits the getToken operation from the base token interface and adds
 * nothing of its own.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BDistributionHessianClientTokenService;

@SuppressWarnings({"UnusedDeclaration"})
public interface DistributionHessianClientTokenService extends BDistributionHessianClientTokenService
{

}
