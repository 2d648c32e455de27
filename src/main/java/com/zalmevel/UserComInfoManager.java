/*
 * Keeps two caches of user records built from the HR tables, one keyed by numeric id and one by
 * lowercased login name, both holding the same UserComInfo objects. Lookups check a cache first
 * and, on a miss, run a joined query whose row is mapped and stored in both caches. A scheduled
 * task refreshes changed users in three steps on the ofUserInfoUpdate table: mark pending rows -1,
 * reload the marked users, then delete the marked rows. When the oa.authtype property is "ad", the
 * login name comes from the account column and HrmResource.loginid is rewritten to match. The
 * row-to-record mapping is repeated in three methods, so a column change must be made in each.
 */
package com.zalmevel;

import com.zalmevel.concurrent.IConcurrentMessageTask;
import com.zalmevel.schedule.ScheduleMessageProcessPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.cluster.ClusterEventListener;
import org.jivesoftware.openfire.cluster.ClusterManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户信息加载与缓存管理类
 *
 */
public class UserComInfoManager implements ClusterEventListener {

    private final static Logger Log = LoggerFactory.getLogger(UserComInfoManager.class);
    public static final String USERID_CACHE_NAME = "User Ids";
    public static final String USERLOGINID_CACHE_NAME = "User Loginids";
    /**
     * Keys are lowercased login names, or the id as text for some accounts without one; a lookup
     * must use that same form to hit.
     */
    private Cache<String, UserComInfo> userLoginidsCache;//使用loginid为key

    private Cache<Integer, UserComInfo> userIdsCache;//使用id为key

    /**
     * Created lazily by getInstance; the constructor also starts the refresh schedule, so that
     * begins with the first getInstance call.
     */
    private static UserComInfoManager userComInfoManager;

    private UserComInfoManager() {
        userIdsCache = CacheFactory.createCache(USERID_CACHE_NAME);
        // In Openfire caches a size of -1 removes the size limit, so the whole HR table can be
        // held.
        userIdsCache.setMaxCacheSize(-1);
        userIdsCache.setMaxLifetime(-1L);//不设超时，由定时任务更新缓存

        userLoginidsCache = CacheFactory.createCache(USERLOGINID_CACHE_NAME);
        userLoginidsCache.setMaxCacheSize(-1);
        userLoginidsCache.setMaxLifetime(-1L);
        // Registers for cluster events, but every callback below has an empty body, so cluster
        // changes do not touch either cache.
        ClusterManager.addListener(this);
        // The first refresh runs one minute after construction and then every 14 minutes.
        ScheduleMessageProcessPool.getInstance().scheduleAtFixedRate(new UpdateTask(), 1, 14, TimeUnit.MINUTES);
    }

    /**
     * Synchronized so that racing first calls build only one instance and schedule only one
     * refresh task.
     */
    public static synchronized UserComInfoManager getInstance() {
        if (userComInfoManager == null) {
            userComInfoManager = new UserComInfoManager();
        }
        return userComInfoManager;
    }

    @Override
    public void joinedCluster() {

    }

    @Override
    public void joinedCluster(byte[] nodeID) {

    }

    @Override
    public void leftCluster() {
    }

    @Override
    public void leftCluster(byte[] nodeID) {
    }

    @Override
    public void markedAsSeniorClusterMember() {
    }

    /**
     * The login-name entry is removed first because its value supplies the id for the second
     * removal. If the name is not cached, for example because it was passed with different case,
     * neither entry is removed.
     */
    public void clearUserCash(String loginid) {
        UserComInfo user = userLoginidsCache.remove(loginid);
        if (user != null)
            userIdsCache.remove(user.id);
    }

    /**
     * Synchronized so two refreshes cannot interleave the mark, reload and delete steps. Rows are
     * deleted only after the reload succeeds, so a failed reload leaves them at -1. A later run
     * reloads them again, because the reload selects every -1 row, but only when that run marks at
     * least one new row.
     */
    public synchronized void autoupadteCache() {
        int count = beginAutoUpdateCache();
        if (count > 0) {
            boolean ret = doAutoUpdateCache();
            if (ret)
                finishAutoUpdateCache();
        }
    }

