/*
 * Splits the query part of a URL into a name-value map.
 */
package com.calvidor.mhub.nethospital2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * URL工具
 */
public class CURL {

	/**
	 * 解析出url中的参数，如 http://a/b?recordID=1&payNo=2 得到 {recordID=1, payNo=2}；参数值不做解码
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		int index = url == null ? -1 : url.indexOf("?");
		if (index < 0) {
			return mapRequest;
		}
		// Everything after the first ? is split on &, and each piece only on its first =, so
		// "a=1&b=x=y&c" gives {a=1, b=x=y, c=""}; a repeated name keeps its last value.
		String[] arrSplit = url.substring(index + 1).split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = strSplit.split("[=]", 2);
			if (arrSplitEqual.length > 1) {
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
			} else if (!arrSplitEqual[0].equals("")) {
				mapRequest.put(arrSplitEqual[0], "");
			}
		}
		return mapRequest;
	}
}
