/*
 * Keeps the old bulk-removal namespace registered but removes no one. Every request, of any type,
 * logs an error naming the sender and gets an empty result, so the client is not left waiting.
 */
package com.zalmevel.messager.room;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * 移除群组成员功能。
 */
@Deprecated
public class RoomUsersRemoveIQHandle extends IQHandler
{
  private IQHandlerInfo info;
  private String ROOM_XMLNS = "http://jabber.org/protocol/muc/room#removeusers";

  public RoomUsersRemoveIQHandle()
  {
    super("RoomUsersRemoveIQHandle");
    this.info = new IQHandlerInfo("query", this.ROOM_XMLNS);
  }

  public IQHandlerInfo getInfo()
  {
    return this.info;
  }

  public IQ handleIQ(IQ packet) throws UnauthorizedException {
    Log.error("=====RoomUsersRemoveIQHandle is deprecated, please upgrade client[" + 
      packet.getFrom().getNode() + "]");
    // The result carries no child element.
    IQ reply = IQ.createResultIQ(packet);
    return reply;
  }
}
