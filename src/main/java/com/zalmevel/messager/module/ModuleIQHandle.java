package com.zalmevel.messager.module;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class ModuleIQHandle extends IQHandler {
	  private String TIMER_XMLNS = "http://zalmevel.com.cn/ecology/module";
	  private IQHandlerInfo info = new IQHandlerInfo("query", TIMER_XMLNS);

	  /**
	   * Constructs a new ModuleIQHandle.
	   */
	  public ModuleIQHandle() {
	    // The handler name differs from the class, but routing uses the module namespace in info.
	    super("TimerIQHandle");
	  }

	  /**
	   * Every IQ, whatever its type, gets an empty result with no payload.
	   */
	  public IQ handleIQ(IQ packet) throws UnauthorizedException {
		  IQ reply = IQ.createResultIQ(packet);
	      return reply;
	  }

	  public IQHandlerInfo getInfo() {
	    return info;
	  }
}
