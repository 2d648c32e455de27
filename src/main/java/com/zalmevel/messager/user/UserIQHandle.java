/*
 * Answers get queries in the user namespace with profile records for one or many users, shaped by
 * role-sharing rules and display properties. handleIQ only queues a UserIQTask on
 * ConcurrentMessageProcessPool and returns null. The task later calls createResultIQ and sends the
 * reply to the requester's session if it is still open. createResultIQ resolves the requester,
 * then calls addUserElement for the single id or loginid in the query, or for each child of its
 * users element. addUserElement looks the target up, decides sharing and writes the fields,
 * masking mobile, email and superior by security level and properties.
 */
package com.zalmevel.messager.user;

import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;
import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

public class UserIQHandle extends IQHandler {
    private  String USER_XMLNS="http://im.example/suite/user";
    private IQHandlerInfo info;
    /**
     * Upper bound on the entries processed from one users list. The constructor replaces the
     * default with the department.maxUserCount property, and a non-numeric value makes
     * Integer.parseInt throw, so the handler cannot be built.
     */
    private int maxUserCountOfDepartment = 1000;

    public UserIQHandle() {
        super("UserIQHandle");
        info = new IQHandlerInfo("query", USER_XMLNS);

        maxUserCountOfDepartment = Integer.parseInt(JiveGlobals.getProperty("department.maxUserCount", "1000"));
    }

    public IQHandlerInfo getInfo() {
        return info;
    }

