/*
 * Timer job that clears the UserRoleConfig update state, then stores "0" under the routing key
 * userRoleStatus, creating a RoutingData when none exists yet.
 */
package com.zalmevel.messager.user;

import com.zalmevel.RoutingData;
import com.zalmevel.messager.routing.RoutingDataManager;

import java.util.TimerTask;

public class ResetTask extends TimerTask
{
    @Override
    public void run() {
    	UserRoleConfig.resetUpdate();
        RoutingData rd  =  RoutingDataManager.getInstance().getRoutingData("userRoleStatus");
    	if(rd == null){
    		rd = new RoutingData();
        }
    	rd.value = "0";
    	RoutingDataManager.getInstance().addRoutingData(rd,"userRoleStatus");

    }
}
