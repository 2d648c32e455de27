/*
 * Reports a user's notification setting to mobile clients. On a get request, handleIQ adds a
 * settings element that carries the request's query namespace. Its functionnotice attribute is set
 * from getnoticeRote, which checks the OfNoticeRote table for the sender's login id.
 */
package com.zalmevel.messager.setting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 消息提醒。
 */
public class MobileSettingIQHandle extends IQHandler
{
  private IQHandlerInfo info;
  private String SETTING_XMLNS = "http://zalmevel.com.cn/ecology/mobilesetting";
  
  public MobileSettingIQHandle()
  {
	  super("MobileSettingIQHandle");
      this.info = new IQHandlerInfo("query", this.SETTING_XMLNS);
  }

  public IQHandlerInfo getInfo()
  {
    return this.info;
  }

@SuppressWarnings("deprecation")
public IQ handleIQ(IQ packet) throws UnauthorizedException {
    JID fromJID = packet.getFrom();
    String loginid = fromJID.getNode();
    // The query element is read before the type check, so every request is expected to contain
    // one.
    Namespace ns = packet.getElement().element("query").getNamespace();
    IQ reply = IQ.createResultIQ(packet);
    if (packet.getType() == IQ.Type.get) {
      Element iqAccount = reply.getElement();
      Element setttingsEle = iqAccount.addElement("settings");
      // Gives settings the same namespace as the incoming query.
      setttingsEle.add(ns);
      Element functionnoticeEle = setttingsEle.addElement("functionnotice");
      // Any request type other than get gets an empty result.
      String functionnotice = getnoticeRote(loginid) ? "true" : "false";
      functionnoticeEle.addAttribute("value", functionnotice);
    }
    return reply;
  }
  
/**
 * Returns true when at least one OfNoticeRote row has this login id with rote equal to 1; a single
 * row is enough. A SQLException is logged at info level and the answer falls back to false, so the
 * client then sees "false".
 */
@SuppressWarnings("deprecation")
  public boolean getnoticeRote(String loginid) {
    boolean notice = false;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DbConnectionManager.getConnection();
      stmt = con.prepareStatement("select * from OfNoticeRote where loginid=? and rote=1");
      stmt.setString(1, loginid);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        notice = true;
      }
    } catch (SQLException e) {
      Log.info("建立错误htmllabel缓存错误:" + e);
      Log.info("建立错误htmllabel缓存错误:" + e.getMessage());
    } finally {
      DbConnectionManager.closeConnection(rs, stmt, con);
    }
    return notice;
  }
}
