/*
 * Answers a query IQ by reading every row of the OfUrlIcon table in order of its sort column and
 * appending one dynamicLink element per row to the result IQ, each column copied into a
 * link-prefixed attribute. getInfo registers the handler for query elements in the namespace held
 * in the field below.
 */
package com.zalmevel.messager.dynamicLink;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

public class DynamicLinkIQHandle extends IQHandler {
	
	private String DYNAMICLINK_XMLNS = "http://zalmevel.com.cn/ecology/dynamicLink";
	private IQHandlerInfo info = new IQHandlerInfo("query", DYNAMICLINK_XMLNS);

	public DynamicLinkIQHandle() {
		super("DynamicLinkIQHandle");
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		Element iq = reply.getElement();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs=null;
		try {
			con = DbConnectionManager.getConnection();
			stmt = con.createStatement();
			rs=stmt.executeQuery("select id,name,type,icon,url,counturl,sort from OfUrlIcon order by sort");
			while (rs.next()) {
				Element dynamicLink = iq.addElement("dynamicLink");
				dynamicLink.addAttribute("linkid", rs.getString("id"));
				dynamicLink.addAttribute("linkname", rs.getString("name"));
				dynamicLink.addAttribute("linktype", rs.getString("type"));
				dynamicLink.addAttribute("linkicon", rs.getString("icon"));
				// For rows of type 3 or 6 the url column is passed as the id parameter of
				// Entrance.jsp, so a url of 42 becomes /interface/Entrance.jsp?id=42; other types
				// send the column unchanged.
				if("3".equals(rs.getString("type")) || "6".equals(rs.getString("type"))){
					dynamicLink.addAttribute("linkurl", "/interface/Entrance.jsp?id="+rs.getString("url"));
				}else{
					dynamicLink.addAttribute("linkurl", rs.getString("url"));
				}
				
				dynamicLink.addAttribute("linkcounturl", rs.getString("counturl"));
				dynamicLink.addAttribute("linksort", rs.getString("sort"));
			}
		} catch (SQLException e) {
			// The error is only logged, and the reply still goes back as a result holding whatever
			// rows were appended before the failure, possibly none.
			Log.info("建立错误DynamicLinkIQHandle错误:"+e);
			Log.info("建立错误DynamicLinkIQHandle错误:"+e.getMessage());
		} finally {
			// Closes the result set, statement and connection on every path, including after an
			// exception.
			DbConnectionManager.closeConnection(rs, stmt, con);
		}
		return reply;
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

}
