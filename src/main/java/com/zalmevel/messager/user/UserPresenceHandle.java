/*
 * Answers old clients only: every IQ in the userpresence namespace, of any type, gets an empty
 * result and an error-level log naming the sender's node.
 */
package com.zalmevel.messager.user;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

@Deprecated
public class UserPresenceHandle extends IQHandler {
    private  String USERPRESENCE_XMLNS="http://im.example/suite/userpresence";
    private IQHandlerInfo info;

    public UserPresenceHandle() {
        super("UserPresenceHandle");
        info = new IQHandlerInfo("query", USERPRESENCE_XMLNS);
    }

    public IQHandlerInfo getInfo() {
        return info;
    }

    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        Log.error("=====UserPresenceHandle is deprecated, please upgrade client[" + packet.getFrom().getNode() + "]");

        // The result carries no payload beyond what createResultIQ copies.
        IQ reply = IQ.createResultIQ(packet);

        return reply;
    }
}
