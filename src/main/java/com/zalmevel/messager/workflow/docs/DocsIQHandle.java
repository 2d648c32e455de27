/*
 * Openfire IQ handler for "query" elements in the docs namespace, answering any request, whatever
 * its type, with a result IQ.
 */
package com.zalmevel.messager.workflow.docs;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class DocsIQHandle extends IQHandler
{

    private IQHandlerInfo info;
    private String DOCS_XMLNS = "http://vendor.example/ecology/docs";

    public DocsIQHandle()
    {
        super("DocsIQHandle");
        info = new IQHandlerInfo("query", DOCS_XMLNS);
    }

    public IQHandlerInfo getInfo()
    {
        return info;
    }

    public IQ handleIQ(IQ packet)
        throws UnauthorizedException
    {
        IQ reply = IQ.createResultIQ(packet);
        Element ele = reply.getElement();
        // The docs element sits directly under the result IQ root, and its count attribute is
        // always the fixed string "1000".
        Element docsEle = ele.addElement("docs");
        docsEle.addAttribute("count", "1000");
        return reply;
    }
}
