/*
 * Base class for action tools that copies environment values into shared contexts and turns run
 * parameters into an action name. On init it stores platform URLs and chosen keys of a JSON config
 * as globals, then passes the parsed config to a subclass hook. Before each act it stores the
 * caller's identity as temporaries, resolves the action from the request or from the run parameter
 * JSON, and keeps that JSON for onProvideRunToolParamMap. A ToolException becomes a result map,
 * and a handler streams byte array output as a file download.
 */
package com.fy.basejar.tool;

import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.exception.ToolException;
import com.fy.toolhelper.tool.ActionTool;
import com.fy.toolhelper.util.RequestUtils;
import com.fy.toolhelper.util.ValidateUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action工具基类
 */
public abstract class ActionToolBase extends ActionTool {
	
	/**
	 * Keys starting with GLB_ are filled once in onInit into the global context. Keys starting
	 * with TMP_ are written on each call in onBeforeAct into the temporary context.
	 */
	public static final String GLB_KEY_AID = "GLB_KEY_AID";
	
	public static final String GLB_KEY_RESOURCE_PATH = "GLB_KEY_RESOURCE_PATH";
	
	public static final String GLB_KEY_THIS_TOOL_ID = "GLB_KEY_THIS_TOOL_ID";
	
	public static final String GLB_KEY_CALL_TOOL_URL = "GLB_KEY_CALL_TOOL_URL";
	
	public static final String GLB_KEY_TRE_URL = "GLB_KEY_TRE_URL";
	
	public static final String GLB_KEY_CORE_URL = "GLB_KEY_CORE_URL";
	
	public static final String GLB_KEY_WEB_URL = "GLB_KEY_WEB_URL";
	
	public static final String GLB_KEY_STORE_URL = "GLB_KEY_STORE_URL";
	
	public static final String GLB_KEY_WX_URL = "GLB_KEY_WX_URL";
	
	public static final String TMP_KEY_ACCESS_TOKEN = "TMP_KEY_ACCESS_TOKEN";
	
	public static final String TMP_KEY_CURRENT_ACTION = "TMP_KEY_CURRENT_ACTION";
	
	public static final String TMP_KEY_CURRENT_USER_ID = "TMP_KEY_CURRENT_USER_ID";
	
	public static final String TMP_KEY_CURRENT_USER_ACCOUNT = "TMP_KEY_CURRENT_USER_ACCOUNT";
	
	public static final String TMP_KEY_CURRENT_USER_NAME = "TMP_KEY_CURRENT_USER_NAME";
	
	public static final String TMP_KEY_CURRENT_BAND_ID = "TMP_KEY_CURRENT_BAND_ID";
	
	public static final String TMP_KEY_RUN_TOOL_PARAM_JSON = "TMP_KEY_RUN_TOOL_PARAM_JSON";
	
