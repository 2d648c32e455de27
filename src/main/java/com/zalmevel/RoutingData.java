/*
 * A serializable wrapper around one public, mutable string field.
 */
package com.zalmevel;

import java.io.Serializable;

/**
 * 保存在缓存中的一个状态值
 */
public class RoutingData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String value;
}
