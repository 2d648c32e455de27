/*
 * Records a user operation, such as a login, as one row of message_log. saveLoginMessageLog builds
 * the record and hands it to SaveMessageLogTask, so the insert in saveToDB runs later on a pool
 * thread instead of on the caller's thread. The setters let a record be changed before it is
 * saved.
 */
package com.zalmevel.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageLog {
	private static final Logger Log = LoggerFactory.getLogger(MessageLog.class);
	
	private String loginId;
	private Date operationTime;
	private int clientType;
	private IOperationType operationType;
	private String hostAddress;
	
	public MessageLog(String loginId, Date operationTime, int clientType, IOperationType operationType, String hostAddress){
		this.loginId = loginId;
		this.operationTime = operationTime;
		this.clientType = clientType;
		this.operationType = operationType;
		this.hostAddress = hostAddress;
	}
	
	/**
	 * A non-null resource other than "mobile" (any case) gets client type 100. A null resource or
	 * "Mobile" gets 50. The time is taken at submission, not when the row is written.
	 */
	public static void saveLoginMessageLog(String loginId, String resource, String hostAddress)
	{
		if (resource != null && !"mobile".equals(resource.toLowerCase())) {
			//PC
			SaveMessageLogTask.submitTask(new MessageLog(loginId, new Date(), 100, OperationType.LOGIN, hostAddress));
		} else {
			//其他
			SaveMessageLogTask.submitTask(new MessageLog(loginId, new Date(), 50, OperationType.LOGIN, hostAddress));
		}
	}
	
	/**
	 * Any failure, including a null operation time or operation type, is only logged and never
	 * reaches the caller. The statement and connection are closed in every case.
	 */
	public void saveToDB()
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("INSERT INTO message_log(loginid, operation_time, client_type, operation_type, host_address) VALUES(?,?,?,?,?)");
			pstmt.setString(1, getLoginId());
			// The Date is turned into a Timestamp so that the column keeps the full time of day.
			pstmt.setTimestamp(2, new Timestamp(getOperationTime().getTime()));
			pstmt.setInt(3, getClientType());
			pstmt.setInt(4, getOperationType().getType());
			pstmt.setString(5, getHostAddress());
			pstmt.executeUpdate();
		} catch (Exception e) {
			Log.error("Exception in MessageLog", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public Date getOperationTime() {
		return operationTime;
	}

	public void setOperationTime(Date operationTime) {
		this.operationTime = operationTime;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public IOperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(IOperationType operationType) {
		this.operationType = operationType;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}
}
