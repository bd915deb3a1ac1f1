/*
 * Drives the core, store and tool remote service bases against a local HttpServer and checks what
 * each sends and how each turns the reply into a result or a ToolException. The server handler
 * records the path, raw query, Cookie header and body of the latest request in static fields and
 * answers with the status, body and Set-Cookie the test last set, so each assertion reads the
 * state left by the call just before it. start() initialises one CallingTool whose config sets the
 * aid, the store URL and, through a system property, the core URL. callAs then runs a job inside
 * that tool's act, so the services can read the caller's token, user and band.
 */
package com.fy.basejar.remote.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.exception.ToolException;
import com.fy.basejar.remote.parameter.WtbCoreParameter;
import com.fy.basejar.remote.service.BaseRemoteService.ToolRemoteServiceBase;
import com.fy.basejar.remote.service.BaseRemoteService.WtbCoreRemoteServiceBase;
import com.fy.basejar.remote.service.BaseRemoteService.WtbStoreRemoteServiceBase;
import com.fy.basejar.tool.ActionToolBase;
import com.fy.toolhelper.tool.ActionTool;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A local HttpServer plays the remote; the caller's values come from a tool's contexts.
 */
class RemoteServiceTest {

    /**
     * The only action, "call", runs the static job, letting a test execute code inside act where
     * the per-call values are filled.
     */
    public static class CallingTool extends ActionToolBase {
        /**
         * Static because the action gets no argument for it; callAs sets it before each act.
         */
        private static Callable<Object> job;

        public Object call() throws Exception {
            return job.call();
        }
    }

    /**
     * These subclasses only expose CONNECTOR calls with the inherited PROCESS and result-type
     * constants so the tests can invoke them.
     */
    static class CoreService extends WtbCoreRemoteServiceBase {
        JSONObject get(String target, Map<String, Object> params) throws Exception {
            return CONNECTOR.get(target, params, PROCESS, JSON_RESULT);
        }

        /**
         * The rests fill the "{?}" placeholders of the target, as the byte-result test shows.
         */
        byte[] bytes(String target, Map<String, Object> params, String... rests) throws Exception {
            return CONNECTOR.get(target, params, PROCESS, BYTE_RESULT, rests);
        }
    }

    static class StoreService extends WtbStoreRemoteServiceBase {
        JSONObject post(String target, Map<String, Object> params) throws Exception {
            return CONNECTOR.post(target, params, PROCESS, JSON_RESULT);
        }
    }

    static class ToolService extends ToolRemoteServiceBase {
        private final Long toolID;
        private final String alias;

        ToolService(Long toolID, String alias) {
            this.toolID = toolID;
            this.alias = alias;
        }

        @Override
        protected Long getToolID() {
            return toolID;
        }

        @Override
        protected String getToolAlias() {
            return alias;
        }

        /**
         * The band ID comes from the current action's temporary values, which callAs fills with 9.
         */
        @Override
        protected Long getBandID(String runToolParams, Map<String, Object> params, String... rests) {
            return (Long) ActionTool.getTempory(ActionToolBase.TMP_KEY_CURRENT_BAND_ID);
        }

        JSONObject run(String runToolParams) throws Exception {
            return CONNECTOR.get(runToolParams, null, PROCESS, JSON_RESULT);
        }
    }

    /**
     * One instance is shared by all tests; its init in start() stores the globals that every
     * service reads.
     */
    private static final CallingTool TOOL = new CallingTool();

    private static HttpServer server;

    private static String base;

    /**
     * Status and reply are what the handler answers with; answer() sets both together.
     */
    private static int status = 200;

    private static String reply = "{}";

    /**
     * Sent as a Set-Cookie header only while not null.
     */
    private static String setCookie;

    /**
     * Counted so a test can prove that a call was refused before anything reached the server.
     */
    private static int requests;

    private static String path;

    private static String query;

    private static String cookie;

    private static String form;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            path = exchange.getRequestURI().getRawPath();
            query = exchange.getRequestURI().getRawQuery();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // The body is read in full before answering, so form holds the whole posted text.
            form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact byte count of the UTF-8 reply, not its character
            // count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The core URL is handed in as a system property while the store URL comes from the config
        // JSON; the property is cleared in finally so it does not outlast init.
        System.setProperty("openInterfaceUrl", base + "/core");
        try {
            TOOL.init("{\"aid\":\"a1\",\"storeUrl\":\"" + base + "/store\"}");
        } finally {
            System.clearProperty("openInterfaceUrl");
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        for (int size; (size = in.read(buff)) != -1;) {
            out.write(buff, 0, size);
        }
        return out.toByteArray();
    }

