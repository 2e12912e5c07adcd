/*
 * Extends ManagerInterface with the v6 integration calls: language resources, activation,
 * available domains, firstAuthenticate and secondAuthenticate (the latter taking an Id rather than
 * a user name and password), uninstall, and deactivate, reactivate and reset of a service by
 * machine id. Every call returns a result wrapper from the integration client v2 package, so
 * failures come back in those wrappers rather than as declared exceptions.
 */
package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.ManagerInterface;

public interface CmsManagerInterfaceV6 extends ManagerInterface  {

    ClientLanguageResourceResultWrapper getClientLanguageResource(String mobileOperatingSystem, String applicationVersion, String mobileOperatingSystemVersion, String language, String adminInterfaceUIVersion, String applicationId);

    ActivateResultWrapperV2 activateV2(String applicationId, String applicationSecret, String deviceId, String lastDeviceId);

    AvailableDomainsResultWrapperV2 getAvailableDomains();

    AuthenticateResultWrapper firstAuthenticate(String userName, String password, String deviceId);
    AuthenticateResultWrapper secondAuthenticate(String Id, String deviceId);

    UninstallServiceResultWrapper uninstallServiceForDevice();

	 DeactivateServiceResultWrapper deactivateService(String machineId);
	ReactivateServiceResultWrapper reactivateService(String machineId);
	/**
	 * Shares ReactivateServiceResultWrapper with reactivateService, so one handler can read both
	 * results.
	 */
	ReactivateServiceResultWrapper resetService(String machineId);


}
