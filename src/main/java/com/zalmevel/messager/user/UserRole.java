/*
 * Records which requesters and which targets a sharing rule covers; isShareid is true only when
 * both sides match.
 */
package com.zalmevel.messager.user;

import java.util.HashMap;

public class UserRole {
    //查询人共享
    public boolean isloginidsAll = false;
    //被查询人共享处理
    public boolean istologinidsAll = false;
	public  HashMap<Integer,Integer> loginids;
	//被查询人
	public  HashMap<Integer,Integer> tologinids;
	/**
	 * A side matches when its all flag is set or its map holds a non-null value for the id; mapped
	 * values are never read and a null map matches nothing. For example, loginids {5:1} with
	 * istologinidsAll gives (5, 9) true and (6, 9) false.
	 */
	public   boolean isShareid(int id,int toid )
	{
		
		boolean loginidscon = false;
		boolean tologinidscon = false;
		if(isloginidsAll)
		{
			loginidscon = true;
		}
		else
		{
		    
	
		  if(loginids!=null && loginids.get(id)!=null)
    	{
		      
    		loginidscon=true;
    	}
		       else
		      {
		    	  loginidscon=false;
		      }
		}

			if(istologinidsAll)
			{
				tologinidscon = true;
			}
			else
			{
				if(tologinids!=null && tologinids.get(toid)!=null)

				{
						
					tologinidscon= true;
				}
				else
				{
					tologinidscon=false;
					
				}
			
			}
	
		  if(loginidscon&&tologinidscon){
				return true;
			}
		  else
			  return false;
	}

}
