/*
 * Answers IQ get queries in the menu namespace with a "menuitem" element holding a tree of
 * "submenu" elements read from the left-menu tables. handleIQ picks the language and the user's
 * ids, then calls getxml. getxml runs one SQL query and names each row through getMenuText.
 * Top-level rows (parentId "0") go under the root unless elementIntercept rejects them. Rows whose
 * parent is not yet placed wait in a set and are attached in later passes, with isHave skipping
 * duplicates. Finally reMoveBadElement prunes the root's childless entries.
 */
package com.zalmevel.messager.menu;

import com.zalmevel.messager.util.HtmlLabelUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * can[可能]已经弃用
 * */
@Deprecated
public class MenuIQHandle extends IQHandler {
  private IQHandlerInfo info;
  private String MENU_XMLNS = "http://zalmevel.com.cn/ecology/menu";
  public MenuIQHandle() {
   super("MenuIQHandle");
   // Tells the server to route IQs whose "query" child uses MENU_XMLNS to this handler.
   this.info = new IQHandlerInfo("query", MENU_XMLNS);
  }

  public IQHandlerInfo getInfo() { return this.info;}
  public IQ handleIQ(IQ packet) throws UnauthorizedException {
	  Log.error("=====MenuIQHandle is deprecated, please upgrade client["+packet.getFrom().getNode()+"]");
	  IQ reply = IQ.createResultIQ(packet);
      if(packet.getType()==IQ.Type.get){
    	  Element iqAccount = reply.getElement();
          // getxml unboxes the "id" and "subcompanyid" entries outside its try block, so a missing
          // key ends the request with a NullPointerException.
          Map<String, Integer> user = HtmlLabelUtil.getResourceId(packet.getFrom().getNode().toLowerCase());
          // Only the exact query text "8" selects language 8; anything else, including absent
          // text, keeps 7.
          int languageId = 7;
          if("8".equals(packet.getElement().element("query").elementText("language"))){//英文
          	languageId = 8;
          }
          //处理xml
          Element menuitem = iqAccount.addElement("menuitem");
          menuitem.addAttribute("label",  "视图");
          getxml(menuitem,  user, languageId);
      }
      return reply;
  }

