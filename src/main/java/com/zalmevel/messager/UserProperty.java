package com.zalmevel.messager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserProperty {
	private String userName = "";//userLoginId
	private String workflowUnRead = "";
	private String mailUnRead = "";
	private String coworkUnRead = "";
	private int sessionCode;
	
	private static final Map<String, UserProperty> userPropertys = new ConcurrentHashMap<String, UserProperty>();
	
	public UserProperty(int sessionCode ,String userName){
		this.sessionCode = sessionCode;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getWorkflowUnRead() {
		return workflowUnRead;
	}
	public void setWorkflowUnRead(String workflowUnRead) {
		if(workflowUnRead == null){
			workflowUnRead = "";
		}
		this.workflowUnRead = workflowUnRead;
	}
	public String getMailUnRead() {
		return mailUnRead;
	}
	public void setMailUnRead(String mailUnRead) {
		if(mailUnRead == null){
			mailUnRead = "";
		}
		this.mailUnRead = mailUnRead;
	}
	public String getCoworkUnRead() {
		return coworkUnRead;
	}
	public void setCoworkUnRead(String coworkUnRead) {
		if(coworkUnRead == null){
			coworkUnRead = "";
		}
		this.coworkUnRead = coworkUnRead;
	}

	private int getSessionCode() {
		return sessionCode;
	}
	
	public static void setStatus(String userName,String workflowUnRead,String mailUnRead,String coworkUnRead){
		UserProperty userProperty = userPropertys.get(userName);
		if(userProperty != null){
			userProperty.setWorkflowUnRead(workflowUnRead);
			userProperty.setMailUnRead(mailUnRead);
			userProperty.setCoworkUnRead(coworkUnRead);
		}
	}
	
	public static boolean isStatusChanged(int sessionCode,String userName,String workflowUnRead,String mailUnRead,
			String coworkUnRead,int newWorkflowSize,int newMailSize,int newCoworkSize,int newPopinfoSize){
		boolean changed = false;
		UserProperty userProperty = userPropertys.get(userName);
		if(userProperty!=null&&sessionCode==userProperty.getSessionCode()){
			//not change when equals
			if(!userProperty.getWorkflowUnRead().equals(workflowUnRead)){
				changed = true;
			}else if(!userProperty.getMailUnRead().equals(mailUnRead)){
				changed = true;
			}else if(!userProperty.getCoworkUnRead().equals(coworkUnRead)){
				changed = true;
			}else if(newWorkflowSize>0){
				changed = true;
			}else if(newMailSize>0){
				changed = true;
			}else if(newCoworkSize>0){
				changed = true;
			}else if(newPopinfoSize>0){
				changed = true;
			}
		}else{
			userProperty = new UserProperty(sessionCode, userName);
			userPropertys.put(userName, userProperty);
			changed = true;
		}
		return changed;
	}
}
