/*
 * Adds no members, so the v4 manager contract is exactly ManagerInterface.
 */
package com.oblezo.ws.manager.v4;

import com.oblezo.ws.manager.ManagerInterface;

public interface WsManagerInterface extends ManagerInterface  {
    
	
}