	/**
	 * 字节数组结果处理器
	 */
	protected static final class BytesResultHandler implements ResultHandler<byte[]> {

		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, byte[] output) throws Exception {
			
			// Null output returns at once and writes nothing to the response.
			if (output == null) {
				
				return null;
			}
			
	        response.setCharacterEncoding("UTF-8");
	        response.setContentType("application/octet-stream");
	        // 以流的形式下载文件
	        response.addHeader("Content-Disposition", "attachment; filename=" + request.getAttribute("fileName"));
	        // ETag and Last-Modified come from the current time, so they differ on every call.
	        response.setHeader("ETag", String.valueOf(System.currentTimeMillis()));
	        response.setHeader("Last-Modified", new Date().toString());
	        
	        // Write the output to the servlet output stream
	        try (ServletOutputStream servletOut = response.getOutputStream()) {
	            
	        	try (InputStream bytesIn = new ByteArrayInputStream(output);
	    				BufferedInputStream bufferedIn = new BufferedInputStream(bytesIn)) {
	    			
	        		byte[] buff = new byte[1024];
	        		int size = 0;

	    			// read returns -1 at the end, and the last chunk may be short. For example,
	    			// 2500 bytes are written as 1024, 1024 and 452, which is why only size bytes
	    			// are written.
	    			while ((size = bufferedIn.read(buff)) != -1) {
	    				
	    				servletOut.write(buff, 0, size);
	    			}
	    			
	        		servletOut.flush();
	        	}
	        }
			
			// The body has already been written and the servlet stream closed by the try block, so
			// null is returned.
			return null;
		}
		
	}
	
	/**
	 * 提供字节数组结果处理器
	 * @return
	 */
	@BeanDeclare(forClass = BytesResultHandler.class, scope = BeanScope.GLOBAL)
	protected BytesResultHandler onProvideBytesResultHandler() {
		
		return new BytesResultHandler();
	}

	
	@Override
	protected boolean onInit(GlobalContext context, String config) throws Exception {
		
		// Each platform value is stored only when non-null, so an absent value leaves the key
		// unset instead of holding null.
		if (getOpenInterfaceUrl() != null) {

			context.putGlobal(GLB_KEY_CORE_URL, getOpenInterfaceUrl());
		}
		
		if (getRunToolUrl() != null) {

			context.putGlobal(GLB_KEY_CALL_TOOL_URL, getRunToolUrl());
		}

		if (getResourcePath() != null) {

			context.putGlobal(GLB_KEY_RESOURCE_PATH, getResourcePath());
		}

		if (getToolID() != null) {

			context.putGlobal(GLB_KEY_THIS_TOOL_ID, getToolID());
		}
		
		// When config fails ValidateUtils.validateString, init returns true early, skipping the
		// JSON keys and onLoadJsonConfig.
		if (!ValidateUtils.validateString(config)) {
			
			return true;
		}
		
		JSONObject configJson = JSONObject.parseObject(config);

		if (configJson.containsKey("aid")) {

			context.putGlobal(GLB_KEY_AID, configJson.getString("aid"));
		}

		if (configJson.containsKey("treUrl")) {

			context.putGlobal(GLB_KEY_TRE_URL, configJson.getString("treUrl"));
		}

		if (configJson.containsKey("webUrl")) {

			context.putGlobal(GLB_KEY_WEB_URL, configJson.getString("webUrl"));
		}

		if (configJson.containsKey("storeUrl")) {

			context.putGlobal(GLB_KEY_STORE_URL, configJson.getString("storeUrl"));
		}

		if (configJson.containsKey("wxUrl")) {

			context.putGlobal(GLB_KEY_WX_URL, configJson.getString("wxUrl"));
		}
		
		// This runs after the standard keys are stored, so subclasses can read those globals while
		// handling their own keys.
		onLoadJsonConfig(context, configJson);

		return true;
	}
	
	/**
	 * 加载json格式的配置
	 * @param configJson
	 * @throws Exception 
	 */
	protected void onLoadJsonConfig(GlobalContext context, JSONObject configJson) throws Exception {
	}
	
	@Override
	protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context,
			String runToolParamStr) throws Exception {

		if (getAccessToken() != null) {

			context.putTempory(TMP_KEY_ACCESS_TOKEN, getAccessToken());
		}

		if (getBandID() != null) {

			context.putTempory(TMP_KEY_CURRENT_BAND_ID, getBandID());
		}

		if (getUserID() != null) {

			context.putTempory(TMP_KEY_CURRENT_USER_ID, getUserID());
		}

		if (getUserAccount() != null) {

			context.putTempory(TMP_KEY_CURRENT_USER_ACCOUNT, getUserAccount());
		}

		if (getUserName() != null) {

			context.putTempory(TMP_KEY_CURRENT_USER_NAME, getUserName());
		}

		// An action given as a request parameter takes priority over one found in the run
		// parameter JSON.
		String action = RequestUtils.getStringParameter(request, onProviderActionParamKey());
		
		if (ValidateUtils.validateString(runToolParamStr)) {
			
			// A run parameter that does not start with "{" is not parsed. With no request action,
			// the raw string itself becomes the action, so "export" yields "export". Otherwise the
			// subclass hook sees the string and the request action is returned. Both returns skip
			// storing TMP_KEY_CURRENT_ACTION.
			if (!runToolParamStr.startsWith("{")) {
				
				if (!ValidateUtils.validateString(action)) {
					
					return runToolParamStr;
				}
				
				onLoadNotJsonRunToolParam(request, response, context, action, runToolParamStr);
				
				return action;
			}
			
			JSONObject runToolParamJson = JSONObject.parseObject(runToolParamStr);
			
			// The JSON's action is used only when the request gave none. For example,
			// {"action":"list"} with no request parameter yields "list".
			if(runToolParamJson.containsKey(onProviderActionParamKey()) && !ValidateUtils.validateString(action)) {
				
				action = RequestUtils.getStringParameter(runToolParamJson, onProviderActionParamKey());
			}
			
			onLoadJsonRunToolParam(request, response, context, action, runToolParamJson);

			// Stored so onProvideRunToolParamMap can return it. A fastjson JSONObject implements
			// Map<String, Object>, which makes the unchecked cast there hold.
			context.putTempory(TMP_KEY_RUN_TOOL_PARAM_JSON, runToolParamJson);
		}
		
		// With no run parameter, the request action is stored and returned as is when present, and
		// null is returned when absent.
		if (action != null) {

			context.putTempory(TMP_KEY_CURRENT_ACTION, action);
		}
		
		return action;
	}
	
	/**
	 * 加载前要运行工具的参数
	 * @param request
	 * @param response
	 * @param context
	 * @param action
	 * @param runToolParamStr
	 * @throws Exception
	 */
	protected void onLoadNotJsonRunToolParam(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String action,
			String runToolParamStr) throws Exception {

	}
	
	/**
	 * 加载前要运行工具的参数
	 * @param request
	 * @param response
	 * @param context
	 * @param action
	 * @param runToolParamJson
	 * @throws Exception
	 */
	protected void onLoadJsonRunToolParam(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String action, JSONObject runToolParamJson) throws Exception {
		
	}

	@Override
	protected Object onCatchException(Throwable ex) throws Exception {
		
		// Only ToolException is turned into a result map. Any other throwable gets null from this
		// method.
		if (!(ex instanceof ToolException)) {

			return null;
		}
		
		ToolException toolErrorException = (ToolException) ex;
		
		logError("工具业务错误: ", toolErrorException);
		
		Map<String, Object> resultMap = new HashMap<>();
		
		resultMap.put("result", Boolean.FALSE);
		resultMap.put("exMsg", "工具业务错误: " + toolErrorException.getMessage());

		// "msg" is added only when an identifying message exists, so a result may carry just
		// "result" and "exMsg".
		if (toolErrorException.getIdentifyMsg() != null) {

			resultMap.put("msg", toolErrorException.getIdentifyMsg());
		}

		return resultMap;
	}

	@Override
	protected void onAfterAct(String action, Object result) throws Exception {
		

	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> onProvideRunToolParamMap() {
		
		// This holds a value only after onBeforeAct has parsed a JSON run parameter in the current
		// call.
		return (Map<String, Object>) getTempory(TMP_KEY_RUN_TOOL_PARAM_JSON);
	}

	@Override
	protected String onProviderActionParamKey() {
		
		// This is the name of both the request parameter and the JSON key that onBeforeAct reads,
		// so overriding it changes both lookups.
		return "action";
	}

}