  /**
   * Builds the menu tree under iqAccount and returns the same element.
   */
  private Element getxml(Element iqAccount, Map<String, Integer> user, int languageId) {
	  int backlevel=0;
	  String mode="";
	  int resourceType   = 3;
	  String tblInfo = "leftmenuinfo";
	  String tblConfig = "leftmenuconfig";
	  int resourceId = user.get("id");
	  int subcompanyId = user.get("subcompanyid");//部门Id
      boolean isfengquan = false;
      
      String sqlAddition = "";
	  if(backlevel==1)
	    sqlAddition = " and (t1.parentid=0 or  t1.parentid is null or t1.parentid='') ";
      else
    	sqlAddition = " ";  
	  String sql2 = "";
	  // Example: resourceId 1 selects config rows for type 1/id 1 or type 3/id 1; resourceId 42
	  // with subcompany 5 selects type 2/id 5 or type 3/id 42.
	  if(resourceType==3){
	  	if(resourceId==1){
	    	sql2 = " and ((t2.resourcetype=1 and t2.resourceid =1) or (t2.resourcetype=3 and t2.resourceid=1))";
	    }else{
	        if(isfengquan&&subcompanyId==0){
	            sql2 = " and ((t2.resourcetype=1 and t2.resourceid =1) or (t2.resourcetype=3 and t2.resourceid="+resourceId+"))";
	        }else{
	            sql2 = " and ((t2.resourcetype=2 and t2.resourceid="+subcompanyId+") or (t2.resourcetype=3 and t2.resourceid="+resourceId+"))";
	        }
	  	}
	  }else{
	  	sql2 =" and  t2.resourcetype="+resourceType+"  and t2.resourceid ="+resourceId+" ";
	  }
		 
	  String sql3 = " AND t2.visible=1 ";
	  if(mode.equals("visible")){
	      sql3 = " ";
	  }

	  // Ordering by parentId then viewIndex sorts siblings by viewIndex; a child read before its
	  // parent is placed waits in outxml.
	  String sql = "SELECT distinct t1.id as infoId, t1.labelId , t1.isCustom, t1.refersubid,t1.iconUrl ,t1.linkAddress ,t1.baseTarget,t1.parentId,"+
	               "t1.useCustomName as infoUseCustomName,t1.customName as infoCustomName,t1.customName_e as infoCustomName_e,t1.customName_t as infoCustomName_t,t1.module,"+
	               "t2.viewIndex, t2.visible,t2.viewIndex,t2.locked,t2.lockedById,"+
	               "t2.useCustomName as useCustomName,t2.customName as customName,t2.customName_e as customName_e,t2.customName_t as customName_t"+
	               " FROM "+tblInfo+" t1 , "+tblConfig+" t2 , SystemModule t3 "+
	               // 子节点排除树型结构的顶层结点的显示
	               " WHERE t1.parentId is not null and t2.infoId = t1.id "+
	               // 过滤处于未发布状态的功能模块
	               " AND t1.relatedModuleId = t3.id  "+
	               sql2+sql3+
	               " AND t3.moduleReleased = 1 "+sqlAddition+" ORDER BY t1.parentId,t2.viewIndex ";
	  Connection con = null;
	  Statement stmt = null;
	  ResultSet rs = null;
	  try {
		con = DbConnectionManager.getConnection();
		stmt = con.createStatement();
		rs = stmt.executeQuery(sql);
		// inxml lists every placed element that can act as a parent, outxml holds elements still
		// waiting for one, and inmap later maps ids to placed elements.
		List inxml = new ArrayList();
		Set outxml = new HashSet();
		Map inmap = new HashMap();
		while(rs.next()){
			Element ee = DocumentHelper.createElement("submenu");
			String id = rs.getString("infoId");
			String labelid = rs.getString("labelId");
			ee.addAttribute("id",id);
			String labelText = "";
		    boolean useCustomName			= rs.getInt("useCustomName")==1;
		    String customName			= rs.getString("customName");
		    String customName_e			= rs.getString("customName_e");
		    String customName_t			= rs.getString("customName_t");
		    boolean infoUseCustomName			= rs.getInt("infoUseCustomName")==1;
		    String infoCustomName			= rs.getString("infoCustomName");
		    String infoCustomName_e			= rs.getString("infoCustomName_e");
		    String infoCustomName_t			= rs.getString("infoCustomName_t");
		    labelText = getMenuText(labelid,useCustomName,customName,customName_e,customName_t,infoUseCustomName,infoCustomName,infoCustomName_e,infoCustomName_t,languageId);
			ee.addAttribute("label",labelText);
			ee.addAttribute("linkAddress",formatUrl(rs.getString("linkAddress")));
			int isCustom=rs.getInt("isCustom");
			String parentId=rs.getString("parentId");
			ee.addAttribute("parentId",parentId);
			ee.addAttribute("isCustom",""+isCustom);
			if("0".equals(parentId)){
			    if(elementIntercept(ee)){//拦截标签页：系统设置、我的邮件、我的报表、信息中心
			    	continue;
			    }
				iqAccount.add(ee);
				inxml.add(ee);
				inmap.put("id",id);
			}else{
				// Each placed element whose id differs adds ee to outxml, so ee can stay there
				// even after it is placed under a later match; the passes below drop it again
				// because isHave then finds it under its own parent.
				for(int i=0;i<inxml.size();i++){
					Element in = (Element)inxml.get(i);
					if(!in.attribute("id").getValue().equals(parentId)){
						outxml.add(ee);
						continue;
					}
					if(isHave(in, ee)){
						outxml.remove(ee);
						break;
					}
				  in.add(ee);
				  inxml.add(ee);
				  break;
				}
				// Before any top-level row is placed there is nothing to attach to, so the row
				// waits.
				if(inxml.size()==0){
					//out
				   outxml.add(ee);
				}
			}
		}
		int outxmlSize = 0;
		// Repeats passes until outxml is empty or its size stays the same over a pass; in that
		// case inmap is filled with id to element for every placed element before leaving.
		while(true){
			//处理outxml<set>是true
			if(outxml.isEmpty())
				break;
			if(outxml.size()==outxmlSize){
			    //处理outxml不变两次,无outparent或removeparent情况
			    for(int i=0;i<inxml.size();i++){
			        Element in = (Element)inxml.get(i);
			        inmap.put(in.attribute("id").getValue(), in);
			    }
			   break;
			}
			//处理outxml<set>！=0
			Iterator it = outxml.iterator();
	    	  while(it.hasNext()){
	    		  Element out = (Element)it.next();
	    		  String outParentId = out.attributeValue("parentId");
	    		  for(int i=0;i<inxml.size();i++){
	    			  Element in = (Element)inxml.get(i);
	    			  if(in.attribute("id").getValue().equals(outParentId)){
	    				  if(!isHave(in,out)){
	    					try{//处理因为outparent没加载进去情况removeparent
	      			    	  // dom4j throws when an element that already has a parent is added
	      			    	  // again; the exception is ignored, but out is still recorded in
	      			    	  // inxml.
	      			    	  in.add(out);
	    					}catch(Exception e){
	    					}
	      			      inxml.add(out);
	      			      break;
	    				  }else{
	    					  it.remove();
	    					  break;
	    				  }
	    			  }
	    		  }
	    	  }
	            //退化outxml
	    	  outxml.removeAll(inxml);
	    	  outxmlSize = outxml.size();//outxml最后存在的元素
		}
		boolean conn = false;
		// Attaches each waiting element whose parentId is in inmap and repeats while any attach
		// happened; inmap is not extended here, so only parents placed before the stall are found.
		do{
			//存在元素
			conn = false;
			//处理inmap(只有经过上次处理，次次处理才能见效，但不能调用递归或循环，因为，inmap只取某属性，某属性不同，内容不一样，所以只能在模数内引用)
			Iterator it1 = outxml.iterator();
			while(it1.hasNext()){
				Element out = (Element)it1.next();
				String outParentId1 = out.attributeValue("parentId");
				Element in = ((Element)inmap.get(outParentId1));
				if(in!=null){
					try{
						inxml.add(out);
						in.add(out);
					}catch(Exception e){e.printStackTrace();}
					conn=true;
				}
			}
		//退化outxml<set>
		outxml.removeAll(inxml);
		}while(conn);
		} catch (Exception e) {
		// A query or processing failure is only printed, and whatever was already attached stays
		// in the reply.
		e.printStackTrace();
		}finally {
			DbConnectionManager.closeConnection(rs, stmt, con);
		}
		//清除无name对应的url存在的标签
		reMoveBadElement(iqAccount);
	  return iqAccount;
   }
	  /**
	   * 判断辈位置in.in中是否有out.out元素
	   * @return [boolean]
	   */
	  public boolean isHave(Element in,Element out){
		  // Compares only the direct children of in; a child lacking label or linkAddress never
		  // matches, since a null is never equal to a non-null string.
		  boolean ishave = false;
		  Iterator it = in.elementIterator();
		  String outLabel = out.attributeValue("label");
		  String outAddress = out.attributeValue("linkAddress");
		  //无label和address置为""
		  if(outLabel==null){outLabel="";}
		  if(outAddress==null){outAddress="";}
		  while(it.hasNext()){
			  Element inBase = (Element)it.next();
			  String inbaseLabel = inBase.attributeValue("label");
			  String inbaseAddress = inBase.attributeValue("linkAddress");
			  if(outLabel.equals(inbaseLabel)&&
				 outAddress.equals(inbaseAddress)){
				  ishave = true;
				  break;
			  }
		  }
		  return ishave;
	  }
	  /**
	   * 拦截标签页：系统设置、我的邮件、我的报表、信息中心
	   * @return [boolean]
	   */
	  public boolean elementIntercept(Element el){
		  boolean intercept = false;
		  // Matches exact label text only, so a label produced in another language is not
		  // intercepted.
		  String []lable={"系统设置", "我的邮件", "信息中心","我的报表"};
		  for(int i=0;i<lable.length;i++){
			  if(lable[i].equals(el.attributeValue("label"))){intercept=true;break;}
		  }
		  return intercept;
	  }
	  /**
	   * 清除无name对应的url存在的标签
	   * @return [Element]
	   */
	  public Element reMoveBadElement(Element root){
		  Iterator it = root.elementIterator();
		  while(it.hasNext()){
		      Element sub = (Element)it.next();
		      // Removes a child only when it has no child elements and no linkAddress attribute at
		      // all; an empty string counts as present.
		      if(sub.elements().isEmpty()){
		          String linkAddress = sub.attributeValue("linkAddress");
		        if(linkAddress==null)
		          it.remove();
		      }
		    
		  }
		  return root;
	  }
	  /**
	   * 补齐url的/前缀
	   * @return [String]
	   */
	  public String formatUrl(String url){
		  if(url==null||"".equals(url)){return "";}
		  if(url.toLowerCase().indexOf("http:")>=0||url.toLowerCase().indexOf("https:")>=0)
			  return url;
		  if(url.charAt(0)!='\\'&&url.charAt(0)!='/')
			  url="/"+url;
		  return url;
	  }
	  /**
	   * 重置菜单名
	   * @return [String]
	   */
	  public String getMenuText(String labelId, boolean useCustomName,String customName,String customName_e,String customName_t,
			  boolean infoUseCustomName,String infoCustomName,String infoCustomName_e,String infoCustomName_t,int languageId){
		  // 文本的初始值为空串
		  String  text = "";
		   // 编排处理规则：由于自定义设置的优先级更高，所以，先处理自定义设置。
		  if(useCustomName){// 如果是自定义设置就使用自定义设置的文本
			  // The config row's custom name wins over the info row's; for languages 8 and 9 an
			  // empty translation falls back to the Chinese name, and any other languageId leaves
			  // "".
			  if(languageId==7){
	  		 		text = customName;//如果是中文,注意数据库中为空值的情况
	  	  	 }else if(languageId==8){
	  			 	text = customName_e;//如果是英文
	  			 	if(text==null||"".equals(text)) text=customName;
	  				}else if(languageId==9){  
	  			 		text = customName_t;//如果是繁体
	  			 		if(text==null||"".equals(text)) text=customName;
	  			  	}
		  }else{// 如果不是自定义设置，就使用标签文本 
			  if(infoUseCustomName){
				  if(languageId==7){
					  text = infoCustomName;//如果是中文,注意数据库中为空值的情况
				  }else if(languageId==8){
					  text = infoCustomName_e;//如果是英文
					  if(text==null||"".equals(text)) text=infoCustomName;
				  }else if(languageId==9){
					  text = infoCustomName_t;//如果是繁体
					  if(text==null||"".equals(text)) text=infoCustomName;
				  }
			  }else{//不用其他方式:标签表的值
				  text=HtmlLabelUtil.getLabel(labelId,languageId);
			  }
		  }
		  // Language 7 can yield a database null, and the label lookup may too; both become "".
		  if(text==null)
			  text = "";
		  return text;
	  }
	   public static void main(String []args){
	       // Prints the two sample results of formatUrl.
	       System.out.println(new MenuIQHandle().formatUrl("http://www.baidu.com"));
           System.out.println(new MenuIQHandle().formatUrl("aaa.jsp"));
       }
}
