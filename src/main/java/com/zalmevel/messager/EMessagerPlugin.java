package com.zalmevel.messager;

import com.zalmevel.UserComInfoManager;
import com.zalmevel.messager.account.AccountIQHandle;
import com.zalmevel.messager.account.token.TokenIQHandle;
import com.zalmevel.messager.client.ClientkeyIQHandle;
import com.zalmevel.messager.dynamicLink.DynamicLinkIQHandle;
import com.zalmevel.messager.filetransfer.P2PFileTransferStepOneIQHandler;
import com.zalmevel.messager.filetransfer.P2PFileTransferStepTwoIQHandler;
import com.zalmevel.messager.menu.MenuIQHandle;
import com.zalmevel.messager.module.ModuleIQHandle;
import com.zalmevel.messager.notice.NoticeIQHandle;
import com.zalmevel.messager.popinfo.PopinfoIQHandle;
import com.zalmevel.messager.pwd.PasswordIQHandle;
import com.zalmevel.messager.room.RoomIQHandle;
import com.zalmevel.messager.room.RoomInfoIQHandle;
import com.zalmevel.messager.room.RoomInfoIQHandle1;
import com.zalmevel.messager.room.RoomUserAddIQHandle;
import com.zalmevel.messager.room.RoomUserRemoveIQHandle;
import com.zalmevel.messager.room.RoomUsersIQHandle;
import com.zalmevel.messager.room.RoomUsersRemoveIQHandle;
import com.zalmevel.messager.setting.MobileSettingIQHandle;
import com.zalmevel.messager.setting.SettingIQHandle;
import com.zalmevel.messager.time.TimerIQHandle;
import com.zalmevel.messager.user.UserIQHandle;
import com.zalmevel.messager.user.UserInfoTask;
import com.zalmevel.messager.user.UserOnlineIQHandle;
import com.zalmevel.messager.user.UserPresenceHandle;
import com.zalmevel.messager.user.UserRoleConfig;
import com.zalmevel.messager.user.UserRoleConfigExp;
import com.zalmevel.messager.user.UserUpdateIQHandle;
import com.zalmevel.messager.workflow.WorkflowIQHandle;
import com.zalmevel.messager.workflow.docs.DocsIQHandle;
import com.zalmevel.schedule.ScheduleMessageProcessPool;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.IQRouter;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.JiveProperties;

public class EMessagerPlugin implements Plugin {

	private IQHandler[] handlers;
	private ScheduledFuture<?>[] tasks;

	@Override
	public void destroyPlugin() {
		for (IQHandler handler : handlers) {
			XMPPServer.getInstance().getIQRouter().removeHandler(handler);
		}
		for (ScheduledFuture<?> task : tasks) {
			task.cancel(false);
		}
	}

	@Override
	public void initializePlugin(PluginManager manager, File pluginDirectory) {
		IQHandler myHandler = new WorkflowIQHandle();
		IQHandler myHandler1 = new DocsIQHandle();
		IQHandler myHandler2 = new RoomIQHandle();
		IQHandler myHandler3 = new RoomUserAddIQHandle();
		IQHandler myHandler4 = new RoomUserRemoveIQHandle();
		IQHandler myHandler5 = new UserIQHandle();
		IQHandler myHandler6 = new TimerIQHandle();
		IQHandler myHandler7 = new UserUpdateIQHandle();
		IQHandler myHandler8 = new AccountIQHandle();
		IQHandler myHandler9 = new ClientkeyIQHandle();
		IQHandler myHandler10 = new UserOnlineIQHandle();
		IQHandler myHandler11 = new ModuleIQHandle();
		IQHandler myHandler12 = new MenuIQHandle();
		IQHandler myHandler13 = new SettingIQHandle();
		IQHandler myHandler14 = new RoomInfoIQHandle();
		IQHandler myHandler15 = new DynamicLinkIQHandle();
		IQHandler myHandler16 = new MobileSettingIQHandle();
		IQHandler myHandler17 = new RoomUsersRemoveIQHandle();
		IQHandler myHandler18 = new RoomInfoIQHandle1();
		IQHandler myHandler19 = new PopinfoIQHandle();
		IQHandler myHandler20 = new TokenIQHandle();
		IQHandler myHandler21 = new PasswordIQHandle();
		IQHandler myHandler22 = new UserPresenceHandle();
		IQHandler myHandler23 = new OfflineDocIQHandle();
		IQHandler myHandler24 = new RoomUsersIQHandle();
		IQHandler myHandler25 = new P2PFileTransferStepOneIQHandler();
		IQHandler myHandler26 = new P2PFileTransferStepTwoIQHandler();
		IQHandler myHandler27 = new NoticeIQHandle();
		handlers = new IQHandler[] {myHandler, myHandler1, myHandler2, myHandler3, myHandler4, myHandler5, myHandler6,
				myHandler7, myHandler8, myHandler9, myHandler10, myHandler11, myHandler12, myHandler13, myHandler14,
				myHandler15, myHandler16, myHandler17, myHandler18, myHandler19, myHandler20, myHandler21, myHandler22,
				myHandler23, myHandler24, myHandler25, myHandler26, myHandler27};
		IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
		iqRouter.addHandler(myHandler);
		iqRouter.addHandler(myHandler1);
		iqRouter.addHandler(myHandler2);
		iqRouter.addHandler(myHandler3);
		iqRouter.addHandler(myHandler4);
		iqRouter.addHandler(myHandler5);
		iqRouter.addHandler(myHandler6);
		iqRouter.addHandler(myHandler7);
		iqRouter.addHandler(myHandler8);
		iqRouter.addHandler(myHandler9);
		iqRouter.addHandler(myHandler10);
		iqRouter.addHandler(myHandler11);
		iqRouter.addHandler(myHandler12);
		iqRouter.addHandler(myHandler13);
		iqRouter.addHandler(myHandler14);
		iqRouter.addHandler(myHandler15);
		iqRouter.addHandler(myHandler16);
		iqRouter.addHandler(myHandler17);
		iqRouter.addHandler(myHandler18);
		iqRouter.addHandler(myHandler19);
		iqRouter.addHandler(myHandler20);
		iqRouter.addHandler(myHandler21);
		iqRouter.addHandler(myHandler22);
		iqRouter.addHandler(myHandler23);
		iqRouter.addHandler(myHandler24);
		iqRouter.addHandler(myHandler25);
		iqRouter.addHandler(myHandler26);
		iqRouter.addHandler(myHandler27);
		
		JiveProperties.getInstance().init();//initialize JiveGlobal
		UserRoleConfig.loadUserRoleConfig();//load user role config.
		UserRoleConfigExp.loadUserRoleConfig();//load user role expression config.
		UserComInfoManager.getInstance().loadAllUserToCache();//load all user to cache.
		// 定时任务，每五分钟执行一次用户信息任务
		tasks = new ScheduledFuture<?>[] {
				ScheduleMessageProcessPool.getInstance().scheduleWithFixedDelay(new UserInfoTask(), 5, 5, TimeUnit.MINUTES),
				ScheduleMessageProcessPool.getInstance().scheduleAtFixedRate(new SendMegToClient(), 1, 1, TimeUnit.MINUTES)};
	}
}
