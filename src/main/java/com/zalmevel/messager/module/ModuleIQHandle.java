/*
 * Answers every IQ routed to the module namespace with a plain result reply carrying no added
 * content; getInfo gives the server that namespace.
 */
package com.zalmevel.messager.module;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class ModuleIQHandle extends IQHandler {
	  private String MODULE_XMLNS = "http://zalmevel.com.cn/ecology/module";
	  private IQHandlerInfo info = new IQHandlerInfo("query", MODULE_XMLNS);

	  /**
	   * Constructs a new ModuleIQHandle.
	   */
	  public ModuleIQHandle() {
	    super("ModuleIQHandle");
	  }

	  public IQ handleIQ(IQ packet) throws UnauthorizedException {
		  // The packet's type and content are not inspected.
		  IQ reply = IQ.createResultIQ(packet);
	      return reply;
	  }

	  public IQHandlerInfo getInfo() {
	    return info;
	  }
}
