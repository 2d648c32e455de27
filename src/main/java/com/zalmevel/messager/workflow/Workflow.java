/*
 * A plain bean pairing a request id with its name. requestid defaults to 0 and requestname to null
 * until they are set.
 */
package com.zalmevel.messager.workflow;

/**
 * 流程提醒：请求id与请求名称
 */
public class Workflow {

	private int requestid;
	private String requestname;

	public int getRequestid() {
		return requestid;
	}

	public void setRequestid(int requestid) {
		this.requestid = requestid;
	}

	public String getRequestname() {
		return requestname;
	}

	public void setRequestname(String requestname) {
		this.requestname = requestname;
	}
}
