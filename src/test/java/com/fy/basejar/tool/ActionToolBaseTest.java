/*
 * Exercises ActionToolBase through a sample subclass: init storing the config JSON and platform
 * system properties as globals, act choosing an action method and filling the per-call temporary
 * values, and how act answers a returned value or a thrown exception. Each test gets a fresh tool
 * and fresh mock request and response, while globals are read statically through getGlobal.
 * Actions take the request, the run-tool parameters, both or nothing, and report what act set for
 * them.
 */
package com.fy.basejar.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.exception.ToolException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ActionToolBaseTest {

    public static class SampleTool extends ActionToolBase {
        /**
         * Kept so a test can see whether init reached the config hook and with which JSON.
         */
        private JSONObject loadedConfig;

        @Override
        protected void onLoadJsonConfig(GlobalContext context, JSONObject configJson) {
            loadedConfig = configJson;
        }

        public Map<String, Object> echo(HttpServletRequest request, Map<String, Object> runToolParams) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("params", runToolParams);
            // Reports the temporaries act set for this call, so the test can check the action
            // name, token, user and band.
            answer.put("action", getTempory(TMP_KEY_CURRENT_ACTION));
            answer.put("token", getTempory(TMP_KEY_ACCESS_TOKEN));
            answer.put("userID", getTempory(TMP_KEY_CURRENT_USER_ID));
            answer.put("bandID", getTempory(TMP_KEY_CURRENT_BAND_ID));
            return answer;
        }

        public String other() {
            return "other";
        }

        public Object fail(Map<String, Object> runToolParams) {
            // The identify message comes from the "id" run-tool parameter and is null when that
            // key is missing.
            throw new ToolException("bad", (String) runToolParams.get("id"));
        }

        public Object crash() {
            throw new IllegalStateException("crash");
        }

        /**
         * A byte[] result is written by act as a file download, not returned.
         */
        public byte[] download() {
            return "file bytes".getBytes();
        }
    }

    private final SampleTool tool = new SampleTool();

    private final MockHttpServletRequest request = new MockHttpServletRequest();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    @Test
    void initStoresTheConfigAndPlatformValuesAsGlobals() throws Exception {
        // Core URL, call-tool URL and tool ID come from system properties, cleared in finally once
        // init has read them.
        System.setProperty("openInterfaceUrl", "http://core");
        System.setProperty("runToolUrl", "http://run/runTool");
        System.setProperty("toolID", "42");
        try {
            // Known config keys become globals; "own" is not one and is expected only in the JSON
            // handed to the hook.
            assertTrue(tool.init("{\"aid\":\"a1\",\"treUrl\":\"t\",\"webUrl\":\"w\",\"storeUrl\":\"s\",\"wxUrl\":\"x\",\"own\":1}"));
        } finally {
            System.clearProperty("openInterfaceUrl");
            System.clearProperty("runToolUrl");
            System.clearProperty("toolID");
        }

        assertEquals("a1", SampleTool.getGlobal(ActionToolBase.GLB_KEY_AID));
        assertEquals("t", SampleTool.getGlobal(ActionToolBase.GLB_KEY_TRE_URL));
        assertEquals("w", SampleTool.getGlobal(ActionToolBase.GLB_KEY_WEB_URL));
        assertEquals("s", SampleTool.getGlobal(ActionToolBase.GLB_KEY_STORE_URL));
        assertEquals("x", SampleTool.getGlobal(ActionToolBase.GLB_KEY_WX_URL));
        assertEquals("http://core", SampleTool.getGlobal(ActionToolBase.GLB_KEY_CORE_URL));
        assertEquals("http://run/runTool", SampleTool.getGlobal(ActionToolBase.GLB_KEY_CALL_TOOL_URL));
        // The "42" property is stored as the Long 42.
        assertEquals(42L, SampleTool.getGlobal(ActionToolBase.GLB_KEY_THIS_TOOL_ID));
        assertEquals(1, tool.loadedConfig.getIntValue("own"));

        SampleTool blank = new SampleTool();
        // A blank config still succeeds but never reaches the hook, so loadedConfig stays null.
        assertTrue(blank.init(" "));
        assertNull(blank.loadedConfig);
    }

    @Test
    @SuppressWarnings("unchecked")
    void actChoosesTheActionAndHandsItTheRunToolParameters() throws Exception {
        request.addParameter("access_token", "tok");
        request.addParameter("userID", "7");
        request.addParameter("bandID", "9");

        // The action is taken from the JSON's "action" key, and the other keys arrive as run-tool
        // parameters.
        Map<String, Object> fromJson = (Map<String, Object>) tool.act(request, response, "{\"action\":\"echo\",\"k\":\"v\"}");
        assertEquals("echo", fromJson.get("action"));
        assertEquals("v", ((Map<String, Object>) fromJson.get("params")).get("k"));
        assertEquals("tok", fromJson.get("token"));
        // The userID and bandID request parameters are expected parsed into Longs.
        assertEquals(7L, fromJson.get("userID"));
        assertEquals(9L, fromJson.get("bandID"));

        request.addParameter("action", "echo");
        // A request "action" parameter takes precedence over the JSON one, so echo runs instead of
        // other.
        Map<String, Object> fromRequest = (Map<String, Object>) tool.act(request, response, "{\"action\":\"other\"}");
        assertEquals("echo", fromRequest.get("action"));

        // A parameter that is not JSON is used as the action name itself.
        assertEquals("other", tool.act(new MockHttpServletRequest(), response, "other"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void toolExceptionAnswersFailureAndOtherExceptionsAreRethrown() throws Exception {
        Map<String, Object> identified = (Map<String, Object>) tool.act(request, response, "{\"action\":\"fail\",\"id\":\"BAD\"}");
        assertEquals(Boolean.FALSE, identified.get("result"));
        // exMsg is the exception message behind a fixed prefix, and msg is its identify message.
        assertEquals("工具业务错误: bad", identified.get("exMsg"));
        assertEquals("BAD", identified.get("msg"));

        Map<String, Object> unidentified = (Map<String, Object>) tool.act(request, response, "{\"action\":\"fail\"}");
        // With no identify message the answer carries no "msg" key at all.
        assertFalse(unidentified.containsKey("msg"));

        // Exceptions other than ToolException are rethrown unchanged.
        assertThrows(IllegalStateException.class, () -> tool.act(request, response, "crash"));
    }

    @Test
    void bytesAreWrittenAsAnAttachment() throws Exception {
        tool.init(null);
        // The download's file name is taken from the "fileName" request attribute.
        request.setAttribute("fileName", "a.txt");

        // act returns null because the bytes go straight into the response with attachment
        // headers.
        assertNull(tool.act(request, response, "download"));
        assertArrayEquals("file bytes".getBytes(), response.getContentAsByteArray());
        assertEquals("attachment; filename=a.txt", response.getHeader("Content-Disposition"));
        assertEquals("application/octet-stream;charset=UTF-8", response.getContentType());
    }
}
