package com.fy.basejar.example;

import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.remote.service.BaseRemoteService.ToolRemoteServiceBase;
import com.fy.basejar.tool.ActionToolBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Example tool: "hello" answers from its run-tool parameters and the current user, and
 * "helloAgain" runs "hello" of this same tool again through the platform.
 */
public class HelloTool extends ActionToolBase {

    /**
     * Runs this tool, the one whose ID the platform handed in.
     */
    private static class ThisToolRemoteService extends ToolRemoteServiceBase {

        @Override
        protected Long getToolID() {
            return (Long) getGlobal(GLB_KEY_THIS_TOOL_ID);
        }

        private JSONObject run(String runToolParams) throws Exception {
            return CONNECTOR.get(runToolParams, null, PROCESS, JSON_RESULT);
        }
    }

    public Map<String, Object> hello(Map<String, Object> runToolParams) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("hello", runToolParams.get("name"));
        answer.put("user", getTempory(TMP_KEY_CURRENT_USER_NAME));
        return answer;
    }

    public JSONObject helloAgain(Map<String, Object> runToolParams) throws Exception {
        JSONObject helloParams = new JSONObject(runToolParams);
        helloParams.put("action", "hello");
        return new ThisToolRemoteService().run(helloParams.toJSONString());
    }
}
