/*
 * Adds no members, so the v5 manager contract is exactly ManagerInterface.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.ws.manager.ManagerInterface;

public interface CmsManagerInterface extends ManagerInterface  {
    
	
}
