/*
 * Timer job: runs ResourceComInfo.dodeletelist, then resets the UserRoleConfig update state.
 */
package com.zalmevel.messager.user;

import java.util.TimerTask;

public class UserInfoUpdateListTask extends TimerTask{
    @Override
    public void run() {
        ResourceComInfo.dodeletelist();
        UserRoleConfig.resetUpdate();
    }
}
