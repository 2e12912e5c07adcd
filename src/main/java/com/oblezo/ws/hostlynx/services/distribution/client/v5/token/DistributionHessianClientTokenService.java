/*
 * Declares the v5 token service interface, inheriting every operation from the v4 base interface
 * and adding none.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BDistributionHessianClientTokenService;

public interface DistributionHessianClientTokenService extends BDistributionHessianClientTokenService {
}
