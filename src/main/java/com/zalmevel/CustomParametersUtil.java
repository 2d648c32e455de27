/*
 * Splits the customParameters property on commas and keeps each trimmed, non-empty piece in its
 * original order. An unset property gives an empty list.
 */
package com.zalmevel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.util.JiveGlobals;

/**
 * 自定义人员字段：名称取自属性 customParameters（以英文逗号分隔），第n个名称对应 HrmResource.textfieldn
 */
public class CustomParametersUtil {

	private CustomParametersUtil() {
	}

	public static List<String> getParameterNameList() {
		List<String> names = new ArrayList<String>();
		String value = JiveGlobals.getProperty("customParameters");
		if (value != null) {
			for (String name : value.split(",")) {
				// Blank pieces are dropped, so "a,,b" yields [a, b] and every later name moves
				// down one position.
				if (!name.trim().isEmpty()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}
}
