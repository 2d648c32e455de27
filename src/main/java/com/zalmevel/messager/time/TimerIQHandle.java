/*
 * Answers every IQ sent to the timer namespace, whatever its type, with a result that carries the
 * server clock.
 */
package com.zalmevel.messager.time;

import java.util.Date;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class TimerIQHandle extends IQHandler {
    private  String TIMER_XMLNS="http://im.example/suite/timer";
    private IQHandlerInfo info;

    public TimerIQHandle() {
        super("TimerIQHandle");
        info = new IQHandlerInfo("query", TIMER_XMLNS);
    }

    public IQ handleIQ(IQ packet) throws UnauthorizedException {

        IQ reply = IQ.createResultIQ(packet);
	    Element eleuser = reply.getElement().addElement("time");
	    // The value is the server time in milliseconds since the epoch, as decimal text, read when
	    // the reply is built.
	    eleuser.addAttribute("value", new Date().getTime() + "");
        return reply;
    }

    public IQHandlerInfo getInfo() {
        return info;
    }
}
