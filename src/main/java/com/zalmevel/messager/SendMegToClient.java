package com.zalmevel.messager;

import com.zalmevel.SessionUtil;
import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;
import com.zalmevel.concurrent.IConcurrentMessageTask;
import com.zalmevel.messager.cowork.CoworkInterfaceService;
import com.zalmevel.messager.mail.MailInterfaceService;
import com.zalmevel.messager.popinfo.Popinfo;
import com.zalmevel.messager.popinfo.PopinfoHandle;
import com.zalmevel.messager.util.ModuleUtil;
import com.zalmevel.messager.workflow.WorkFlowHandle;
import com.zalmevel.messager.workflow.Workflow;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.PacketDeliverer;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

public class SendMegToClient implements IConcurrentMessageTask{

private static final Logger Log = LoggerFactory.getLogger(SendMegToClient.class);
	
    protected PacketDeliverer deliverer;
    
	private boolean isNotNeedSend(ClientSession session){
		return !SessionUtil.isPCClient(session);
	}
    
	@Override
	public void run() {
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions();
        if (sessions != null) {
            for (ClientSession session : sessions) {
                try {
                    //if is not PC client do not need send.
                    if(isNotNeedSend(session)){
                    	continue;
                    }
                	if(session.isClosed()){
    					continue;
    				}
                    String userName = session.getUsername().toLowerCase();
                    UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(userName);
                    if(user == null){
                    	Log.info("=====User is not found["+ userName +"]");
                    	continue;
                    }
					IQ iq = new IQ(IQ.Type.set);
					iq.setChildElement("query", NAMESPACE_TM_TASKMANAGER);
					iq.setTo(session.getAddress());
					Log.info("SendMegToClient : send to "+session.getAddress());
					Element moduleElements = iq.getElement().element("query").addElement("modules");
					ModuleUtil mu = new ModuleUtil(user);
					String workflowUnRead = "";
					int newWorkflowSize = 0;
					String newWorkflowIds = null;
					if (!"true".equals(JiveGlobals.getProperty("function.assignment"))) {
						Element module = moduleElements.addElement("module");
						module.addAttribute("value", "workflow");
						workflowUnRead = mu.getWorkflowUnread();
						module.addAttribute("count", workflowUnRead);
						
						newWorkflowIds = WorkFlowHandle.getNewWorkflowids(user.id);
						List<Workflow> workflows = WorkFlowHandle.getNewWorkflowList(newWorkflowIds);
						workflows = WorkFlowHandle.getProcessWorkflowList(user.id, workflows);
						newWorkflowSize = workflows.size();
						if(newWorkflowSize > 0){
							Element workflow = iq.getElement().element("query").addElement("workflows");
							workflow.addAttribute("count",  newWorkflowSize + "");
							for (Workflow wf : workflows) {
								Element workflowitem = workflow.addElement("workflow");
								Element requestid = workflowitem.addElement("requestid");
								requestid.addText(wf.getRequestid() + "");
								Element requestname = workflowitem.addElement("requestname");
								requestname.addText(wf.getRequestname());
							}
						}
					}
					if(!"true".equals(JiveGlobals.getProperty("function.scheme"))){
						moduleElements.addElement("module").addAttribute("value", "scheme");
					}
					String coworkUnRead = "";
					int newCoworkSize = 0;
					StringBuilder newCoworkSB = null;
					if (!"true".equals(JiveGlobals.getProperty("function.cwork"))) {
						Element cworkEle = moduleElements.addElement("module");
						cworkEle.addAttribute("value", "cwork");
						coworkUnRead = String.valueOf(CoworkInterfaceService.getCoworkUnreadCount(user.id));
						cworkEle.addAttribute("count", coworkUnRead);
						//获取工作协作弹出提醒
						List<String[]> coworkPoppupRemindInfos = CoworkInterfaceService.getCoworkPoppupRemindInfos(user.id);
						newCoworkSize = coworkPoppupRemindInfos.size();
						if(newCoworkSize > 0){
							newCoworkSB = new StringBuilder();
							Element coworksEle = iq.getElement().element("query").addElement("coworks");
							Element coworkEle = null;
							for(String[] coworkPoppupRemindInfo : coworkPoppupRemindInfos){
								coworkEle = coworksEle.addElement("cowork");
								coworkEle.addAttribute("id", coworkPoppupRemindInfo[0]);
								coworkEle.addAttribute("name", coworkPoppupRemindInfo[1]);
								newCoworkSB.append(coworkPoppupRemindInfo[0]).append(",");
							}
							newCoworkSB.setLength(newCoworkSB.length() - 1);
						}
					}
					if (!"true".equals(JiveGlobals.getProperty("function.blog"))) {
						moduleElements.addElement("module").addAttribute("value", "blog");
					}
					
					String mailUnRead = "";
					int newMailSize = 0;
					StringBuilder newMailsSB = null;
					if (!"true".equals(JiveGlobals.getProperty("function.message"))) {
						Element mailEle = moduleElements.addElement("module");
						mailEle.addAttribute("value", "mail");
						mailUnRead = mu.getMailUnread();
						mailEle.addAttribute("count", mailUnRead);
						
						//获取邮件弹出提醒
						List<Map<String, String>> mails = MailInterfaceService.getRemindMailList(Integer.toString(user.id));
						newMailSize = mails.size();
						if(newMailSize > 0){
							newMailsSB = new StringBuilder();
							Element mailsEle = iq.getElement().element("query").addElement("mails");
							Element eleemail = null;
							for (Map<String, String> mail : mails) {
								eleemail = mailsEle.addElement("mail");
								eleemail.addAttribute("mailid", mail.get("mailid"));
								eleemail.addAttribute("subject", mail.get("subject"));
								eleemail.addAttribute("sendfrom", mail.get("sendfrom"));
								eleemail.addAttribute("content", mail.get("content"));
								eleemail.addAttribute("isInternal", mail.get("isInternal"));
								newMailsSB.append(mail.get("mailid")).append(",");
							}
							newMailsSB.setLength((newMailsSB.length() - 1));
						}
					}
					
					long time = new Date().getTime();
					//获取桌面消息
					List<Popinfo> popinfos = PopinfoHandle.getPopinfos(user.loginid,time);
					int newPopinfoSize = popinfos.size();
					StringBuilder newPopinfoIdsSB = null;
					if(newPopinfoSize > 0){
						newPopinfoIdsSB = new StringBuilder();
						Element popinfosEle = iq.getElement().element("query").addElement("popinfos");
						Element eleuser = null;
						for (Popinfo pi : popinfos) {
							eleuser = popinfosEle.addElement("popinfo");
							eleuser.addAttribute("id", pi.id+"");
							eleuser.addAttribute("infotitle", pi.infotitle);
							eleuser.addAttribute("infosubject", pi.infosubject);
							eleuser.addAttribute("infourl", pi.infourl);
							newPopinfoIdsSB.append(pi.id).append(",");
						}
						newPopinfoIdsSB.setLength(newPopinfoIdsSB.length() - 1);
					}
					Log.info("SendMegToClient : workflowUnRead "+workflowUnRead+" mailUnRead "+mailUnRead+" coworkUnRead "+
							coworkUnRead+" newWorkflowSize "+newWorkflowSize+" newMailSize "+newMailSize);
					if(!session.isClosed()
							&&UserProperty.isStatusChanged(session.hashCode(),userName, workflowUnRead, 
									mailUnRead, coworkUnRead, newWorkflowSize, newMailSize, newCoworkSize,newPopinfoSize)){
						session.process(iq);
						UserProperty.setStatus(userName, workflowUnRead, mailUnRead, coworkUnRead);
						
						if(newWorkflowSize>0 && newWorkflowIds != null) {
							//更新流程弹出提醒
							WorkFlowHandle.removeNewWorkflowPup(newWorkflowIds,user.id);
							WorkFlowHandle.removeProcessWorkflowPup(user.id);
						}
						if(newMailSize > 0){
							//更新邮件弹出提醒状态
							MailInterfaceService.updateMailReadState(Integer.toString(user.id),newMailsSB.toString());
						}
						if(newCoworkSize > 0){
							CoworkInterfaceService.updateCoworkPoppupRemindState(user.id, newCoworkSB.toString());
						}
						if(newPopinfoSize > 0){
							PopinfoHandle.removePopinfos(newPopinfoIdsSB.toString());
						}
						System.out.println(" finishing !");
					}else{
						Log.info("SendMegToClient : no change or session is closed");
					}
				} catch (Exception e) {
					Log.error("=====Exception in SendMegToClient",e);
				}
			}
		}
	}

	final static String NAMESPACE_TM_TASKMANAGER = "http://jabber.org/protocol/tm/profile/task-manager";
}
