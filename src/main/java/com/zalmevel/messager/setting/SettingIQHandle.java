/*
 * Answers XMPP get requests in a custom query namespace with a flat list of client settings for
 * the sender. The constructor builds an IQHandlerInfo from the query element name and namespace,
 * and getInfo returns it so the server can route matching IQ packets to handleIQ. handleIQ reads
 * server-wide properties through JiveGlobals and turns each one into a child element with a value
 * attribute. It then calls getNoticeRote, which reads three per-user permission flags from the
 * OfNoticeRote table, keyed by the sender's node name. The only state kept between requests is the
 * handler info built once in the constructor.
 */
package com.zalmevel.messager.setting;

import com.zalmevel.upload.core.FileUploader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * 设置IQ访问功能的处理
 */
public class SettingIQHandle extends IQHandler {

    /**
     * Built once in the constructor and returned by every getInfo call; it pairs the child element
     * name query with SETTING_XMLNS, so only IQs carrying that child are sent to this handler.
     */
    private IQHandlerInfo info;
    // 自定义命令名空间
    private String SETTING_XMLNS = "http://zalmevel.com.cn/ecology/setting";

    /**
     * 默认构造器，用于注册命名空间
     */
    public SettingIQHandle() {
        // Passes the module name to IQHandler; which packets arrive is decided by info, not by
        // this name.
        super("SettingIQHandle");
        // SETTING_XMLNS is already assigned here, because instance field initializers run right
        // after the super call and before this line, so the namespace passed in is never null.
        info = new IQHandlerInfo("query", SETTING_XMLNS);
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.handler.IQHandler#getInfo()
	 */
    public IQHandlerInfo getInfo() {
        // Returns the same instance on each call, so the element name and namespace fixed at
        // construction never change.
        return info;
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.openfire.handler.IQHandler#handleIQ(org.xmpp.packet.IQ)
	 */
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        // The result reply keeps the request's id and swaps sender and recipient; every setting
        // below is appended straight to its root iq element, not to a nested query child.
        IQ reply = IQ.createResultIQ(packet);
        // Only get requests are filled in; a set request skips this block and gets back the empty
        // result reply built above.
        if (packet.getType() == IQ.Type.get) {
            // The part of the sender's JID before the @, without domain or resource; it is used
            // only as the key for the permission lookup at the end.
            String loginid = packet.getFrom().getNode();
            // 获取配置项
            Element iqAccount = reply.getElement();
            // 头像设置：true打开，false关闭
            Element functionavatarEle = iqAccount.addElement("functionavatar");
            // Each function switch follows the same pattern: an absent property becomes the string
            // false, and a present one is sent verbatim, so a value such as yes or TRUE reaches
            // the client unchanged. The property is read twice, once for the null test and once
            // for the value.
            String functionavatar = JiveGlobals.getProperty("function.avatar") == null ? "false"
                    : JiveGlobals.getProperty("function.avatar");
            // The value attribute always carries text, so the client receives the string and not a
            // typed boolean.
            functionavatarEle.addAttribute("value", functionavatar);

            // OA模块，文件传输：true打开，false关闭
            Element functionfiletranEle = iqAccount
                    .addElement("functionfiletran");
            String functionfiletran = JiveGlobals.getProperty("function.filetran") == null ? "false"
                    : JiveGlobals.getProperty("function.filetran");
            functionfiletranEle.addAttribute("value", functionfiletran);

            // 客户端，“图片”按钮：true打开，false关闭
            Element functionimageEle = iqAccount.addElement("functionimage");
            String functionimage = JiveGlobals.getProperty("function.image") == null ? "false"
                    : JiveGlobals.getProperty("function.image");
            functionimageEle.addAttribute("value", functionimage);

            // OA模块，消息推送：true打开，false关闭
            Element functionmessageEle = iqAccount
                    .addElement("functionmessage");
            String functionmessage = JiveGlobals.getProperty("function.message") == null ? "false"
                    : JiveGlobals.getProperty("function.message");
            functionmessageEle.addAttribute("value", functionmessage);

            // OA模块,导航菜单:true打开，false关闭
            Element functionmenuEle = iqAccount.addElement("functionmenu");
            String functionmenu = JiveGlobals.getProperty("function.menu") == null ? "false"
                    : JiveGlobals.getProperty("function.menu");
            functionmenuEle.addAttribute("value", functionmenu);
            // OA模块,我的日志（新建工作流）:true打开，false关闭
            Element functionworkcontentEle = iqAccount
                    .addElement("functionworkcontent");
            String functionWorkcontent = JiveGlobals
                    .getProperty("function.workcontent") == null ? "false"
                    : JiveGlobals.getProperty("function.workcontent");
            functionworkcontentEle.addAttribute("value", functionWorkcontent);
            // OA模块, 群组.true打开，false关闭
            Element functiongroupEle = iqAccount.addElement("functiongroup");
            String functionGroup = JiveGlobals.getProperty("function.group") == null ? "false"
                    : JiveGlobals.getProperty("function.group");
            functiongroupEle.addAttribute("value", functionGroup);

            // OA模块，聊天室 .true打开，false关闭
            Element functionchatgroupEle = iqAccount
                    .addElement("functionchatgroup");
            // Element functionchatgroup is fed by the key function.chatgroup; as elsewhere, the
            // element name is the key with its dot removed.
            String functionChatGroup = JiveGlobals
                    .getProperty("function.chatgroup") == null ? "false"
                    : JiveGlobals.getProperty("function.chatgroup");
            functionchatgroupEle.addAttribute("value", functionChatGroup);

            // OA模块，文档.true打开，false关闭
            Element functionschemeEle = iqAccount.addElement("functionscheme");
            String functionscheme = JiveGlobals.getProperty("function.scheme") == null ? "false"
                    : JiveGlobals.getProperty("function.scheme");
            functionschemeEle.addAttribute("value", functionscheme);

            // OA模块，网络报.true打开，false关闭
            Element functionblogEle = iqAccount.addElement("functionblog");
            String functionblog = JiveGlobals.getProperty("function.blog") == null ? "false"
                    : JiveGlobals.getProperty("function.blog");
            functionblogEle.addAttribute("value", functionblog);

            // OA模块，微博最新动态.true打开，false关闭
            Element functionblogupdatesEle = iqAccount
                    .addElement("functionblogupdates");
            String functionblogupdates = JiveGlobals
                    .getProperty("function.blogupdates") == null ? "false"
                    : JiveGlobals.getProperty("function.blogupdates");
            functionblogupdatesEle
                    .addAttribute("value", functionblogupdates);

            // OA模块，我的工作.true打开，false关闭
            Element functioncworkEle = iqAccount.addElement("functioncwork");
            String functioncwork = JiveGlobals.getProperty("function.cwork") == null ? "false"
                    : JiveGlobals.getProperty("function.cwork");
            functioncworkEle.addAttribute("value", functioncwork);

            // 化身的打开关闭开关，true:打开，false:关闭
            Element functionavataronlineEle = iqAccount
                    .addElement("functionavataronline");
            String functionavataronline = JiveGlobals
                    .getProperty("function.avataronline") == null ? "false"
                    : JiveGlobals.getProperty("function.avataronline");
            functionavataronlineEle.addAttribute("value", functionavataronline);
            // OA模块，会议管理.true打开，false关闭
            Element functionmeettingEle = iqAccount
                    .addElement("functionmeetting");
            String functionmeetting = JiveGlobals
                    .getProperty("function.meetting") == null ? "false"
                    : JiveGlobals.getProperty("function.meetting");
            functionmeettingEle.addAttribute("value", functionmeetting);
            // OA模块,新建工作流图标.true打开,false关闭
            Element functionnewworkflowEle = iqAccount
                    .addElement("functionnewworkflow");
            String functionnewworkflow = JiveGlobals
                    .getProperty("function.newworkflow") == null ? "false"
                    : JiveGlobals.getProperty("function.newworkflow");
            functionnewworkflowEle.addAttribute("value", functionnewworkflow);

            // OA模块,云图标.true打开,false关闭
            Element functionyunEle = iqAccount.addElement("functionyun");
            String functionyun = JiveGlobals.getProperty("function.yun") == null ? "false"
                    : JiveGlobals.getProperty("function.yun");
            functionyunEle.addAttribute("value", functionyun);

            // OA模块，群组共享
            Element functiongroupshareEle = iqAccount
                    .addElement("functiongroupshare");
            // Same null-to-false rule as the switches above; nothing here checks that the text is
            // a boolean.
            String functiongroupshare = JiveGlobals
                    .getProperty("function.groupshare") == null ? "false"
                    : JiveGlobals.getProperty("function.groupshare");
            functiongroupshareEle.addAttribute("value", functiongroupshare);

            // 个性化设置：开启"最近联系人"，true-自动弹出最近联系人窗口，
            // false-最近联系人窗口只在有未读消息时才弹出，默认值：false
            Element personalizationresentlyEle = iqAccount
                    .addElement("personalizationresently");
            String personalizationresently = JiveGlobals
                    .getProperty("personalization.resently") == null ? "false"
                    : JiveGlobals.getProperty("personalization.resently");
            personalizationresentlyEle.addAttribute("value",
                    personalizationresently);

            // 个性化设置：延时，默认值：0
            Element personalizationdelayEle = iqAccount
                    .addElement("personalizationdelay");
            // Unlike the switches, the delay defaults to the string 0 when unset, and the value is
            // passed on as text without being parsed as a number.
            String personalizationdelay = JiveGlobals
                    .getProperty("personalization.delay") == null ? "0"
                    : JiveGlobals.getProperty("personalization.delay");
            personalizationdelayEle.addAttribute("value",
                    personalizationdelay);

            //左侧tab页签读取joinroom更新
            // 个性化设置:做好更新左侧添加群组之后，tab页签延迟加载时延
            Element userCachedelayEle = iqAccount.addElement("userCachedelay");
            // Defaults to the string 7 when personalization.userCachedelay is missing; like the
            // other values, it is not range-checked before it is sent.
            String userCachedelayAtt =  JiveGlobals
                    .getProperty("personalization.userCachedelay") == null ? "7"
                    : JiveGlobals.getProperty("personalization.userCachedelay");
            userCachedelayEle.addAttribute("value", userCachedelayAtt);

            // 个性化设置：在线人员的优先级，true-在线人员优先级高于离线人员，
            // false-在线人员的优先级与离线人员的优先级相等，默认值：false
            Element useronlinepriorityEle = iqAccount
                    .addElement("useronlinepriority");
            // Element useronlinepriority is fed by the shorter key personalization.useronline;
            // pinyinpriority and nologinidpriority below follow the same split between element
            // name and key.
            String useronlinepriority = JiveGlobals
                    .getProperty("personalization.useronline") == null ? "false"
                    : JiveGlobals.getProperty("personalization.useronline");
            useronlinepriorityEle.addAttribute("value", useronlinepriority);

            // 个性化设置：拼音的搜索优先级，true-拼音的优先级高于包含查询字符串的优先级，默认值：false
            Element pinyinpriorityEle = iqAccount
                    .addElement("pinyinpriority");
            String pinyinpriority = JiveGlobals
                    .getProperty("personalization.pinyin") == null ? "false"
                    : JiveGlobals.getProperty("personalization.pinyin");
            pinyinpriorityEle.addAttribute("value", pinyinpriority);

            // 个性化设置：当号码作为查询条件时，true-返回登录号完全匹配的记录集，
            // false-返回loginid包含查询条件的记录集，默认值：false
            Element nologinidpriorityEle = iqAccount
                    .addElement("nologinidpriority");
            String nologinidpriority = JiveGlobals
                    .getProperty("personalization.nologinid") == null ? "false"
                    : JiveGlobals.getProperty("personalization.nologinid");
            nologinidpriorityEle.addAttribute("value", nologinidpriority);

            // 显示效果的参数：用户名的显示，true-显示登录号，false-显示名字
            Element userNameDisplayEle = iqAccount.addElement("userNameDisplay");
            // The display parameters use the same absent-means-false rule, but the element name
            // and key differ: userNameDisplay reads displayParameters.userName, and the others
            // below add Display in the same way.
            String userNameDisplay = JiveGlobals
                    .getProperty("displayParameters.userName") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.userName");
            userNameDisplayEle.addAttribute("value", userNameDisplay);

            // 显示效果的参数：分部的显示，true-显示，false-不显示
            Element subCompanyDisplayEle = iqAccount
                    .addElement("subCompanyDisplay");
            String subCompanyDisplay = JiveGlobals
                    .getProperty("displayParameters.subCompany") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.subCompany");
            subCompanyDisplayEle.addAttribute("value", subCompanyDisplay);

            // 显示效果的参数：部门的显示，true-显示登录号，false-不显示
            Element departmentEle = iqAccount.addElement("departmentDisplay");
            String department = JiveGlobals
                    .getProperty("displayParameters.department") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.department");
            departmentEle.addAttribute("value", department);

            // 显示效果的参数：电话号码的显示，true-显示，false-不显示
            Element telephoneEle = iqAccount.addElement("telephoneDisplay");
            String telephone = JiveGlobals
                    .getProperty("displayParameters.telephone") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.telephone");
            telephoneEle.addAttribute("value", telephone);

            // 显示效果的参数：手机号码的显示，true-显示，false-不显示
            Element mobileEle = iqAccount.addElement("mobileDisplay");
            String mobile = JiveGlobals
                    .getProperty("displayParameters.mobile") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.mobile");
            mobileEle.addAttribute("value", mobile);

            // 显示效果的参数：邮箱的显示，true-显示，false-不显示
            Element emailEle = iqAccount.addElement("emailDisplay");
            String email = JiveGlobals.getProperty("displayParameters.email") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.email");
            emailEle.addAttribute("value", email);

            // 显示效果的参数：上级的显示，true-显示，false-不显示
            Element superiorEle = iqAccount.addElement("superiorDisplay");
            String superior = JiveGlobals
                    .getProperty("displayParameters.superior") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.superior");
            superiorEle.addAttribute("value", superior);

            // 显示效果的参数：岗位的显示，true-显示，false-不显示
            Element jobtitleEle = iqAccount.addElement("jobtitleDisplay");
            String jobtitle = JiveGlobals
                    .getProperty("displayParameters.jobtitle") == null ? "false"
                    : JiveGlobals.getProperty("displayParameters.jobtitle");
            jobtitleEle.addAttribute("value", jobtitle);

            // 当前登录人是否有管理权限 true-有，false-没有
            Element adminAuthorizedEle = iqAccount
                    .addElement("adminAuthorized");
            // true when the sender's bare JID is one of the comma-separated admin JIDs.
            String admin = JiveGlobals
                    .getProperty("admin.authorizedJIDs") == null ? "false"
                    : String.valueOf(Arrays.asList(JiveGlobals.getProperty("admin.authorizedJIDs").toLowerCase().split("\\s*,\\s*")).contains(packet.getFrom().toBareJID()));
            // The admin list is lowercased and split on commas together with any whitespace around
            // them, so a property of "A@h , b@h" gives [a@h, b@h]. The sender's bare JID is
            // compared as given, so sender b@h yields true, sender A@h yields false, and a missing
            // property yields false.
            adminAuthorizedEle.addAttribute("value", admin);

            // OA模块,签到图标.true打开,false关闭
            Element checkinEle = iqAccount.addElement("checkin");
            // checkin and the entries after it, up to password, use the same null-to-false rule,
            // but their element names drop the function prefix.
            String checkin = JiveGlobals.getProperty("function.checkin") == null ? "false"
                    : JiveGlobals.getProperty("function.checkin");
            checkinEle.addAttribute("value", checkin);

            // 在线参数设置，true是打开，false是关闭
            Element onlineEnableEle = iqAccount.addElement("onlineEnable");
            String onlineEnable = JiveGlobals
                    .getProperty("function.onlineEnable") == null ? "false"
                    : JiveGlobals.getProperty("function.onlineEnable");
            onlineEnableEle.addAttribute("value", onlineEnable);

            // 单点登录开关
            Element singleloginEle = iqAccount.addElement("singlelogin");
            String singlelogin = JiveGlobals
                    .getProperty("function.singlelogin") == null ? "false"
                    : JiveGlobals.getProperty("function.singlelogin");
            singleloginEle.addAttribute("value", singlelogin);

            // 访问首页开关
            Element mainpageEle = iqAccount.addElement("mainpage");
            String mainpage = JiveGlobals.getProperty("function.mainpage") == null ? "false"
                    : JiveGlobals.getProperty("function.mainpage");
            mainpageEle.addAttribute("value", mainpage);

            // 作息时间开关
            Element assignmentEle = iqAccount.addElement("assignment");
            String assignment = JiveGlobals
                    .getProperty("function.assignment") == null ? "false"
                    : JiveGlobals.getProperty("function.assignment");
            assignmentEle.addAttribute("value", assignment);

            //修改密码
            Element passwordEle = iqAccount.addElement("password");
            String password = JiveGlobals
                    .getProperty("function.password") == null ? "false"
                    : JiveGlobals.getProperty("function.password");
            passwordEle.addAttribute("value", password);

            // 获取自定义的房间人数限制
            Element roommaxpersionsEle = iqAccount.addElement("roommaxpersions");
            // The room size limit defaults to the text 500 when personalization.roommaxpersions is
            // unset; it is sent as text and not parsed.
            String roommaxpersions = JiveGlobals
                    .getProperty("personalization.roommaxpersions") == null ? "500"
                    : JiveGlobals.getProperty("personalization.roommaxpersions");
            roommaxpersionsEle.addAttribute("value", roommaxpersions);

            // 获取传文件proxy服务端口
            Element proxyPortEle = iqAccount.addElement("proxyPort");
            // This entry is added on every get request, unlike the conditional entries further
            // down; the port is read from the server's file transfer proxy and turned into text by
            // appending an empty string.
            proxyPortEle.addAttribute("value", XMPPServer.getInstance()
                    .getFileTransferProxy().getProxyPort()
                    + "");
            // 组织结构
            String organization = JiveGlobals
                    .getProperty("function.organization") == null ? "false"
                    : JiveGlobals.getProperty("function.organization");
            // From here on, entries are added only when switched on or when they differ from a
            // default, so a missing element stands for the default. This one needs the exact
            // lowercase string true; True or yes leave the element out.
            if ("true".equals(organization)) {
                Element organizationEle = iqAccount.addElement("organization");
                organizationEle.addAttribute("value", organization);
            }

            // 文档转换
            String doctran = JiveGlobals.getProperty("function.doctran") == null ? "false"
                    : JiveGlobals.getProperty("function.doctran");
            // Same exact-match rule as organization: doctran appears only when function.doctran
            // equals true.
            if ("true".equals(doctran)) {
                Element doctranEle = iqAccount.addElement("doctran");
                doctranEle.addAttribute("value", doctran);
            }

            // 岗位组织结构
            String organizationjobtitle = JiveGlobals
                    .getProperty("function.organizationjobtitle") == null ? "false"
                    : JiveGlobals
                    .getProperty("function.organizationjobtitle");
            // Again only the exact string true adds the element; an absent property and any other
            // text both omit it.
            if ("true".equals(organizationjobtitle)) {
                Element organizationjobtitleEle = iqAccount
                        .addElement("organizationjobtitle");
                organizationjobtitleEle.addAttribute("value",
                        organizationjobtitle);
            }

            // 获取心跳时间，默认60s
            int clientPingTime = JiveGlobals.getIntProperty("xmpp.client.idle",
                    6 * 60 * 1000) / 6;
            // xmpp.client.idle is read in milliseconds with a default of 360000, and one sixth of
            // it is offered as the ping interval. With the default, the result is 60000 and the
            // element is skipped; with 1800000, the client gets 300000. Integer division drops the
            // remainder, so 100000 gives 16666.
            if (clientPingTime != 60 * 1000) {
                Element clientPingTimeEle = iqAccount
                        .addElement("clientPingTime");
                clientPingTimeEle.addAttribute("value", clientPingTime + "");
            }

            // 获取接收到客户端xml消息包的最大值，默认1m
            int parserBufferSize = JiveGlobals.getIntProperty(
                    "xmpp.parser.buffer.size", 1 * 1024 * 1024);
            // The default 1048576 bytes is not announced; any other configured size, smaller or
            // larger, is sent as a plain integer.
            if (parserBufferSize != 1024 * 1024) {
                Element parserBufferSizeEle = iqAccount
                        .addElement("parserBufferSize");
                parserBufferSizeEle.addAttribute("value", parserBufferSize
                        + "");
            }

            // 获取客户端账户锁定时间，小于5则不配置,最大不超过1440
            int offlinetime = JiveGlobals.getIntProperty("personalization.offlinetime", 0);
			// Only values from 5 to 1440 inclusive are announced; the default 0, values such as 4
			// or 1441, and negative numbers all leave the element out.
			if (offlinetime >= 5 && offlinetime <= 1440) {
				Element offlinetimeEle = iqAccount.addElement("offlinetime");
				offlinetimeEle.addAttribute("value", offlinetime + "");
			}

            // 获取文件上传执行的端口
            int uploadport = JiveGlobals.getIntProperty("xmpp.fileupload.port", 7778);
            // Port 7778 is treated as the default and is not sent; a configured 8080, for example,
            // produces an uploadport element with value 8080.
            if (uploadport != 7778) {
                Element uploadportEle = iqAccount.addElement("uploadport");
                uploadportEle.addAttribute("value", uploadport + "");
            }

            // 获取文件上传执行的包最大值，默认1m
            if (FileUploader.CALLBACK_BUFFER_SIZE != FileUploader.DEFAULT_CALLBACK_BUFFER_SIZE) {
                // Added only when FileUploader's current static callback buffer size differs from
                // its static default; both are read at request time, so a change to the current
                // size shows up on the next request.
                Element uploadbuffersizeEle = iqAccount
                        .addElement("uploadbuffersize");
                uploadbuffersizeEle.addAttribute("value",
                        FileUploader.CALLBACK_BUFFER_SIZE + "");
            }

            //获取该账户是否有rote，如果有，配置rotefunction
            //获取该账户是否有群组签到，如果有，配置groupauthfunction
            //获取该账户是否有公告签到，如果有，配置roomauthfunction
            Map<String, Boolean> noticeRote = getNoticeRote(loginid);

            // getNoticeRote always puts all three keys, so these get calls never return null and
            // unboxing cannot throw; a false flag omits the element rather than sending false.
            if (noticeRote.get("rote")) {
                Element functionnoticeEle = iqAccount.addElement("functionnotice");
                functionnoticeEle.addAttribute("value", "true");
            }
            // The groupauth column drives the element named functiongauth.
            if (noticeRote.get("groupauth")) {
                Element functiongauthEle = iqAccount.addElement("functiongauth");
                functiongauthEle.addAttribute("value", "true");
            }
            // The roomauth column drives the element named functionrauth.
            if (noticeRote.get("roomauth")) {
                Element functionrauthEle = iqAccount.addElement("functionrauth");
                functionrauthEle.addAttribute("value", "true");
            }
        }
        // For a get request the reply now holds every setting; for a set request it is the empty
        // result.
        return reply;

    }

    /**
     * 查询该loginid是否有公告权限
     * @param loginId
     * @return
     */
    private Map<String, Boolean> getNoticeRote(String loginId) {

        // The returned map always holds the keys rote, groupauth and roomauth. All three start
        // false, so a missing row or a database error yields three false flags.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        boolean isRoteChecked = false;
        boolean isGroupChecked = false;
        boolean isRoomChecked = false;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // A SQLException from getting the connection, preparing the statement or running the
            // query lands in the catch below and leaves the flags false.
            con = DbConnectionManager.getConnection();
            // The login id is bound as a parameter, not concatenated into the SQL text, so any
            // characters in it are passed as data.
            pstmt = con.prepareStatement("SELECT rote,groupauth,roomauth FROM OfNoticeRote WHERE loginid=?");
            pstmt.setString(1, loginId);
            rs = pstmt.executeQuery();
            // Only the first matching row is read; if several rows share a loginid, the rest are
            // ignored, and with no row all three flags stay false.
            if (rs.next()) {
                // JDBC getInt returns 0 for a SQL NULL, so a NULL column counts as not granted.
                int roteInt = rs.getInt("rote");
                int groupInt = rs.getInt("groupauth");
                int roomInt = rs.getInt("roomauth");
                // Only the exact value 1 grants a flag; 0, 2 or -1 leave it false.
                if (roteInt == 1) {
                    isRoteChecked = true;
                }
                if (groupInt == 1) {
                    isGroupChecked = true;
                }
                if (roomInt == 1) {
                    isRoomChecked = true;
                }
            }
        } catch (SQLException e) {
            // The error is logged and swallowed, so the settings reply is still sent, just without
            // the three permission entries.
            Log.error("=====Exception in SettingIQHandle", e);
        } finally {
            // Closes the result set, the statement and the connection, in that order. It runs
            // whether or not the query succeeded, so the connection is handed back even after an
            // error.
            DbConnectionManager.closeConnection(rs,pstmt,con);
        }

        // The flags are stored after the finally block, so the map is complete even when the query
        // threw.
        map.put("rote", isRoteChecked);
        map.put("groupauth", isGroupChecked);
        map.put("roomauth", isRoomChecked);
        return map;
    }

}
