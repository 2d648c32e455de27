/*
 * Handles IQ set requests whose child element is named set in the userupdate namespace. The
 * loginid text inside that element, lowercased, is used to clear that user's cached data through
 * UserComInfoManager. An empty result IQ is always sent back, including when no loginid is
 * present.
 */
package com.zalmevel.messager.user;

import com.zalmevel.UserComInfoManager;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class UserUpdateIQHandle extends IQHandler
{
	private IQHandlerInfo info;

	private String USERUPDATE_XMLNS = "http://zalmevel.com.cn/ecology/userupdate";

	public UserUpdateIQHandle()
	{
		super("UserUpdateIQHandle");
		info = new IQHandlerInfo("set", USERUPDATE_XMLNS);
	}

	@Override
	public IQHandlerInfo getInfo()
	{
		return info;
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException
	{
		if(packet.getType() == IQ.Type.set)
		{
			Element set = packet.getElement().element("set");
			String loginid = set.elementText("loginid");
			if(loginid != null)
			{
				UserComInfoManager.getInstance().clearUserCash(loginid.toLowerCase());
			}

		}

		return IQ.createResultIQ(packet);
	}
}
