/*
 * Lists the ids of other online users the requester may see, for get requests in the online-user
 * namespace. Sessions are fetched with a default filter and the sort settings shown. Each visible,
 * available session is mapped to a user, and the same sharing decision as in UserIQHandle is
 * applied. Distinct ids are added until the requested number is reached. Any other request type,
 * or an unknown requester, gets an empty result.
 */
package com.zalmevel.messager.user;

import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.SessionResultFilter;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.IQ;

public class UserOnlineIQHandle extends IQHandler {
    private  String ONLINEUSER_XMLNS="http://im.example/suite/onlineuser";
    private IQHandlerInfo info;

    public UserOnlineIQHandle() {
        super("UserOnlineIQHandle");
        info = new IQHandlerInfo("query", ONLINEUSER_XMLNS);
    }

    public IQHandlerInfo getInfo() {
        return info;
    }

    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        IQ result = IQ.createResultIQ(packet);
        if (packet.getType() == IQ.Type.get) {
            // num defaults to 20. A non-empty num element replaces it, and text that is not an
            // integer makes parseInt throw out of handleIQ.
            int num = 20;
            Namespace ns = packet.getElement().element("query").getNamespace();
            String muststr = packet.getElement().element("query").elementText("num");
            if(muststr != null && !"".equals(muststr)) {
                num =  Integer.parseInt(muststr);
            }
            String loginid = packet.getFrom().getNode();
            UserComInfo fromuser = UserComInfoManager.getInstance().getUserbyloginid(loginid.toLowerCase());
            if (fromuser == null) {
                return result;
            }
            int userid = fromuser.id;
            SessionResultFilter filter = SessionResultFilter.createDefaultSessionFilter();
            filter.setSortField(1);
            filter.setSortOrder(0);
            // Which users fill the first num slots depends on the order this filter returns.
            Collection<ClientSession> sessions = sessionManager.getSessions(filter);
            // ids drops repeat sessions of one user, and the requester's own id is never added.
            Set<Integer> ids = new HashSet<Integer>();
            if(sessions != null && !sessions.isEmpty()){
                // The users element exists only when at least one session was returned; otherwise
                // the result has no children.
                Element iqAccount = result.getElement();
                Element users = iqAccount.addElement("users");
                users.add(ns);
                for (ClientSession session : sessions) {
                        // only visible, available sessions are listed
                        if(!"Hidden".equals(session.getPresence().getStatus()) && session.getPresence().isAvailable()){
                            UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(session.getAddress().getNode());
                            if(user != null) {
                                boolean isshare = UserRoleConfig.isShareObject(userid, user.id);
                                boolean share = false;
                                String userroletype = JiveGlobals.getProperty("userrole.type") == null?"false":JiveGlobals.getProperty("userrole.type"); //true 为配置不共享，false 为配置共享 默认为false
                                if ((isshare && "false".equals(userroletype)) || (!isshare && "true".equals(userroletype)))
                                    share = true;
                                if (userid == user.id) {
                                    share = true;
                                } else if (UserRoleConfigExp.isShareObject(userid, user.id)) {
                                    share = !share;
                                }

                                if (share) {
                                    // The limit is checked only for shared users, before adding.
                                    // With num 2 the third distinct shared user ends the loop, and
                                    // num 0 stops at the first one, leaving users empty.
                                    if (ids.size() >= num) {
                                        break;
                                    }
                                    if (!ids.contains(user.id) && userid != user.id) {
                                        Element eleuser = users.addElement("user");
                                        eleuser.addAttribute("id", user.id + "");
                                        ids.add(user.id);
                                    }
                                }
                            }
                        }
                }
            }
        }
        return result;
    }
}
