/*
 * Keeps a second, separate list of sharing rules loaded from OfUserRoleExp, and answers whether a
 * pair of user ids is matched by any of them. loadUserRoleConfig rebuilds the list, and
 * UserRoleConfig.updateUserRoleConfig calls it right after reloading its own rules. Rows become
 * UserRole objects whose id sets come from getUserMap and the same HrmResource and hrmrolemembers
 * lookups used there. isShareObject reads only the in-memory list, and unlike
 * UserRoleConfig.isShareObject its default is false.
 */
package com.zalmevel.messager.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

/**
 * 共享设置重新加载到缓存中
 *
 */
public class UserRoleConfigExp
{
	/**
	 * Swapped whole after a successful load and volatile, so readers on other threads see a
	 * complete list; it is independent of the list held by UserRoleConfig.
	 */
	private static volatile List<UserRole> userRoles = new ArrayList<UserRole>();

	/**
	 * Writes the same userRole flag row in ofUpdateInfo as UserRoleConfig.resetUpdate, setting
	 * InfoStatus to 0.
	 */
	public static void resetUpdate()
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		String sqlstr = "update ofUpdateInfo set InfoStatus = ? where InfoName = ?" ;
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setInt(1, 0);
			pstmt.setString(2, "userRole");
			pstmt.execute();
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Exception in UserRoleConfigExp", e);
			return ;
		} finally
		{
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	public static void loadUserRoleConfig()
	{
		List<UserRole> roles = new ArrayList<UserRole>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "select * from OfUserRoleExp";
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				UserRole userRole = new UserRole();
				// A null or non-numeric sharetype throws here, ending the load and keeping the
				// previous list; tosharetype below comes from getInt, so SQL NULL reads as 0.
				int sharetype = Integer.parseInt(rs.getString("sharetype"));
				String  sharevalue = rs.getString("sharevalue");
				// Type 4 marks this side as covering all users and leaves its id map null.
				if(sharetype==4)
					userRole.isloginidsAll  = true;
				else{
					HashMap<Integer, Integer> map = getUserMap(sharetype, sharevalue);
					userRole.loginids =  map;
				}
				int tosharetype = rs.getInt("tosharetype");
				String  tosharevalue = rs.getString("tosharevalue");
				if(tosharetype==4)
					userRole.istologinidsAll  = true;
				else{
					HashMap<Integer, Integer> map = getUserMap(tosharetype, tosharevalue);
					userRole.tologinids =  map;
				}
				roles.add(userRole);
				
			}
			userRoles = roles;
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Exception in UserRoleConfigExp", e);
			return ;
		} finally
		{
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}

	/**
	 * An empty list or identical ids both return false, so this only reports pairs that some
	 * loaded rule explicitly covers through isShareid.
	 */
	public static boolean isShareObject(int id1,int toid){
		if(userRoles.size()==0)
			return false;
		if(id1==toid)
			return false;
		for(UserRole userRole:userRoles){
			boolean isShare = userRole.isShareid(id1, toid);
			if(isShare)
				return true;
		}
		return false;
	}
	
	/**
	 * Type 0 yields a single id, so "12" gives {12=12}, while 1, 2 and 3 collect the members of
	 * that subcompany, department or role. A null or empty value, or any other type, gives null.
	 */
	private static HashMap<Integer, Integer> getUserMap(int sharetype,String sharevalue){
		if(sharevalue==null||"".equals(sharevalue))
			return null;
		HashMap<Integer, Integer> ids = null;
		if(sharetype==0){
			ids = new HashMap<Integer, Integer>();
			ids.put(Integer.parseInt(sharevalue),Integer.parseInt(sharevalue));
		}else if(sharetype==1){
			ids = getSubcompanyLoginIds(Integer.parseInt(sharevalue));
		}else if(sharetype==2){
			ids = getDepartmentIds(Integer.parseInt(sharevalue));
		}else if(sharetype==3){
			ids = getRolemembersIds(Integer.parseInt(sharevalue));
		}
		return ids;
	}
	
	private static HashMap<Integer, Integer> getSubcompanyLoginIds(int depid)
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "select id  from HrmResource where subcompanyid1 = ?";
		HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setInt(1, depid);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				int id = rs.getInt("id");
				ids.put(id, id);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Exception in UserRoleConfigExp", e);
			// Errors return whatever ids were read so far, so a failed lookup leaves a partial or
			// empty set rather than aborting the whole load.
			return ids;
		} finally
		{
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		return ids;
	}
	private static HashMap<Integer, Integer> getDepartmentIds(int depid)
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "select id  from HrmResource where departmentid = ?";
		HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setInt(1, depid);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				int id = rs.getInt("id");
				ids.put(id, id);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Exception in UserRoleConfigExp", e);
			return ids;
		} finally
		{
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		return ids;
	}
	private static HashMap<Integer, Integer> getRolemembersIds(int depid)
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "select resourceid  from hrmrolemembers  where roleid = ?";
		HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
		try
		{
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setInt(1, depid);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				int id = rs.getInt("resourceid");
				ids.put(id, id);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Exception in UserRoleConfigExp", e);
			return ids;
		} finally
		{
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		return ids;
	}
}
