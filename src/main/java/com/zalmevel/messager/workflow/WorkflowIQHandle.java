/*
 * Openfire IQ handler for "query" elements in the workflow namespace, built once in the
 * constructor and exposed through getInfo.
 */
package com.zalmevel.messager.workflow;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.xmpp.packet.IQ;

public class WorkflowIQHandle extends IQHandler
{

    private IQHandlerInfo info;
    private String WORKFLOW_XMLNS = "http://vendor.example/ecology/workflow";

    public WorkflowIQHandle()
    {
        super("WorkflowIQHandle");
        info = new IQHandlerInfo("query", WORKFLOW_XMLNS);
    }

    public IQHandlerInfo getInfo()
    {
        return info;
    }

    public IQ handleIQ(IQ packet)
        throws UnauthorizedException
    {
        // A get request gets an empty result IQ addressed back to the sender; every other type
        // returns null with no reply built.
        if(packet.getType().equals(IQ.Type.get))
        {
            IQ result = IQ.createResultIQ(packet);
            return result;
        } else
        {
            return null;
        }
    }
}