    /**
     * Appends one user element to replyEle, or nothing when the target cannot be found or is
     * neither shared nor forced. Field elements are created even when their value is null, so the
     * client always sees the same child names and only their text varies.
     */
    private void addUserElement(Element replyEle, Namespace ns, UserComInfo fromUser, String loginid, String id, String muststr){
        UserComInfo user = null;
        // A purely numeric id wins over loginid, so id "12" looks up id 12 whatever loginid says.
        // An empty or non-numeric id falls back to loginid. A digit string too long for an int
        // makes parseInt throw NumberFormatException here, outside the try below.
        if(id != null && id.matches("\\d+")){
            user = UserComInfoManager.getInstance().getUserbyId(Integer.parseInt(id));
        }else if(loginid != null && !loginid.isEmpty()){
            user = UserComInfoManager.getInstance().getUserbyloginid(loginid);
        }

        if(user != null){
            boolean isshare = UserRoleConfig.isShareObject(fromUser.id, user.id);
            // Worked cases: with userrole.type unset it counts as "false", so share equals
            // isShareObject; with "true" the result is inverted; any other value leaves share
            // false. Requesters always see themselves. For anyone else, a match in
            // UserRoleConfigExp flips the outcome, so true becomes false.
            boolean share = false;
            String userroletype = JiveGlobals.getProperty("userrole.type")==null?"false":JiveGlobals.getProperty("userrole.type"); //true 为配置不共享，false 为配置共享 默认为false
            if((isshare && "false".equals(userroletype)) || (!isshare &&  "true".equals(userroletype)))
                share = true;
            if(fromUser.id == user.id){
                share = true;
            } else if(UserRoleConfigExp.isShareObject(fromUser.id, user.id)){
                share = !share;
            }
            boolean must  = false;
            // Only the exact text "true" in the request's share element forces output. The share
            // element written later still carries the computed value, so the client can tell a
            // forced record from a shared one.
            if(muststr !=  null && "true".equals(muststr)){
                must = true;
            }
            if(share  || must){
                try {
                    // The user element is attached before its children, so an exception part way
                    // through leaves a partly filled record in the reply; the catch below only
                    // logs it.
                    Element eleUser = replyEle.addElement("user");
                    eleUser.add(ns);

                    Element eleid = eleUser.addElement("id");
                    eleid.addText(user.id + "");
                    Element eleloginid = eleUser.addElement("loginid");
                    if (user.loginid != null) {
                        eleloginid.addText(user.loginid);
                    }
                    Element elesex = eleUser.addElement("sex");
                    if (user.sex != null) {
                        elesex.addText(user.sex);
                    }
                    Element elelastnamex = eleUser.addElement("lastname");
                    if (user.lastname != null) {
                        elelastnamex.addText(user.lastname);
                    }

                    Element elesubcompany = eleUser.addElement("subcompany");
                    if (user.subcompany != null) {
                        elesubcompany.addText(user.subcompany);
                    }
                    Element eledepartment = eleUser.addElement("department");
                    if (user.department != null) {
                        eledepartment.addText(user.department);
                    }
                    Element eletelephone = eleUser.addElement("telephone");
                    if (user.telephone != null) {
                        eletelephone.addText(user.telephone);
                    }
                    Element dsporder = eleUser.addElement("dsporder");
                    dsporder.addText(user.dsporder + "");
                    Element pinyin = eleUser.addElement("pinyin");
                    pinyin.addText(user.pinyin + "");

                    // With seeAll set, mobile, email and superior are copied unmasked.
                    // customParameters are written only in the other branch.
                    if(fromUser.seeAll){
                        Element elemobile = eleUser.addElement("mobile");
                        if (user.mobile != null) {
                            elemobile.addText(user.mobile);
                        }
                        Element eleemail = eleUser.addElement("email");
                        if (user.email != null) {
                            eleemail.addText(user.email);
                        }
                        Element elesuperior = eleUser.addElement("superior");
                        if (user.superior != null) {
                            elesuperior.addText(user.superior);
                        }
                    } else {//默认为未开启配置
                        // Masking order for mobile, repeated for email and superior. First, the
                        // seclive rule blanks it when the requester's seclevel is below the
                        // target's. Otherwise display.mobile blanks it for everyone. Otherwise,
                        // with display.safeMobile on, it is kept when the requester is at or above
                        // the threshold or the target is below it. Example with threshold 5:
                        // requester 3 and target 6 blanks it, requester 3 and target 4 shows it,
                        // requester 7 shows it.
                        Element elemobile = eleUser.addElement("mobile");
                        if (user.mobile != null) {
                            elemobile.addText(user.mobile);
                            if ("true".equals(JiveGlobals.getProperty("display.secliveMobile"))
                                    && fromUser.seclevel < user.seclevel) {
                                elemobile.setText("");
                            } else {
                                if ("true".equals(JiveGlobals.getProperty("display.mobile"))) {
                                    elemobile.setText("");
                                } else {
                                    if ("true".equals(JiveGlobals.getProperty("display.safeMobile"))) {
                                        // An unset or non-numeric threshold makes parseInt throw;
                                        // the catch below logs it and the rest of this record is
                                        // not written.
                                        int safeMobileValue = Integer.parseInt(JiveGlobals.getProperty("display.safeMobileValue"));
                                        if (fromUser.seclevel >= safeMobileValue) {
                                            elemobile.setText(user.mobile);
                                        } else if (user.seclevel < safeMobileValue) {
                                            elemobile.setText(user.mobile);
                                        } else {
                                            elemobile.setText("");
                                        }
                                    } else {
                                        elemobile.setText(user.mobile);
                                    }
                                }
                            }

                        }
                        // Same rule chain as mobile, driven by the secliveEmail, email, safeEmail
                        // and safeEmailValue properties.
                        Element eleemail = eleUser.addElement("email");
                        if (user.email != null) {
                            eleemail.addText(user.email);
                            if ("true".equals(JiveGlobals.getProperty("display.secliveEmail"))
                                    && fromUser.seclevel < user.seclevel) {
                                eleemail.setText("");
                            } else {
                                if ("true".equals(JiveGlobals.getProperty("display.email"))) {
                                    eleemail.setText("");
                                } else {
                                    if ("true".equals(JiveGlobals.getProperty("display.safeEmail"))) {
                                        int safeEmailValue = Integer.parseInt(JiveGlobals.getProperty("display.safeEmailValue"));
                                        if (fromUser.seclevel >= safeEmailValue) {
                                            eleemail.setText(user.email);
                                        } else if (user.seclevel < safeEmailValue) {
                                            eleemail.setText(user.email);
                                        } else {
                                            eleemail.setText("");
                                        }
                                    } else {
                                        eleemail.setText(user.email);
                                    }
                                }
                            }

                        }
                        // Same rule chain again, using the Superior variants of those properties.
                        Element elesuperior = eleUser.addElement("superior");
                        if (user.superior != null) {
                            elesuperior.addText(user.superior);
                            if ("true".equals(JiveGlobals.getProperty("display.secliveSuperior"))
                                    && fromUser.seclevel < user.seclevel) {
                                elesuperior.setText("");
                            } else {
                                if ("true".equals(JiveGlobals.getProperty("display.superior"))) {
                                    elesuperior.setText("");
                                } else {
                                    if ("true".equals(JiveGlobals.getProperty("display.safeSuperior"))) {
                                        int safeSuperiorValue = Integer.parseInt(JiveGlobals.getProperty("display.safeSuperiorValue"));
                                        if (fromUser.seclevel >= safeSuperiorValue) {
                                            elesuperior.setText(user.superior);
                                        } else if (user.seclevel < safeSuperiorValue) {
                                            elesuperior.setText(user.superior);
                                        } else {
                                            elesuperior.setText("");
                                        }
                                    } else {
                                        elesuperior.setText(user.superior);
                                    }
                                }

                            }

                        }
                        // Each parameter becomes a customParameter with a name attribute and the
                        // value as text. Its display attribute is looked up by position in the
                        // map's iteration order (customParameter0, customParameter1 and so on),
                        // not by key.
                        Element customParameters = eleUser.addElement("customParameters");
                        if( user.customParameters != null) {
                            int i = 0;
                            for (String key : user.customParameters.keySet()) {
                                Element customParameter = customParameters.addElement("customParameter");
                                customParameter.addAttribute("name", key);
                                customParameter.setText(user.customParameters.get(key));
                                customParameter.addAttribute("display", JiveGlobals.getProperty("displayParameters.customParameter" + i));
                                i++;
                            }
                        }
                    }

                    Element elemessagerurl = eleUser.addElement("messagerurl");
                    if(user.messagerurl != null){
                        elemessagerurl.addText(user.messagerurl);
                    }
                    Element  elesuperiorid = eleUser.addElement("superiorid");
                    if(user.superiorid != null){
                        elesuperiorid.addText(user.superiorid);
                    }
                    Element  elejobtitle = eleUser.addElement("jobtitle");
                    if(user.jobtitle != null){
                        elejobtitle.addText(user.jobtitle);
                    }
                    Element  eleshare= eleUser.addElement("share");
                    eleshare.addText(share+"");

                    // Presence comes from the target's sessions and the highest priority wins;
                    // because of >=, a later session of equal priority replaces an earlier one.
                    // Starting at Integer.MIN_VALUE means the first session always sets the
                    // values. An empty or null status is reported as online, and with no sessions
                    // neither presence element is written.
                    Collection<ClientSession> sessions = sessionManager.getSessions(user.loginid);
                    if (sessions != null && !sessions.isEmpty()) {
                        String status = null;
                        int maxPriority = Integer.MIN_VALUE;
                        for (ClientSession session : sessions) {
                            int priority = session.getPresence().getPriority();
                            if (priority >= maxPriority) {
                                maxPriority = priority;
                                status = session.getPresence().getStatus();
                            }
                        }
                        Element onPresenceEle = eleUser.addElement("onPresence");
                        if (status != null && !status.isEmpty()) {
                            onPresenceEle.addText(status);
                        } else {
                            onPresenceEle.addText("online");
                        }
                        Element onPresencePriorityEle = eleUser.addElement("onPresencePriority");
                        onPresencePriorityEle.addText( String.valueOf(maxPriority));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.error("Exception in UserIQHandle", e);
                }
            }
        }
    }

    /**
     * Builds a reply for get requests only; other types return null and the task sends nothing.
     * The requester is found by the lowercased node of the sender's address, and an unknown
     * requester gets an empty result.
     */
    private IQ createResultIQ(IQ packet){
        if(packet.getType() == IQ.Type.get){
            IQ reply = IQ.createResultIQ(packet);
            Element queryEle = packet.getElement().element("query");
            Element replyEle = reply.getElement();
            Namespace ns = queryEle.getNamespace();
            UserComInfo fromUser = UserComInfoManager.getInstance().getUserbyloginid(packet.getFrom().getNode().toLowerCase());
            if(fromUser == null){
                return reply;
            }
          //FIXME 判断此处是否配置了特殊权限
            if("true".equals(JiveGlobals.getProperty("display.seeAll"))){
                //查看全部
                fromUser = UserComInfoManager.getInstance().getUserSeeAll(fromUser);
            }

            // Two request shapes are accepted: a users element whose children each carry loginid,
            // id and share, or those three directly under query.
            Element usersEle = queryEle.element("users");
            if(usersEle != null){
                // count counts requested entries, not records written, and is checked after each
                // call, so exactly maxUserCountOfDepartment entries are processed. With a limit of
                // 1000 and 1500 entries, the first 1000 are handled, a warning is logged and the
                // rest are ignored. A limit of zero or less still processes one entry.
                int count = 0;
                // elementIterator walks every child, whatever its name.
                for (Iterator iter = usersEle.elementIterator(); iter.hasNext(); ) {
                    Element userEle = (Element) iter.next();
                    String loginid = userEle.elementText("loginid");
                    String id = userEle.elementText("id");
                    String muststr = userEle.elementText("share");

                    addUserElement(replyEle, ns, fromUser, loginid, id, muststr);
                    count++;

                    if (count >= maxUserCountOfDepartment) {
                        Log.warn("=====Once get user data is too much[" + fromUser.loginid + "]");
                        break;
                    }
                }
            } else {
                String loginid = queryEle.elementText("loginid");
                String id = queryEle.elementText("id");
                String muststr = queryEle.elementText("share");

                addUserElement(replyEle, ns, fromUser, loginid, id, muststr);
            }
            return reply;
        }
        return null;
    }

    /**
     * The reply is sent later from the pool by UserIQTask, not through this return value.
     */
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        ConcurrentMessageProcessPool.getInstance().submitTask(new UserIQTask(packet));
        return null;
    }

    /**
     * Carries one request to the pool, so lookup and XML building run off the thread that received
     * the packet.
     */
    private class UserIQTask implements IConcurrentMessageTask {
        private IQ packet;

        UserIQTask(IQ packet){
            this.packet = packet;
        }

        @Override
        public void run() {
            IQ reply = createResultIQ(packet);
            if(reply != null){
                // The session is found by the sender's full address. If it is gone or closed by
                // the time the task runs, the reply is dropped.
                ClientSession session = sessionManager.getSession(packet.getFrom());
                if(session != null && !session.isClosed()){
                    session.process(reply);
                }
            }

            // Clears the reference so the finished task no longer holds the packet.
            packet = null;
        }
    }
}
