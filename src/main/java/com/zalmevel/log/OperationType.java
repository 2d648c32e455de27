/*
 * Maps each logged operation to the integer stored for it, and maps the integer back through
 * getInstance.
 */
package com.zalmevel.log;

import java.util.EnumSet;
import java.util.Set;

public enum OperationType implements IOperationType {

	LOGIN(1);//登陆
	
	private static Set<OperationType> allValues = EnumSet.allOf(OperationType.class);
	
	private int type;
	
	OperationType(int type){
		this.type = type;
	}
	
	/**
	 * Scans every constant linearly: getInstance(1) returns LOGIN, and an unknown code throws a
	 * RuntimeException instead of returning null.
	 */
	public static OperationType getInstance(int type){
		for (OperationType value : allValues) {
			if (value.type == type) {
				return value;
			}
		}
		throw new RuntimeException("[" + type + "] is a invalid LogType");
	}
	
	@Override
	public int getType(){
		return type;
	}
}
