/*
 * Answers get IQs in the popinfo namespace with the sender's stored pop-up entries, deleting each
 * entry as it is placed in the reply. It keeps its own copies of the ofPopInfo query and
 * single-row delete instead of calling PopinfoHandle. Every call logs a deprecation error naming
 * the sender, and IQs of other types get an empty result.
 */
package com.zalmevel.messager.popinfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

@Deprecated
public class PopinfoIQHandle extends IQHandler {
    private IQHandlerInfo info;

    private String POPINFO_XMLNS = "http://zalmevel.com.cn/ecology/popinfo";

    public PopinfoIQHandle() {
        super("PopinfoIQHandle");
        info = new IQHandlerInfo("query", POPINFO_XMLNS);
    }

    public IQHandlerInfo getInfo() {
        return info;
    }

    /**
     * Reads rows for loginid with sendtime strictly below time; a failure is logged, and the rows
     * gathered before it are returned.
     */
    public static List<Popinfo> getPopinfos(String loginid, long time) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Popinfo> popinfos = new ArrayList<Popinfo>();
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("SELECT * FROM ofPopInfo WHERE loginid=? AND sendtime<?");
            pstmt.setString(1, loginid);
            pstmt.setLong(2, time);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Popinfo pi = new Popinfo();
                pi.id = rs.getInt("id");
                pi.infotitle = rs.getString("infotitle");
                pi.infosubject = rs.getString("infosubject");
                pi.infourl = rs.getString("infourl");
                popinfos.add(pi);
            }
        } catch (Exception e) {
            Log.error("Exception in PopinfoIQHandle", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return popinfos;
    }

    private void removePopinfo(long id) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("DELETE FROM ofPopInfo WHERE id=?");
            pstmt.setLong(1, id);
            pstmt.execute();
        } catch (Exception e) {
            Log.error("Exception in PopinfoIQHandle", e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        // Logged at error level on every request, whatever its type.
        Log.error("=====PopinfoIQHandle is deprecated, please upgrade client[" + packet.getFrom().getNode() + "]");
        IQ reply = IQ.createResultIQ(packet);
        if (packet.getType() == IQ.Type.get) {
            Element iqAccount = reply.getElement();
            Element users = iqAccount.addElement("popinfos");
            // Declares the query element's namespace on the popinfos element.
            users.add(packet.getElement().element("query").getNamespace());
            // The current time is the cutoff, so only entries already due are returned; the sender
            // node is used as loginid exactly as sent, without lowercasing.
            long time = new Date().getTime();
            String loginid = packet.getFrom().getNode();
            List<Popinfo> popinfos = getPopinfos(loginid, time);
            for (Popinfo pi : popinfos) {
                Element eleuser = users.addElement("popinfo");
                eleuser.addElement("id").addText(pi.id + "");
                eleuser.addElement("infotitle").addText(pi.infotitle);
                eleuser.addElement("infosubject").addText(pi.infosubject);
                eleuser.addElement("infourl").addText(pi.infourl);
                // Each row is deleted right after it is added to the reply, one statement per
                // entry; a failed delete is only logged, so that entry is returned again on the
                // next request.
                removePopinfo(pi.id);
            }
        }
        return reply;
    }
}
