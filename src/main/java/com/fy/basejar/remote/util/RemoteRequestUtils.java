package com.fy.basejar.remote.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote请求工具
 */
public class RemoteRequestUtils {

	/**
	 * 查询参数
	 */
	public static interface IRemoteQueryParameter {
		
		/**
		 * 获取参数
		 * @return
		 * @throws Exception
		 */
		public Map<String, Object> getParams() throws Exception;
	}
	
	/**
	 * 断言参数集合不为空
	 * @param params
	 * @param exceptionMsg
	 */
	public static void assertParamNotEmpty(Map<String, Object> params, String exceptionMsg) {
		
		// Null and empty maps are both rejected, and exceptionMsg becomes the exception message as
		// given.
		if (params == null || params.isEmpty()) {
			
			throw new IllegalArgumentException(exceptionMsg);
		}
	}
	
	/**
	 * 添加可空参数
	 * @param params
	 * @param key
	 * @param value
	 */
	public static void addNullableParam(Map<String, Object> params, String key, Object value) {
		
		// A null value leaves the key untouched, so any earlier value under the same key is kept.
		if (value != null) {
			
			params.put(key, value);
		}
	}
	
	/**
	 * 添加可空参数
	 * @param params
	 * @param key
	 * @param values
	 */
	public static void addNullableParam(Map<String, Object> params, String key, Collection<?> values) {
		
		// Collections are stored as a JSON array string, e.g. a list of 1 and 2 becomes "[1,2]".
		// Null or empty adds nothing.
		if (values != null && !values.isEmpty()) {
			
			params.put(key, JSONArray.toJSONString(values));
		}
	}
	
	/**
	 * 添加可空参数
	 * @param params
	 * @param key
	 * @param values
	 */
	public static void addNullableParamOriginal(Map<String, Object> params, String key, Collection<?> values) {
		
		// Unlike the overload above, the collection object itself is stored, not its JSON string.
		if (values != null && !values.isEmpty()) {
			
			params.put(key, values);
		}
	}
	
	/**
	 * 添加可空参数
	 * @param params
	 * @param key
	 * @param map
	 */
	public static void addNullableParam(Map<String, Object> params, String key, Map<?, ?> map) {
		
		// Maps are stored as a JSON object string. Null or empty adds nothing.
		if (map != null && !map.isEmpty()) {
			
			params.put(key, JSONObject.toJSONString(map));
		}
	}
	
	/**
	 * 添加可空参数
	 * @param params
	 * @param key
	 * @param map
	 */
	public static void addNullableParamOriginal(Map<String, Object> params, String key, Map<?, ?> map) {
		
		if (map != null && !map.isEmpty()) {
			
			params.put(key, map);
		}
	}
	
	/**
	 * 添加非空参数
	 * @param params
	 * @param key
	 * @param value
	 */
	public static void addNotNullableParam(Map<String, Object> params, String key, Object value) {
		
		// The check runs before params is touched, so a rejected call leaves the map unchanged. An
		// accepted value replaces any existing entry under key.
		if (value == null) {
			
            throw new IllegalArgumentException(String.format("参数%s不能为null", key));
		}
		
		params.put(key, value);
	}
	
	/**
	 * 添加非空参数
	 * @param params
	 * @param key
	 * @param values
	 */
	public static void addNotNullableParam(Map<String, Object> params, String key, Collection<?> values) {
		
		// Empty collections are rejected here too, not only null.
		if (values == null || values.isEmpty()) {
			
            throw new IllegalArgumentException(String.format("集合参数%s不能为null或空", key));
		}
		
		params.put(key, JSONArray.toJSONString(values));
	}
	
	/**
	 * 添加非空参数
	 * @param params
	 * @param key
	 * @param values
	 */
	public static void addNotNullableParamOriginal(Map<String, Object> params, String key, Collection<?> values) {
		
		if (values == null || values.isEmpty()) {
			
            throw new IllegalArgumentException(String.format("集合参数%s不能为null或空", key));
		}
		
		params.put(key, values);
	}
	
	/**
	 * 添加非空参数
	 * @param params
	 * @param key
	 * @param map
	 */
	public static void addNotNullableParam(Map<String, Object> params, String key, Map<?, ?> map) {
		
		// Empty maps are rejected as well, although the message mentions only null.
		if (map == null || map.isEmpty()) {
			
            throw new IllegalArgumentException(String.format("JSON对象参数%s不能为null", key));
		}
		
		params.put(key, JSONObject.toJSONString(map));
	}
	
	/**
	 * 添加非空参数
	 * @param params
	 * @param key
	 * @param map
	 */
	public static void addNotNullableParamOriginal(Map<String, Object> params, String key, Map<?, ?> map) {
		
		if (map == null || map.isEmpty()) {
			
            throw new IllegalArgumentException(String.format("JSON对象参数%s不能为null", key));
		}
		
		params.put(key, map);
	}
	
	/**
	 * 获取可空查询参数
	 * @param param
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, Object> getNullableQueryParams(IRemoteQueryParameter param) throws Exception {
		
		// The two getters differ only on a null param: this one returns null, and the one below
		// returns a new empty HashMap.
		if (param == null) {
			
			return null;
		}
		
		return param.getParams();
	}
	
	/**
	 * 获取非空可空查询参数
	 * @param param
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, Object> getNotNullableQueryParams(IRemoteQueryParameter param) throws Exception {
		
		if (param == null) {
			
			return new HashMap<String, Object>();
		}
		
		return param.getParams();
	}
}
