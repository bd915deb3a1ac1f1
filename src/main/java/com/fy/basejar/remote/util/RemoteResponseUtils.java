/*
 * Reads an HTTP response body as UTF-8 text or as raw bytes, and pulls a row or the innermost
 * nested result object out of a parsed JSON reply, returning null rather than throwing when a key
 * is absent or the shape differs.
 */
package com.fy.basejar.remote.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Remote返回工具
 */
public final class RemoteResponseUtils {
	private RemoteResponseUtils() {
	}
	
	/**
	 * 格式化内容为字符串
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public static String formatContentAsString(HttpResponse response) throws Exception {
		
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
	
	/**
	 * 格式化内容为字节数组
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public static byte[] formatContentAsBytes(HttpResponse response) throws Exception {
		
		return EntityUtils.toByteArray(response.getEntity());
	}
	
	/**
	 * 安全获取单行数据
	 * @param resultJson
	 * @param index
	 * @return
	 */
	public static JSONObject safeGetRow(JSONObject resultJson, int index) {
		
		final String rowsKey = "rows";
		
		if (resultJson == null || !resultJson.containsKey(rowsKey)) {
			
			return null;
		}
		
		JSONArray rows = resultJson.getJSONArray(rowsKey);
		
		// An index outside 0..size-1 yields null. For example, with 3 rows, index 3 or -1 gives
		// null instead of an exception.
		if (rows == null || rows.isEmpty() || index < 0 || index >= rows.size()) {
			
			return null;
		}
		
		return rows.getJSONObject(index);
	}
	
	/**
	 * 安全获取结果
	 * @param resultJson
	 * @return
	 */
	public static JSONObject safeGetResult(JSONObject resultJson) {
		
		final String resultKey = "result";
		
		if (resultJson == null || !resultJson.containsKey(resultKey)) {
			
			return null;
		}
		
		Object resultObj = resultJson.get(resultKey);
		
		// A non-object value under "result", such as a boolean, yields null here.
		if (!(resultObj instanceof JSONObject)) {
			
			return null;
		}
		
		JSONObject result = (JSONObject) resultObj;
		// Recursion descends while "result" holds another object, so {"result":{"result":{"a":1}}}
		// returns {"a":1}. If the inner value were a boolean, the outer object is returned
		// instead.
		JSONObject cascadeResult = safeGetResult(result);
		
		if (cascadeResult != null) {
			
			return cascadeResult;
		}
		
		return result;
	}
}
