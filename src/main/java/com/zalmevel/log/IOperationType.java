/*
 * Supplies the integer code that MessageLog.saveToDB writes into operation_type.
 */
package com.zalmevel.log;

public interface IOperationType {

	public int getType();
}
