/*
 * Declares no members of its own; its whole contract is inherited from the v4 base token service
 * interface.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BDistributionHessianClientTokenService;

public interface DistributionHessianClientTokenService extends BDistributionHessianClientTokenService {

}