    private int beginAutoUpdateCache() {
        int count = 0;
        Connection con = null;
        PreparedStatement pstmt = null;
        // Rows with a null username are not marked; finishAutoUpdateCache deletes them instead.
        String sqlStr = "UPDATE ofUserInfoUpdate SET updatestate=-1 WHERE updatestate=1 AND username IS NOT NULL";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlStr);
            // Returns the number of rows marked. On an exception it stays 0, which stops the
            // refresh.
            count = pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
        return count;
    }

    private boolean doAutoUpdateCache() {
        boolean flag = false;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Unlike the other queries, this one has no status filter and selects a.status. That lets
        // updateUserCache evict users whose status moved outside 0..3 instead of silently skipping
        // them.
        String sqlStr = "SELECT f.*,e.subcompanyname companyname FROM " +
                "(SELECT g.*,h.jobtitlename FROM " +
                "(SELECT c.*,d.departmentname FROM " +
                "(SELECT a.id,a.loginid,a.account,a.accounttype,a.belongto,a.lastname,a.seclevel,a.sex,a.subcompanyid1,a.departmentid,a.telephone,a.mobile,a.email,a.messagerurl," +
                "a.jobtitle,a.managerid,a.dsporder,a.textfield1,a.textfield2,a.textfield3,a.textfield4,a.textfield5,a.pinyinlastname,b.lastname AS superior,a.status " +
                "FROM HrmResource a LEFT OUTER JOIN HrmResource b ON a.managerid=b.id) c LEFT OUTER JOIN HrmDepartment d ON c.departmentid=d.id) g LEFT OUTER JOIN HrmJobTitles h ON g.jobtitle=h.id) f " +
                "LEFT OUTER JOIN HrmSubCompany e on f.subcompanyid1=e.id " +
                "WHERE f.id IN (SELECT username FROM ofUserInfoUpdate WHERE updatestate=-1)";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlStr);
            rs = pstmt.executeQuery();
            updateUserCache(rs, true);
            // Set only when every row was mapped without an exception, so a partial failure keeps
            // the marked rows.
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return flag;
    }

    private void finishAutoUpdateCache() {
        Connection con = null;
        PreparedStatement pstmt = null;
        // Rows set to 1 after the mark step do not match -1, so they survive and are picked up by
        // the next run.
        String sqlStr = "DELETE FROM ofUserInfoUpdate WHERE updatestate=-1 OR username IS NULL";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlStr);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Does a linear scan over all cached users and returns the first name whose email matches
     * exactly. Null or empty input returns "". When no cached user matches, it falls back to the
     * database.
     */
    public String getUserLastnameByEmail(String email) {
        if (email == null || email.isEmpty()) return "";
        if (userIdsCache != null) {
            Iterator<UserComInfo> users = userIdsCache.values().iterator();
            while (users.hasNext()) {
                UserComInfo user = users.next();
                if (email.equals(user.email))
                    return user.lastname;
            }
        }
        return getUserLastnameFromDbByEmail(email);
    }

    /**
     * Returns "" when no row matches or the query fails. When several rows share the email, only
     * the first row read is used.
     */
    private String getUserLastnameFromDbByEmail(String email) {
        String lastname = "";
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sqlstr = "SELECT lastname FROM HrmResource WHERE email=?";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setString(1, email);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                lastname = rs.getString("lastname");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return lastname;
    }

    /**
     * 根据用户id查找用户（使用主键查找）
     */
    public UserComInfo getUserbyId(int userid) {
        // A miss includes ids absent from HR or outside status 0..3. Each such lookup queries the
        // database again and returns null.
        UserComInfo user = userIdsCache.get(userid);
        if (user != null)
            return user;
        else {
            // On success the loaded user is also stored in both caches, so the next lookup by id
            // or login name hits.
            return getUserformDbById(userid);
        }
    }

    /**
     * 根据用户名（loginid）查找用户（使用唯一索引查找）
     */
    public UserComInfo getUserbyloginid(String loginid) {
        // The cache holds lowercased keys. The database fallback lowercases only the column, so
        // the parameter must already be lowercase to match there too.
        UserComInfo user = userLoginidsCache.get(loginid);
        if (user != null)
            return user;
        else
            return getUserformDbByloginid(loginid);
    }

    /**
     * Writes the account value exactly as given, not lowercased, into loginid on every row with
     * that account.
     */
    private void syncAccountToLoginid(String account) {
        Connection con = null;
        PreparedStatement pstmt = null;
        String sqlstr = "UPDATE HrmResource SET loginid=? WHERE account=?";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setString(1, account);
            pstmt.setString(2, account);
            pstmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    private UserComInfo getUserformDbById(int userid) {
        // Ids below 1 return null without a database call.
        if (userid < 1)
            return null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UserComInfo user = null;
        String sqlstr = "SELECT f.*,e.subcompanyname companyname FROM " +
                "(SELECT g.*,h.jobtitlename FROM " +
                "(SELECT c.*,d.departmentname FROM " +
                "(SELECT a.id,a.loginid,a.account,a.accounttype,a.belongto,a.lastname,a.seclevel,a.sex,a.subcompanyid1,a.departmentid,a.telephone,a.mobile,a.email,a.messagerurl," +
                "a.jobtitle,a.managerid,a.dsporder,a.textfield1,a.textfield2,a.textfield3,a.textfield4,a.textfield5,a.pinyinlastname,b.lastname as superior " +
                "FROM HrmResource a LEFT OUTER JOIN HrmResource b ON a.managerid=b.id WHERE a.id=? AND a.status IN (0,1,2,3)) c LEFT OUTER JOIN HrmDepartment d ON c.departmentid=d.id) g LEFT OUTER JOIN HrmJobTitles h ON g.jobtitle=h.id) f " +
                "LEFT OUTER JOIN HrmSubCompany e ON f.subcompanyid1=e.id";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setInt(1, userid);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                user = new UserComInfo();
                user.id = userid;
                String account = rs.getString("account");
                String loginid = rs.getString("loginid");
                //区分认证类型，为ad和ad同步
                String authtype = JiveGlobals.getProperty("oa.authtype");
                // In "ad" mode the login name is the lowercased account, and the loginid column is
                // only used to decide whether to rewrite it.
                if (authtype != null && "ad".equals(authtype)) {
                    if (account == null || account.trim().equals("")) {
                        // With no usable name, only rows with belongto > 0 and accounttype 1 get
                        // their id as the login name; for example id 57 becomes "57". Other rows
                        // keep a null loginid.
                        if (rs.getInt("belongto") > 0 && rs.getInt("accounttype") == 1)
                            user.loginid = user.id + "";
                    } else {
                        user.loginid = account.toLowerCase();
                        // The raw account is compared with loginid, so a loginid that differs only
                        // in case is still rewritten.
                        if (!account.equals(loginid)) {
                            syncAccountToLoginid(account);
                        }
                    }
                } else {
                    if (loginid == null || loginid.trim().equals("")) {
                        if (rs.getInt("belongto") > 0 && rs.getInt("accounttype") == 1)
                            user.loginid = user.id + "";
                    } else
                        user.loginid = loginid.toLowerCase();
                }
                user.subcompanyid = rs.getInt("subcompanyid1");
                user.departmentid = rs.getInt("departmentid");
                user.lastname = rs.getString("lastname");
                user.sex = rs.getString("sex");
                user.subcompany = rs.getString("companyname");
                user.department = rs.getString("departmentname");
                user.telephone = rs.getString("telephone");
                user.dsporder = rs.getFloat("dsporder");
                user.seclevel = rs.getInt("seclevel");
                user.superior = rs.getString("superior");
                user.messagerurl = rs.getString("messagerurl");
                user.email = rs.getString("email");
                user.mobile = rs.getString("mobile");
                user.jobtitle = rs.getString("jobtitlename");
                user.superiorid = rs.getString("managerid");
                user.pinyin = rs.getString("pinyinlastname");
                //获取所有自定义参数名
                List<String> columnNames = CustomParametersUtil.getParameterNameList();
                //插入自定义字段
                Map<String, String> customParameters = new LinkedHashMap<String, String>();
                // The counter pairs the nth custom parameter name with column textfieldn. For
                // example, names [a, b] map a to textfield1 and b to textfield2. A null column
                // value is stored as "".
                int i = 1;
                for (String cName : columnNames) {
                    customParameters.put(cName, rs.getString("textfield" + i) == null ? "" : rs.getString("textfield" + i));
                    i++;
                }
                user.customParameters = customParameters;
                // Both caches receive the same object, so a change made through one lookup is
                // visible through the other.
                userIdsCache.put(user.id, user);
                userLoginidsCache.put(user.loginid, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return user;
    }

    private UserComInfo getUserformDbByloginid(String loginid) {
        if (loginid == null || loginid.isEmpty())
            return null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UserComInfo user = null;
        //若为ad，则使用account&status查询，否则使用loginid&status查询
        String sqlstr = "SELECT f.*,e.subcompanyname companyname FROM " +
                "(SELECT g.*,h.jobtitlename FROM " +
                "(SELECT c.*,d.departmentname FROM " +
                "(SELECT a.id,a.account,a.loginid,a.lastname,a.seclevel,a.sex,a.subcompanyid1,a.departmentid,a.telephone,a.mobile,a.email,a.messagerurl,a.jobtitle,a.dsporder," +
                "a.managerid,a.textfield1,a.textfield2,a.textfield3,a.textfield4,a.textfield5,a.pinyinlastname,b.lastname as superior FROM HrmResource a LEFT OUTER JOIN HrmResource b " +
                "ON a.managerid=b.id WHERE LOWER(a.loginid)=? AND a.status IN (0,1,2,3)) c LEFT OUTER JOIN HrmDepartment d ON c.departmentid=d.id) g LEFT OUTER JOIN HrmJobTitles h " +
                "ON g.jobtitle=h.id) f LEFT OUTER JOIN HrmSubCompany e ON f.subcompanyid1=e.id";
        String authtype = JiveGlobals.getProperty("oa.authtype");
        // In "ad" mode the parameter is matched against the lowercased account column instead of
        // loginid. Both queries keep the status 0..3 filter.
        if ("ad".equals(authtype)) {
            sqlstr =
                    "SELECT f.*,e.subcompanyname companyname FROM " +
                            "(SELECT g.*,h.jobtitlename FROM " +
                            "(SELECT c.*,d.departmentname FROM " +
                            "(SELECT a.id,a.account,a.loginid,a.lastname,a.seclevel,a.sex,a.subcompanyid1,a.departmentid,a.telephone,a.mobile,a.email,a.messagerurl,a.jobtitle,a.managerid,a.dsporder," +
                            "a.textfield1,a.textfield2,a.textfield3,a.textfield4,a.textfield5,a.pinyinlastname,b.lastname as superior " +
                            "FROM HrmResource a LEFT OUTER JOIN HrmResource b ON a.managerid=b.id where LOWER(a.account)=? " +
                            "AND a.status IN (0,1,2,3)) c LEFT OUTER JOIN HrmDepartment d ON c.departmentid=d.id) g LEFT OUTER JOIN HrmJobTitles h ON g.jobtitle=h.id) f " +
                            "LEFT OUTER JOIN HrmSubCompany e ON f.subcompanyid1=e.id";
        }
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setString(1, loginid);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                user = new UserComInfo();
                user.id = rs.getInt("id");
                String account = rs.getString("account");
                String loginidColumn = rs.getString("loginid");
                // Unlike the id path, there is no fallback to the id as login name here, since the
                // row was found by a name column.
                if (authtype != null && "ad".equals(authtype)) {
                    user.loginid = account.toLowerCase();

                    if (!account.equals(loginidColumn)) {
                        syncAccountToLoginid(account);
                    }
                } else {
                    user.loginid = loginidColumn.toLowerCase();
                }
                user.subcompanyid = rs.getInt("subcompanyid1");
                user.departmentid = rs.getInt("departmentid");
                user.lastname = rs.getString("lastname");
                user.sex = rs.getString("sex");
                user.subcompany = rs.getString("companyname");
                user.department = rs.getString("departmentname");
                user.telephone = rs.getString("telephone");
                user.dsporder = rs.getFloat("dsporder");
                user.seclevel = rs.getInt("seclevel");
                user.superior = rs.getString("superior");
                user.messagerurl = rs.getString("messagerurl");
                user.email = rs.getString("email");
                user.mobile = rs.getString("mobile");
                // Only this mapping sets seeAll explicitly. getUserSeeAll is the method that
                // computes its real value.
                user.seeAll = false;
                user.jobtitle = rs.getString("jobtitlename");
                user.superiorid = rs.getString("managerid");
                user.pinyin = rs.getString("pinyinlastname");

                //获取所有自定义参数名
                List<String> columnNames = CustomParametersUtil.getParameterNameList();
                //插入自定义字段
                Map<String, String> customParameters = new LinkedHashMap<String, String>();
                int i = 1;
                for (String cName : columnNames) {
                    customParameters.put(cName, rs.getString("textfield" + i) == null ? "" : rs.getString("textfield" + i));
                    i++;
                }
                user.customParameters = customParameters;
                userIdsCache.put(user.id, user);
                // Only this path guards against an empty login name before storing the user under
                // it; the id entry is stored regardless.
                if (user.loginid != null && !"".equals(user.loginid)) {
                    userLoginidsCache.put(user.loginid, user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return user;
    }

    /**
     * 定时任务（每14分钟更新一次）
     */
    public class UpdateTask implements IConcurrentMessageTask {
        @Override
        public void run() {
            // Runs the refresh on the enclosing manager, so it shares that instance's lock and
            // caches.
            UserComInfoManager.this.autoupadteCache();
        }
    }

    /**
     * 查询用户是否拥有查看全部的权限（rightid为1600）
     */
    public UserComInfo getUserSeeAll(UserComInfo userinfo) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Reset first, so a failed query leaves seeAll false. It becomes true when any role held
        // by the user carries right 1600.
        userinfo.seeAll = false;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("SELECT rightid FROM SystemRightRoles WHERE rightid='1600' AND roleid IN " +
                    "(SELECT roleid FROM HrmRoleMembers WHERE resourceid=(SELECT id FROM hrmresource WHERE LOWER(loginid)=?))");
            // userinfo.loginid must be non-null. The passed object itself is modified and
            // returned.
            pstmt.setString(1, userinfo.loginid.toLowerCase());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                userinfo.seeAll = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return userinfo;
    }

    /**
     * 加载整个人员表至缓存，状态为等于0、1、2、3的。
     */
    public void loadAllUserToCache() {
        // Does not clear the caches first. Cached users whose status has since left 0..3 keep
        // their entries, because the query no longer returns them to overwrite or evict.
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sqlstr = "SELECT f.*,e.subcompanyname companyname FROM " +
                "(SELECT g.*,h.jobtitlename FROM " +
                "(SELECT c.*,d.departmentname FROM " +
                "(SELECT a.id,a.loginid,a.account,a.accounttype,a.belongto,a.lastname,a.seclevel,a.sex,a.subcompanyid1,a.departmentid,a.telephone,a.mobile,a.email,a.messagerurl," +
                "a.jobtitle,a.managerid,a.dsporder,a.textfield1,a.textfield2,a.textfield3,a.textfield4,a.textfield5,a.pinyinlastname,b.lastname AS superior " +
                "FROM HrmResource a LEFT OUTER JOIN HrmResource b ON a.managerid=b.id WHERE a.status IN (0,1,2,3)) c LEFT OUTER JOIN HrmDepartment d ON c.departmentid=d.id) g " +
                "LEFT OUTER JOIN HrmJobTitles h ON g.jobtitle=h.id) f LEFT OUTER JOIN HrmSubCompany e on f.subcompanyid1=e.id";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            rs = pstmt.executeQuery();
            // Passes false because this query neither selects nor needs a status column; its WHERE
            // clause already filters status.
            updateUserCache(rs, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in UserComInfoManager",e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * Maps every row in rs and stores it in both caches under id and login name, overwriting
     * earlier entries. hasStatus must be true only when rs has a status column.
     */
    private void updateUserCache(ResultSet rs, boolean hasStatus) throws SQLException {
        UserComInfo user;
        // Fetched once per call rather than per row. The null check below lets a missing list
        // produce an empty parameter map.
        List<String> columnNames = CustomParametersUtil.getParameterNameList();
        while (rs.next()) {
            user = new UserComInfo();
            user.id = rs.getInt("id");
            String account = rs.getString("account");
            String loginid = rs.getString("loginid");
            // The property is read for every row, so a change to oa.authtype mid-load affects only
            // the rows that follow.
            String authtype = JiveGlobals.getProperty("oa.authtype");
            if ("ad".equals(authtype)) {
                if (account == null || account.trim().equals("")) {
                    if (rs.getInt("belongto") > 0 && rs.getInt("accounttype") == 1)
                        user.loginid = user.id + "";
                } else {
                    user.loginid = account.toLowerCase();
                    //判断是否需要更新loginid字段
                    if (!account.equals(loginid)) {
                        // Each mismatching row triggers a separate UPDATE on its own connection
                        // while rs is still open.
                        syncAccountToLoginid(account);
                    }
                }
            } else {
                if (loginid == null || loginid.trim().equals("")) {
                    if (rs.getInt("belongto") > 0 && rs.getInt("accounttype") == 1)
                        user.loginid = user.id + "";
                } else
                    user.loginid = loginid.toLowerCase();
            }
            if (hasStatus) {
                int status = rs.getInt("status");
                // A status outside 0..3 evicts the user instead of caching it. For example, status
                // 5 removes the entries for that id and for the login name just derived.
                if (status < 0 || status > 3) {
                    userIdsCache.remove(user.id);
                    // Eviction uses the login name derived from this row. If the account or
                    // loginid changed since caching, the old name entry remains.
                    userLoginidsCache.remove(user.loginid);
                    continue;
                }
            }
            user.subcompanyid = rs.getInt("subcompanyid1");
            user.departmentid = rs.getInt("departmentid");
            user.lastname = rs.getString("lastname");
            user.sex = rs.getString("sex");
            user.subcompany = rs.getString("companyname");
            user.department = rs.getString("departmentname");
            user.telephone = rs.getString("telephone");
            user.dsporder = rs.getFloat("dsporder");
            user.seclevel = rs.getInt("seclevel");
            user.superior = rs.getString("superior");
            user.messagerurl = rs.getString("messagerurl");
            user.email = rs.getString("email");
            user.mobile = rs.getString("mobile");
            user.jobtitle = rs.getString("jobtitlename");
            user.superiorid = rs.getString("managerid");
            user.pinyin = rs.getString("pinyinlastname");
            //插入自定义字段
            Map<String, String> customParameters = new LinkedHashMap<String, String>();
            // The other mapping methods iterate without this check.
            if (columnNames != null) {
                int i = 1;
                for (String cName : columnNames) {
                    customParameters.put(cName, rs.getString("textfield" + i) == null ? "" : rs.getString("textfield" + i));
                    i++;
                }
            }
            user.customParameters = customParameters;
            userIdsCache.put(user.id, user);
            userLoginidsCache.put(user.loginid, user);//重复使用相同key加载会自动覆盖。
        }
    }
}
