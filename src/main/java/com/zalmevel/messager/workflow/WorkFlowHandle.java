/*
 * Reads and clears per-user workflow popup reminders in the database, getting connections from
 * DbConnectionManager. getNewWorkflowids gathers request ids from SysPoppupRemindInfoNew as a
 * comma-separated string, which getNewWorkflowList and removeNewWorkflowPup split to bind one
 * parameter per id. getProcessWorkflowList appends reminders from wfPoppuRemindInfo to a list the
 * caller supplies, and removeProcessWorkflowPup clears their ifPop flag. Each method opens its own
 * connection, logs any exception instead of throwing it, and closes its resources in finally, so
 * callers get whatever was read before a failure.
 */
package com.zalmevel.messager.workflow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

public class WorkFlowHandle
{
    public WorkFlowHandle()
    {
    }

    /**
     * Joins ids in result order, so rows 5 then 9 give "5,9"; returns "" when no row matches or
     * the query fails before the first row.
     */
    public static String getNewWorkflowids(int userid)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String ids = "";
        String sqlstr = "select requestid from SysPoppupRemindInfoNew where userid = ? and usertype=0 and ((type=0 and ifPup=1) or type=135861 or type=10) ";
        try
        {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setInt(1, userid);
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                // Only the first id is written without a leading comma, so the string never starts
                // or ends with one.
                if(ids.equals(""))
                    ids = rs.getString(1);
                else
                    ids = ids + "," + rs.getString(1);
                Log.info("i have get a workflow remind,ids=" + ids);
            }
        }
        catch(Exception e)
        {
            Log.error("Exception in WorkFlowHandle", e);
        }
        finally
        {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return ids;
    }

    /**
     * ids must not be null, since equals is called on it outside the try; "" returns an empty list
     * without touching the database. Ids with no matching row in workflow_requestbase are simply
     * absent from the result.
     */
    public static List<Workflow> getNewWorkflowList(String ids)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sqlstr = null;
        List<Workflow> workflows = new ArrayList<Workflow>();
        if(!ids.equals(""))
        {
            // one bind parameter per comma-separated request id
            String[] idArray = ids.split(",");
            // For "5,9" this builds "?,?", giving the IN list exactly one placeholder per id.
            StringBuilder placeholders = new StringBuilder();
            for(int i = 0; i < idArray.length; i++)
                placeholders.append(i == 0 ? "?" : ",?");
            sqlstr = "select requestid,requestname from workflow_requestbase where requestid in (" + placeholders + ")";
            try
            {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(sqlstr);
                for(int i = 0; i < idArray.length; i++)
                    pstmt.setInt(i + 1, Integer.parseInt(idArray[i].trim()));
                for(rs = pstmt.executeQuery(); rs.next();)
                {
                    Workflow wf = new Workflow();
                    wf.setRequestid(rs.getInt(1));
                    wf.setRequestname(rs.getString(2));
                    workflows.add(wf);
                }

            }
            catch(Exception e)
            {
                Log.error("Exception in WorkFlowHandle", e);
            }
            finally
            {
                DbConnectionManager.closeConnection(rs, pstmt, con);
            }
        }
        return workflows;
    }

    /**
     * Adds to and returns the same list object, so a list from getNewWorkflowList can be passed in
     * to merge both sources.
     */
    public static List<Workflow> getProcessWorkflowList(int userid, List<Workflow> workflows)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sqlstr = "select requestid,remindMsg from wfPoppuRemindInfo where userid = ? and usertype=0 and ifPop=1";
        try
        {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setInt(1, userid);
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                Workflow wf = new Workflow();
                wf.setRequestid(rs.getInt(1));
                // The remindMsg column, not a request name, fills the requestname field here.
                wf.setRequestname(rs.getString(2));
                workflows.add(wf);
                Log.info("i have add one");
            }
        }
        catch(Exception e)
        {
            // Failures here are logged only at debug level, and rows added before the failure stay
            // in the list.
            Log.debug("Exception in WorkFlowHandle", e);
        }
        finally
        {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return workflows;
    }

    /**
     * Deletes under the same type and ifPup filter that getNewWorkflowids reads, limited to the
     * given ids and user; "" does nothing.
     */
    public static void removeNewWorkflowPup(String ids, int userid)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        String sqlstr = null;
        if(!ids.equals(""))
        {
            // one bind parameter per comma-separated request id
            String[] idArray = ids.split(",");
            StringBuilder placeholders = new StringBuilder();
            for(int i = 0; i < idArray.length; i++)
                placeholders.append(i == 0 ? "?" : ",?");
            sqlstr = "delete from  SysPoppupRemindInfoNew  where usertype=0 and ((type=0 and ifPup =1) or type=135861 or type=10)  and requestid in (" + placeholders + ") and userid = " + userid;
            try
            {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement(sqlstr);
                for(int i = 0; i < idArray.length; i++)
                    pstmt.setInt(i + 1, Integer.parseInt(idArray[i].trim()));
                // A bad id stops binding before this line, so either every listed row for the user
                // is deleted or none is.
                pstmt.execute();
            }
            catch(Exception e)
            {
                Log.error("Exception in WorkFlowHandle", e);
            }
            finally
            {
                // No result set exists here, so only the statement and connection are closed.
                DbConnectionManager.closeConnection(pstmt, con);
            }
        }
    }

    /**
     * Sets ifPop to 0 rather than deleting, so the rows stay but no longer match the ifPop=1
     * filter in getProcessWorkflowList.
     */
    public static void removeProcessWorkflowPup(int userid)
    {
        Connection con = null;
        Statement pstmt = null;
        String sqlstr = "update wfPoppuRemindInfo set ifPop = 0 where usertype=0  and userid = " + userid;
        try
        {
            con = DbConnectionManager.getConnection();
            pstmt = con.createStatement();
            pstmt.execute(sqlstr);
        }
        catch(Exception e)
        {
            Log.error("Exception in WorkFlowHandle", e);
        }
        finally
        {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }
}