    private static void answer(int answerStatus, String answerBody) {
        status = answerStatus;
        reply = answerBody;
    }

    private static Map<String, String> queryParams() {
        Map<String, String> params = new HashMap<>();
        // Decodes the raw query as UTF-8; if a name repeats, the later value overwrites the
        // earlier.
        for (NameValuePair pair : URLEncodedUtils.parse(query, StandardCharsets.UTF_8)) {
            params.put(pair.getName(), pair.getValue());
        }
        return params;
    }

    /**
     * Runs the job as an action of a tool, for a user with token "tok", ID 7 and band 9.
     */
    private static Object callAs(Callable<Object> job) throws Exception {
        // Must be set before act, since the action reads it only when called.
        CallingTool.job = job;
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("access_token", "tok");
        request.addParameter("userID", "7");
        request.addParameter("bandID", "9");
        // "call" is passed as a plain action name, not as JSON.
        return TOOL.act(request, new MockHttpServletResponse(), "call");
    }

    @Test
    void coreCallSendsTheCallersDefaultsCookiesAndParameters() throws Exception {
        answer(200, "{\"result\":true,\"rows\":[{\"id\":1}]}");
        // The reply sets a new token, which the result is expected to carry as "@accessToken".
        setCookie = "access_token=newtok; Path=/";
        WtbCoreParameter parameter = new WtbCoreParameter();
        parameter.addQuery("name", "Ann");
        parameter.setPage(1);
        try {
            JSONObject result = (JSONObject) callAs(() -> new CoreService().get("user/get", parameter.getParams()));

            assertEquals("newtok", result.getString("@accessToken"));
            assertEquals(1, result.getJSONArray("rows").getJSONObject(0).getIntValue("id"));
        } finally {
            // Cleared in finally so replies in later tests send no cookie.
            setCookie = null;
        }
        assertEquals("/core/user/get", path);
        Map<String, String> params = queryParams();
        // The caller's token, the configured aid, the band as gid and format=json are expected
        // alongside the builder's query and page.
        assertEquals("tok", params.get("access_token"));
        assertEquals("a1", params.get("aid"));
        assertEquals("9", params.get("gid"));
        assertEquals("json", params.get("format"));
        assertEquals("{\"name\":\"Ann\"}", params.get("query"));
        assertEquals("1", params.get("page"));
        // The cookie is built from the caller's token and user ID, each pair ending in ";".
        assertEquals("access_token=tok; userID=7;", cookie);
    }

    @Test
    @SuppressWarnings("unchecked")
    void coreErrorsThrowToolExceptionsWithTheIdentifyMessage() throws Exception {
        answer(500, "{\"error\":{\"message\":\"m\"}}");
        // Inside act the ToolException is caught and answered as a failure map, with error.message
        // as msg.
        Map<String, Object> failure = (Map<String, Object>) callAs(() -> new CoreService().get("user/get", null));
        assertEquals(Boolean.FALSE, failure.get("result"));
        assertEquals("m", failure.get("msg"));

        answer(500, "{\"errorCode\":5}");
        // Outside act the exception reaches the test; with no error.message the identify message
        // is the whole body.
        assertEquals("{\"errorCode\":5}", assertThrows(ToolException.class, () -> new CoreService().get("user/get", null)).getIdentifyMsg());

        answer(502, "down");
        assertEquals("down", assertThrows(ToolException.class, () -> new CoreService().get("user/get", null)).getIdentifyMsg());

        // A result of the string "false" still counts as failure, and "message" is preferred over
        // "msg".
        answer(200, "{\"result\":\"false\",\"message\":\"bad\",\"msg\":\"other\"}");
        assertEquals("bad", assertThrows(ToolException.class, () -> new CoreService().get("user/get", null)).getIdentifyMsg());
        // An empty target is refused with IllegalArgumentException instead of a request.
        assertThrows(IllegalArgumentException.class, () -> new CoreService().get("", null));
    }

