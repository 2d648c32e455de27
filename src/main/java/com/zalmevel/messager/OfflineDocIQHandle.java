package com.zalmevel.messager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.IQ;

public class OfflineDocIQHandle extends IQHandler {

	private IQHandlerInfo info;
	
	private String DOC_XMLNS = "http://zalmevel.com.cn/ecology/offdocfile";
	
	public OfflineDocIQHandle() {
		super("OfflineDocIQHandle");
		info = new IQHandlerInfo("query", DOC_XMLNS);
	}
	
	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.get) {
			// 取离线文档的文件夹
			String docUrl = packet.getElement().element("query").elementText("docUrl");
			
			String home = JiveGlobals.getHomeDirectory();
			String serverpath = JiveGlobals.getProperty("server.file.path");
			if (serverpath == null || serverpath.trim().equals("")) {
				serverpath = home + File.separator + "plugins" + File.separator +
				"emessage" + File.separator + "web";
			}
			
			String docPart = "";
			String namePart = "";
			if (docUrl.indexOf("/") > -1) {
				docPart = docUrl.split("/")[0];
				namePart = docUrl.split("/")[1];
			} else if (docUrl.indexOf("\\") > -1) {
				String[] parts = docUrl.split("\\\\");
				docPart = parts[0];
				namePart = parts[1];
			}
			// 不允许跳出离线文件目录
			if (docPart.equals("..") || namePart.equals("..")) {
				return reply;
			}
			String filePath = serverpath + File.separator+"offline"+File.separator+"file"+File.separator+docPart+File.separator + namePart;
			if (!Paths.get(filePath).normalize().startsWith(Paths.get(serverpath, "offline", "file").normalize())) {
				return reply;
			}
			List<File> fileList = new ArrayList<File>();
			getFile(filePath, fileList);
			
			Element fileListEle = reply.getElement().addElement("fileNameList");
			for (File file : fileList) {
				Element fileEle = fileListEle.addElement("fileName");
				fileEle.addAttribute("size", "" + file.length());
				String subPath = file.getAbsolutePath().replace(filePath, "");
				if (File.separator.indexOf("/") > -1) {
					subPath = subPath.replace("\\", "");
				}
				try {
					fileEle.addAttribute("dlPath", subPath);
					fileEle.addAttribute("path", URLEncoder.encode(subPath, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		}
		return reply;
	}

	private void getFile(String url, List<File> fileList) {
		File root = new File(url);
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					getFile(file.getAbsolutePath(), fileList);//目录 向下递归
				} else {
					fileList.add(file);
				}
			}
		}
	}
	
	public static void main(String[] args) {
		String text = "1990\\图标文件备份";
		String[] t = text.split("\\\\");
		System.err.println(t.length);
		
	}
}
