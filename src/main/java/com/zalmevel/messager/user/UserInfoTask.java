/*
 * Refreshes the user cache through UserComInfoManager first, then reloads the role configuration.
 */
package com.zalmevel.messager.user;

import com.zalmevel.UserComInfoManager;
import com.zalmevel.concurrent.IConcurrentMessageTask;

public class UserInfoTask  implements IConcurrentMessageTask {
    @Override
    public void run() {
        UserComInfoManager.getInstance().autoupadteCache();
        UserRoleConfig.updateUserRoleConfig();
    }
}