    @Test
    void storeCallPostsItsParametersAsJsonAndFailsOnResultFalse() throws Exception {
        answer(200, "{\"result\":true}");
        assertEquals(Boolean.TRUE, new StoreService().post("goods/list", Collections.singletonMap("query", "{\"a\":1}")).get("result"));
        assertEquals("/store/goods/list", path);
        assertEquals("true", queryParams().get("_asJson"));
        assertEquals("a1", queryParams().get("aid"));
        // The store call sends its parameters as a URL-encoded form body, while _asJson and aid
        // travel in the query string.
        assertEquals("query=%7B%22a%22%3A1%7D", form);

        answer(200, "{\"result\":false,\"msg\":\"sold out\"}");
        assertEquals("sold out", assertThrows(ToolException.class, () -> new StoreService().post("goods/list", null)).getIdentifyMsg());
    }

    @Test
    void toolRunSendsTheToolAndItsParameterAndWrapsTheAnswer() throws Exception {
        // The call-tool URL is set straight into the globals, replacing anything init stored.
        new ActionTool.GlobalContext().putGlobal(ActionToolBase.GLB_KEY_CALL_TOOL_URL, base + "/tools");
        answer(200, "[{\"id\":1},{\"id\":2}]");
        JSONObject rows = (JSONObject) callAs(() -> new ToolService(5L, "ignored").run("{\"action\":\"x\"}"));
        // A JSON array reply is wrapped as an object with "total" (here 2) and "rows".
        assertEquals(2, rows.getIntValue("total"));
        assertEquals(2, rows.getJSONArray("rows").getJSONObject(1).getIntValue("id"));
        assertEquals("/tools/runToolWithToolShopToolID", path);
        Map<String, String> params = queryParams();
        assertEquals("VALUE", params.get("returnType"));
        assertEquals("5", params.get("toolID"));
        // With a tool ID given, the alias "ignored" is expected not to be sent.
        assertFalse(params.containsKey("alias"));
        assertEquals("9", params.get("bandID"));
        assertEquals("{\"action\":\"x\"}", params.get("param"));

        new ActionTool.GlobalContext().putGlobal(ActionToolBase.GLB_KEY_CALL_TOOL_URL, base + "/runTool");
        answer(200, "done");
        // A reply that is not JSON comes back wrapped under "result".
        assertEquals("done", new ToolService(null, "al").run("x").getString("result"));
        // With no tool ID and a URL ending in /runTool, that path is used as given and the alias
        // is sent instead.
        assertEquals("/runTool", path);
        assertEquals("al", queryParams().get("alias"));
        assertNull(queryParams().get("bandID"));

        answer(200, "{\"value\":{\"a\":1},\"outer\":2}");
        // A reply's "value" object is unwrapped and its sibling keys are dropped.
        assertEquals(JSONObject.parseObject("{\"a\":1}"), new ToolService(5L, null).run("x"));
        answer(200, "{\"value\":{\"result\":false,\"msg\":\"no\"}}");
        // The unwrapped value is checked as well, so result false there throws with its msg.
        assertEquals("no", assertThrows(ToolException.class, () -> new ToolService(5L, null).run("x")).getIdentifyMsg());

        int before = requests;
        assertThrows(IllegalArgumentException.class, () -> new ToolService(null, null).run("x"));
        // With neither ID nor alias the call is refused before sending, so the request count is
        // unchanged.
        assertEquals(before, requests);
    }

    @Test
    void byteResultFillsRestPlaceholdersAndParamsOverrideDefaults() throws Exception {
        answer(200, "raw bytes");
        byte[] bytes = new CoreService().bytes("files/{?}/meta", Collections.singletonMap("format", "xml"), "x/y");

        assertArrayEquals("raw bytes".getBytes(StandardCharsets.UTF_8), bytes);
        // The rest "x/y" fills the placeholder percent-encoded, so its slash does not add a path
        // segment.
        assertEquals("/core/files/x%2Fy/meta", path);
        assertEquals("xml", queryParams().get("format"));
        // The caller's format=xml replaces the default rather than being sent alongside
        // format=json.
        assertFalse(query.contains("format=json"));

        new CoreService().bytes("files/meta?said=s", null);
        // A query string already in the target is kept, and the defaults such as aid are added to
        // it.
        assertEquals("s", queryParams().get("said"));
        assertEquals("a1", queryParams().get("aid"));
    }
}
