/*
 * Accepts notice requests sent as set IQs in the notice namespace. It keeps the listed recipients
 * that resolve to known users and passes the sender, recipients, message text and online-only flag
 * to NoticeSendTask.submit. Every IQ, whatever its type, is answered with an empty result.
 */
package com.zalmevel.messager.notice;

import com.zalmevel.UserComInfoManager;
import com.zalmevel.concurrent.NoticeSendTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class NoticeIQHandle extends IQHandler {

    private String NOTICE_XMLNS = "http://zalmevel.com.cn/ecology/notice";

    /**
     * Field initializers run in declaration order, so NOTICE_XMLNS must stay above this line or
     * the handler would be registered with a null namespace.
     */
    private IQHandlerInfo info = new IQHandlerInfo("query", NOTICE_XMLNS);

    public NoticeIQHandle() {
        super("NoticeIQHandle");
    }

    public IQHandlerInfo getInfo() {
        return info;
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        IQ.Type type = packet.getType();
        if (type == IQ.Type.set) {
            // The sender's node is lowercased, but recipient ids below are kept exactly as written
            // in the request.
            String fromLoginId = packet.getFrom().getNode().toLowerCase();

            Element queryEle = packet.getElement().element("query");

            Element usersEle = queryEle.element("users");
            Set<String> toLoginIds = new HashSet<String>();
            for (Iterator iter = usersEle.elementIterator(); iter.hasNext(); ) {
                Element userEle = (Element) iter.next();
                String toLoginid = userEle.getText();
                // Unknown login ids are dropped and the HashSet collapses repeats, so users a, a
                // and an unknown x yield just {a}.
                if (UserComInfoManager.getInstance().getUserbyloginid(toLoginid) != null) {
                    toLoginIds.add(toLoginid);
                }
            }

            String message = queryEle.elementText("message");

            String onlyOnline = queryEle.elementText("onlyonline");

            // Boolean.valueOf gives true only for "true" in any letter case; a missing onlyonline
            // element yields null and therefore false.
            NoticeSendTask.submit(fromLoginId, toLoginIds, message, Boolean.valueOf(onlyOnline));
        }
        return IQ.createResultIQ(packet);
    }

}
