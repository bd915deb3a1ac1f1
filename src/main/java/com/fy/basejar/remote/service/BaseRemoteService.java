/*
 * Builds HTTP requests for remote services and turns their responses into JSON objects or raw
 * bytes, with subclasses for a core service, a store service and a tool-running endpoint. The
 * PROCESS resolver drives each request in order: it builds the URL and its default query
 * parameters, sets cookies and headers, then checks the status code. JSON_RESULT or BYTE_RESULT
 * then converts the body. Credentials and IDs come from the ActionTool global and temporary
 * stores. Any entry in the caller's params map with a matching name overrides these defaults.
 * Every hook is a protected method, so subclasses change behaviour by overriding single steps, not
 * the flow.
 */
package com.fy.basejar.remote.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.fy.basejar.exception.ToolException;
import com.fy.basejar.remote.util.RemoteResponseUtils;
import com.fy.toolhelper.remote.HttpClientConnector;
import com.fy.toolhelper.remote.IHttpProcessResolver;
import com.fy.toolhelper.remote.IHttpResultResolver;
import com.fy.toolhelper.tool.ActionTool;
import com.fy.toolhelper.util.StringUtils;
import com.fy.toolhelper.util.ValidateUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 远程访问服务基础服务
 */
public abstract class BaseRemoteService {

    /**
     * 日志
     */
    protected static final Logger LOG = Logger.getLogger("RemoteService");
    /**
     * 通用Http连接器
     */
    protected static final HttpClientConnector CONNECTOR = new HttpClientConnector();

    /**
     * 通用Http请求流程控制, 参照如下流程:
     * 1) conn.resolveRequestUrl() - 根据targetServiceURI定位资源最终有效地址, 如:rest服务中的根路径URI
     * 2) conn.resolveRequestContext() - 在最终有效地址的基础上解析本连接请求的上下文, 包括Cookie、header等
     * 3) conn.resolveResponse() - 对于返回的Response的最外层的校验
     */
    protected final IHttpProcessResolver PROCESS = new IHttpProcessResolver() {
        // The URL starts from getRemoteServiceUrl, gets a "?" or "&" separator, then receives the
        // default query parameters from handleAppendDefaultQueryParams. Subclasses shape the
        // result by overriding those two hooks, not this method.
        @Override
        public String resolveRequestUrl(String targetService, Map<String, Object> params, String... rests) throws Exception {
            StringBuilder serviceUrl = getRemoteServiceUrl(targetService);
            // 如果URL含有问号, 那么增加时应该用"&"分隔
            if (isRESTUriContainedQuery(serviceUrl)) {
                serviceUrl.append("&");
            } else {
                serviceUrl.append("?");
            }
            // appendQueryParams always adds its own leading "&". With no params and only an access
            // token t set, "a/b" becomes "a/b?", then "a/b?&access_token=t".
            handleAppendDefaultQueryParams(serviceUrl, targetService, params, rests);
            return serviceUrl.toString();
        }

        // Delegates to handleRequestContext so that subclasses can change cookies and headers
        // without touching the request flow.
        @Override
        public void resolveRequestContext(HttpClientContext context, HttpRequest request, Map<String, Object> params, String... rests) throws Exception {
            handleRequestContext(context, request, params, rests);
        }

        @Override
        public void resolveResponse(HttpRequest request, HttpResponse response) throws Exception {
            /* 获取状态码是否为200 */
            int resultCode = response.getStatusLine().getStatusCode();
            // The status is logged before the check, so failed responses are recorded as well as
            // successful ones.
            logResponseStatusCode(request, resultCode);
            // Only exactly 200 counts as success. Any other code, 201 and 204 included, goes to
            // handleErrorResponse, which throws in every implementation shown.
            if (resultCode == 200) {
                return;
            }
            handleErrorResponse(response);
        }
    };

    /**
     * 通用Res处理逻辑
     */
    protected final IHttpResultResolver<JSONObject> JSON_RESULT = new IHttpResultResolver<JSONObject>() {
        // The body is read once as text. It is handled as a JSON object when it parses to one;
        // otherwise the raw text goes to handleNotJsonObjectResult, which decides what the caller
        // gets back.
        @Override
        public JSONObject handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception {
            /* 转化为string, 检验是否为json格式 */
            String result = RemoteResponseUtils.formatContentAsString(response);
            try {
                JSONObject resultJson = JSONObject.parseObject(result);
                if (resultJson == null) {
                    // The raw body is logged only on the non-object paths; object results are not
                    // logged here.
                    logResponseValue(request, result);
                    return handleNotJsonObjectResult(response, result);
                } else {
                    return handleJsonObjectResult(response, resultJson);
                }
            } catch (JSONException e) {
                logResponseValue(request, result);
                // Both the null parse and the JSONException case end here, so text that is not a
                // JSON object never raises a parse error to the caller.
                return handleNotJsonObjectResult(response, result);
            }
        }
    };

    /**
     * 通用Res处理逻辑
     */
    protected final IHttpResultResolver<byte[]> BYTE_RESULT = new IHttpResultResolver<byte[]>() {
        @Override
        public byte[] handleResult(HttpClientContext context, HttpRequest req, HttpResponse res) throws Exception {
            // Returns the raw body with no JSON handling. Any status checking comes only from
            // PROCESS.
            return RemoteResponseUtils.formatContentAsBytes(res);
        }
    };

    /**
     * 获取当前远程服务的描述名
     *
     * @return 远程服务名
     */
    protected String getRemoteServiceName() {
        // Used in the log lines written by logResponseStatusCode and logResponseValue. Each
        // subclass overrides it to mark which service a line came from.
        return "远程服务";
    }

    /**
     * 获取远程服务调用的授权应用ID
     *
     * @return 授权应用ID
     * @throws Exception 如果获取aid失败
     */
    protected String getAid() throws Exception {
        // Read from the global store under a fixed key. The cast means a non-String value there
        // raises ClassCastException when the URL is built.
        return (String) ActionTool.getGlobal("GLB_KEY_AID");
    }

    /**
     * 获取远程服务调用的安全凭证, 实现类<b>能够子类复写</b>
     *
     * @return 安全凭证
     * @throws Exception 如果获取access_token失败
     */
    protected String getAccessToken() throws Exception {
        // Read from the temporary store. The token is used both as a query parameter and as a
        // cookie, unless the caller's params supply their own.
        return (String) ActionTool.getTempory("TMP_KEY_ACCESS_TOKEN");
    }

    /**
     * 获取远程服务调用时Cookie所属的域名, 实现类<b>能够子类复写</b>
     *
     * @return 域名
     * @throws Exception 如果获取domain失败
     */
    protected String getDomain() throws Exception {
        // Every cookie made by generateCookie uses this domain.
        return "service.example";
    }

    /**
     * 获取当前用户ID, 实现类<b>能够子类复写</b>
     *
     * @return 用户ID
     * @throws Exception
     */
    protected Long getUserID() throws Exception {
        // Sent only as the userID cookie, and only when a non-empty access token was set.
        return (Long) ActionTool.getTempory("TMP_KEY_CURRENT_USER_ID");
    }

    /**
     * 获取当前团聚ID, 实现类<b>能够子类复写</b>, null代表不带此参数
     *
     * @return 团聚ID
     * @throws Exception
     */
    protected Long getGid() throws Exception {
        // A null result means appendQueryParams leaves the gid parameter out of the URL.
        return (Long) ActionTool.getTempory("TMP_KEY_CURRENT_BAND_ID");
    }

    /**
     * 获取实际执行的远程服务URL, 是响应targetServiceUri参数的远程URL入口, 如<b>直接返回一个和
     * targetServiceUri一样的StringBuilder</b>
     *
     * @param targetService 远程目标
     * @return 存储远程服务URL的StringBuilder
     * @throws Exception 如果存在异常
     */
    protected StringBuilder getRemoteServiceUrl(String targetService) throws Exception {
        // A null target gives an empty builder, so the final URL then begins with the "?"
        // separator.
        if (targetService == null) {
            return new StringBuilder();
        }
        return new StringBuilder(targetService);
    }

    /**
     * 附带基础标准的参数, 一般在之前判断远程服务URL的是否包含query
     *
     * @param serviceUrl    底层URL, 可保存query参数的地址, 直接在里面更改其本体
     * @param targetService 远程目标
     * @param params        请求参数
     * @param rests         额外的扩展参数, 仅在扩展调用中存在
     * @throws Exception 如果存在异常
     * @see #appendQueryParams(StringBuilder, String, Map, Object)
     */
    protected void handleAppendDefaultQueryParams(StringBuilder serviceUrl, String targetService, Map<String, Object> params, String... rests) throws Exception {
        // Parameters are added in this order: access_token, aid, gid. For each one a value in
        // params is used first, then the getter's value; a null getter value with no param entry
        // leaves the parameter out.
        appendQueryParams(serviceUrl, "access_token", params, getAccessToken());
        appendQueryParams(serviceUrl, "aid", params, getAid());
        appendQueryParams(serviceUrl, "gid", params, getGid());
    }

    /**
     * 处理请求的上下文内容, 一般在处理安全凭证, 附带基础标准的Cookie等
     *
     * @param context       Http上下文空间
     * @param request       本次连接请求的Request内容
     * @param params        请求参数
     * @param rests         额外的扩展参数, 仅在扩展调用中存在
     * @throws Exception 如果存在异常
     * @see #appendCookie(CookieStore, String, Object, Map, String)
     */
    protected void handleRequestContext(HttpClientContext context, HttpRequest request, Map<String, Object> params, String... rests) throws Exception {
        // Without a cookie store no Cookie header is sent, but the Connection header below is
        // still added.
        CookieStore cookieStore = context.getCookieStore();
        if (cookieStore != null) {
            /* 先清空历史Cookie */
            cookieStore.clear();
            /* 附带token */
            Object accessToken = appendCookie(cookieStore, "access_token", getAccessToken(), params, "access_token");
            /* 附带userID */
            if (accessToken != null && !accessToken.toString().isEmpty()) {
                // A null paramKey makes appendCookie look up "%userID" in params, so a caller
                // overrides the user ID with that key.
                appendCookie(cookieStore, "userID", getUserID(), params, null);
            }

            // The Cookie header is built by hand from the store. Two cookies give "access_token=t;
            // userID=5; ", including the trailing separator.
            String cookieStr = toCookiesStr(cookieStore.getCookies());
            LOG.info("当前请求头Cookie为：" + toCookieNamesStr(cookieStore.getCookies()));
            request.addHeader("Cookie", cookieStr);
        }
        // Added to every request so the server closes the connection after replying.
        request.addHeader("Connection", "close");
    }

    /**
     * Each cookie becomes "name=value; ". Values are written as stored, with no quoting or
     * escaping.
     */
    private String toCookiesStr(List<Cookie> cookies) {
        StringBuilder result = new StringBuilder();
        for (Cookie cookie : cookies) {
            result.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
        }
        return result.toString();
    }

    /**
     * 仅拼接Cookie名, 用于日志输出而不泄露凭证值
     */
    private String toCookieNamesStr(List<Cookie> cookies) {
        // Produces the same layout as toCookiesStr but without the values.
        StringBuilder result = new StringBuilder();
        for (Cookie cookie : cookies) {
            result.append(cookie.getName()).append("; ");
        }
        return result.toString();
    }

    /**
     * 处理非200状态码的返回, 默认抛出含返回内容的异常
     *
     * @param response 返回的响应体
     * @throws Exception 不属于异常, 一般视为正常<b>失败</b>流程
     */
    protected void handleErrorResponse(HttpResponse response) throws Exception {
        // The whole body serves as both the identifying message and the text of the thrown
        // ToolException.
        String result = RemoteResponseUtils.formatContentAsString(response);
        throwResponseErrorException(result, "远程请求状态码异常, 远程返回结果为: %s", result);
    }

    /**
     * 处理<b>有效的</b>, 但是<u>不是</u>返回JSONObject格式的返回值对象
     *
     * @param response  Response请求体
     * @param resultStr 返回体的封装结果JSON对象, 字符串格式
     * @return 返回的JSON对象
     * @throws Exception 如果处理失败
     */
    protected JSONObject handleNotJsonObjectResult(HttpResponse response, String resultStr) throws Exception {
        // Returns an empty object instead of failing, so a 200 response with a non-JSON body
        // quietly yields {} unless a subclass overrides this.
        return new JSONObject();
    }

    /**
     * 处理成功的返回, 视具体情况直接处理返回的JSON对象, 处理JSON对象
     *
     * @param response   返回的响应体
     * @param resultJson 返回的JSON对象
     * @return 返回的JSON对象
     * @throws Exception 不属于异常, 一般视为正常流程
     * @see #extractHeaderValue(JSONObject, HttpResponse, String, String, String)
     */
    protected JSONObject handleJsonObjectResult(HttpResponse response, JSONObject resultJson) throws Exception {
        /* 返回的header中可能有cookie的access_token需要保存 */
        extractHeaderValue(resultJson, response, "Set-Cookie", "access_token", "@accessToken");
        // The retry header is read with no element key, so its first header's whole value is
        // stored under "@retry" in the result.
        extractHeaderValue(resultJson, response, "retry", null, "@retry");
        return resultJson;
    }

    /**
     * 将指定的url中targetName的参数直接换成toValue
     *
     * @param url        底层URL, 可保存query参数的地址
     * @param targetName 需要获取的参数名字
     * @param toValue    需要替换成的值
     * @return 是否替换成功, URL中不含该参数时返回false
     */
    protected final boolean replaceUrlParam(StringBuilder url, String targetName, Object toValue) {
        // Only the first "name=" occurrence after "?" or "&" is replaced, up to the next "&" or the
        // end, so "said=1" is not taken for "aid". Example: "u?a=1&aid=2&b=3" with ("aid", 9)
        // becomes "u?a=1&aid=9&b=3".
        String nameEq = StringUtils.concatAsStr(targetName, "=");
        int start = url.indexOf(nameEq);
        // Trace for "u?said=1&aid=2" with name "aid": the first match is at 3, but the char before
        // it is 's'. The search resumes at 4 and finds index 9, which follows '&', so that one is
        // kept.
        while (start > 0 && url.charAt(start - 1) != '?' && url.charAt(start - 1) != '&') {
            start = url.indexOf(nameEq, start + 1);
        }
        if (start == -1) {
            return false;
        }
        // The value ends at the next "&" after the name, or at the end of the URL when there is
        // none.
        int end = url.indexOf("&", start);
        String replaceWith = StringUtils.concatAsStr(targetName, "=", toValue);
        if (end < 0) {
            url.replace(start, url.length(), replaceWith);
            return true;
        } else {
            url.replace(start, end, replaceWith);
            return true;
        }
    }

    /**
     * 记录远程服务返回状态码的日志
     *
     * @param request    发送的Http请求体
     * @param statusCode 状态码
     */
    protected final void logResponseStatusCode(HttpRequest request, int statusCode) {
        // The method and the URI without its query are logged, so query values are not written to
        // the log.
        LOG.info(String.format("远程请求%sURI[%s %s], 返回状态码为: %s", getRemoteServiceName(), request.getRequestLine().getMethod(), toLoggableUri(request), statusCode));
    }

    /**
     * 记录远程服务返回内容的日志
     *
     * @param request 发送的Http请求体
     * @param value   返回的体, 一般为String
     */
    protected final void logResponseValue(HttpRequest request, String value) {
        LOG.info(String.format("远程请求%sURI[%s %s], 返回内容为: %s", getRemoteServiceName(), request.getRequestLine().getMethod(), toLoggableUri(request), value));
    }

    /**
     * 去掉查询部分的请求URI, 避免在日志中输出access_token等凭证
     */
    private String toLoggableUri(HttpRequest request) {
        String uri = request.getRequestLine().getUri();
        int queryStart = uri.indexOf('?');
        return queryStart == -1 ? uri : uri.substring(0, queryStart);
    }

    /**
     * 抛出返回错误异常集合方法
     *
     * @param identifyMsg 返回中对错误信息进行指明的客户端唯一标志, 相同的也会分类到相同分级的Ex中
     * @param exMsgFormat 提示的格式串
     * @param args        如果提示的格式串存在参数的话
     * @throws Exception 抛出调用的ToolException
     */
    protected final void throwResponseErrorException(String identifyMsg, String exMsgFormat, Object... args) throws Exception {
        // Always throws, so callers never continue past a call to this method.
        throw new ToolException(String.format(exMsgFormat, args), identifyMsg);
    }

    /**
     * <b>安全地</b>附带<b>指定参数</b>的查询参数
     *
     * @param serviceUrl   服务地址
     * @param paramName    参数名字
     * @param params       传入流程控制流程中的参数集, 需要找到其中的paramName属性键值
     * @param defaultValue 默认值, 当<i>params</i>参数中不存在该属性时缺省的值
     */
    protected final void appendQueryParams(StringBuilder serviceUrl, String paramName, Map<String, Object> params, Object defaultValue) {
        // A key present in params wins over defaultValue even if its value is null. An existing
        // "name=" in the URL is rewritten in place instead of being added twice. With params
        // {gid:5} and a default of 7, the URL gets gid=5.
        if (params != null && params.containsKey(paramName)) {
            if (!replaceUrlParam(serviceUrl, paramName, params.get(paramName))) {
                serviceUrl.append("&").append(paramName).append("=").append(params.get(paramName));
            }
        } else if (defaultValue != null) {
            if (!replaceUrlParam(serviceUrl, paramName, defaultValue)) {
                serviceUrl.append("&").append(paramName).append("=").append(defaultValue);
            }
        }
    }

    /**
     * <b>安全地</b>附带<b>指定参数</b>的Cookie
     *
     * @param store        Cookie存储
     * @param name         cookie中关联的key值
     * @param value        cookie中默认对应的值
     * @param params       传入流程控制流程中的参数集, 需要找到其中的paramKey属性键值
     * @param paramKey     参数key, 为null时默认为"%name"
     * @return cookie存储的值
     * @throws Exception 如果生成Cookie失败
     */
    protected final Object appendCookie(CookieStore store, String name, Object value, Map<String, Object> params, String paramKey) throws Exception {
        if (store == null) {
            return null;
        }
        // A null paramKey looks up "%" plus the cookie name. For example, "userID" is looked up as
        // "%userID".
        String paramName = paramKey == null ? StringUtils.concatAsStr("%", name) : paramKey;
        if (params != null && params.containsKey(paramName)) {
            Object paramVal = params.get(paramName);
            // String.valueOf turns a null param value into the text "null" as the cookie value;
            // the original object is still returned.
            String cookieVal = String.valueOf(paramVal);
            store.addCookie(generateCookie(name, cookieVal));
            return paramVal;
        } else {
            // A null default value likewise becomes the cookie text "null". The caller's non-empty
            // check runs on the returned object, not on this text.
            store.addCookie(generateCookie(name, String.valueOf(value)));
            return value;
        }
    }

    /**
     * 默认的判断失败的方法(指在远程请求返回的JSON对象中含有'result'属性值且=false的情况), 尝试查找<i>identifyMsgPaths</i>中指明的path内容, 抽取成功则返回, 否则返回结果JSON字符串; 不是失败时返回null
     *
     * @param resultJson       结果JSON对象
     * @param identifyMsgPaths 指定的path数据, 顺序提取
     * @return 错误信息, 如果为null代表没有错误
     */
    protected final String getDefaultFailMsg(JSONObject resultJson, String... identifyMsgPaths) {
        Object resultObj = resultJson.get("result");
        // The result value is compared as lowercase text, so Boolean false, "false" and "FALSE"
        // all count as failure. A missing result means success and returns null.
        if (resultObj != null && resultObj.toString().toLowerCase().equals("false")) {
            // Paths are tried in order and the first non-null value is returned. If result is
            // false but no path yields a value, the whole result JSON is returned, so the failure
            // is still reported.
            for (String identifyMsgPath : identifyMsgPaths) {
                // Each path is evaluated against the whole result JSON with fastjson's JSONPath.
                Object identifyMsg = JSONPath.eval(resultJson, identifyMsgPath);
                if (identifyMsg != null) {
                    return identifyMsg.toString();
                }
            }
            return resultJson.toJSONString();
        }
        return null;
    }

    /**
     * Copies a value from the response headers into resultJson under saveKey. Callers then read it
     * from the returned object. For a header "access_token=abc; Path=/", the element named
     * access_token gives "abc".
     */
    protected final void extractHeaderValue(JSONObject resultJson, HttpResponse response, String headerName, String extractKey, String saveKey) {
        Header[] headers = response.getHeaders(headerName);
        if (headers != null && headers.length != 0) {
            if (extractKey == null) {
                // With no extract key, the first header's full value is stored. The loop below
                // then finds no match, because equalsIgnoreCase(null) is false.
                resultJson.put(saveKey, headers[0].getValue());
            }
            for (Header header : headers) {
                for (HeaderElement element : header.getElements()) {
                    // Element names are compared case-insensitively. Only the first match across
                    // all headers is stored, then the method returns.
                    if (element.getName().equalsIgnoreCase(extractKey)) {
                        resultJson.put(saveKey, element.getValue());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each cookie gets the domain from getDomain, the root path and version 0, so overriding
     * getDomain changes the domain of every cookie sent.
     */
    private Cookie generateCookie(String name, String value) throws Exception {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(getDomain());
        cookie.setPath("/");
        cookie.setVersion(0);
        return cookie;
    }

    /**
     * 判断URL在最后一个"{?}"占位之后是否已包含查询部分
     *
     * @param restUrl 当前处于Rest模式的URL
     * @return 如果是, 返回{@code true}, 否则返回{@code false}
     */
    private final boolean isRESTUriContainedQuery(StringBuilder restUrl) {
        if (restUrl == null) {
            return false;
        }
        // Only the part after the last "{?}" placeholder is searched. "x/{?}/y?a=1" has a "?"
        // after it, so the result is true and "&" is appended. With no placeholder, lastIndexOf
        // gives -1, so the search starts at index 2.
        return restUrl.indexOf("?", restUrl.lastIndexOf("{?}") + 3) != -1;
    }

    /**
     * <b>吾托帮</b>核心接口请求的基础级别服务
     */
    public static class WtbCoreRemoteServiceBase extends BaseRemoteService {

        @Override
        protected String getRemoteServiceName() {
            // Label used in this subclass's log lines.
            return "吾托帮核心";
        }

        /**
         * 在吾托帮核心URL的基础上增加目标URI路径
         *
         * @param targetServiceUri 吾托帮核心中的目标地址
         * @throws Exception 如果吾托帮核心目标URI为根路径或null
         * @see #getCoreUrl()
         */
        @Override
        protected final StringBuilder getRemoteServiceUrl(String targetServiceUri) throws Exception {
            // A null or empty target is rejected before the core URL is read, so the request is
            // never sent.
            if (targetServiceUri == null || targetServiceUri.isEmpty()) {
                throw new IllegalArgumentException("请求的吾托帮核心目标URI不能为根路径");
            }
            // The core URL and the target are joined by "/". For example, base "c" and target
            // "user/get" give "c/user/get".
            return new StringBuilder(getCoreUrl()).append("/").append(targetServiceUri);
        }

        /**
         * 吾托帮核心的Query中需要增加吾托帮默认的Json数据格式参数
         */
        @Override
        protected final void handleAppendDefaultQueryParams(StringBuilder remoteServiceUrl, String targetServiceUri, Map<String, Object> params, String... rests) throws Exception {
            super.handleAppendDefaultQueryParams(remoteServiceUrl, targetServiceUri, params, rests);
            // Runs after the common parameters, so format=json comes after gid unless params
            // already set format.
            appendQueryParams(remoteServiceUrl, "format", params, "json");
        }

        /**
         * 吾托帮核心报错提供更准确的错误信息描述
         */
        @Override
        protected final void handleErrorResponse(HttpResponse response) throws Exception {
            String result = RemoteResponseUtils.formatContentAsString(response);
            // Only a body that starts with "{" and contains "error" anywhere is parsed. When its
            // "error" is an object, error.message becomes the identifying message, otherwise the
            // full body does; the full body stays in the exception text.
            if (result.startsWith("{") && result.contains("error")) {
                Object error = JSONObject.parseObject(result).get("error");
                if (error instanceof JSONObject) {
                    String message = ((JSONObject) error).getString("message");
                    // throwResponseErrorException always throws, so the return that follows is
                    // never reached.
                    throwResponseErrorException(message, "吾托帮核心请求状态码异常, 吾托帮核心返回结果为: %s", result);
                    return;
                }
            }
            throwResponseErrorException(result, "吾托帮核心请求状态码异常, 吾托帮核心返回结果为: %s", result);
        }

        /**
         * 吾托帮核心业务错误
         */
        @Override
        protected final JSONObject handleJsonObjectResult(HttpResponse response, JSONObject resultJson) throws Exception {
            // A business failure is detected before header values are extracted, so a failed
            // result is thrown without "@accessToken" or "@retry" added. Here "message" is tried
            // before "msg".
            String failMsg = getDefaultFailMsg(resultJson, "message", "msg");
            if (failMsg != null) {
                throwResponseErrorException(failMsg, "请求吾托帮核心出现业务错误, 返回结果为: %s", resultJson);
            }
            // The return value of super is not needed: it changes resultJson in place and returns
            // the same object.
            super.handleJsonObjectResult(response, resultJson);
            return resultJson;
        }

        /**
         * 获取吾托帮核心接口地址
         *
         * @return 地址
         * @throws Exception 获取核心地址失败
         */
        protected String getCoreUrl() throws Exception {
            // Read from the global store; getRemoteServiceUrl prefixes it to every target.
            return (String) ActionTool.getGlobal("GLB_KEY_CORE_URL");
        }
    }

    /**
     * 吾托帮商城请求的基础级别服务
     */
    public static abstract class WtbStoreRemoteServiceBase extends BaseRemoteService {

        @Override
        protected String getRemoteServiceName() {
            return "吾托帮商城";
        }

        /**
         * 在吾托帮商城URL的基础上增加目标URI路径
         *
         * @param targetServiceUri 目标地址
         * @throws Exception 如果目标URI为根路径或null
         * @see #getStoreUrl()
         */
        @Override
        protected final StringBuilder getRemoteServiceUrl(String targetServiceUri) throws Exception {
            if (targetServiceUri == null || targetServiceUri.isEmpty()) {
                throw new IllegalArgumentException("请求的吾托帮商城目标URI不能为根路径");
            }
            // For example, base "s" and target "order/list" give "s/order/list".
            return new StringBuilder(getStoreUrl()).append("/").append(targetServiceUri);
        }

        /**
         * 吾托帮商城的Query中需要增加吾托帮默认的Json数据格式参数
         * <p>1) 需要提供Json格式结构参数</p>
         */
        @Override
        protected final void handleAppendDefaultQueryParams(StringBuilder remoteServiceUrl, String targetServiceUri, Map<String, Object> params, String... rests) throws Exception {
            super.handleAppendDefaultQueryParams(remoteServiceUrl, targetServiceUri, params, rests);
            // Asks for _asJson=true unless params already set _asJson.
            appendQueryParams(remoteServiceUrl, "_asJson", params, "true");
        }

        /**
         * 吾托帮商城业务错误
         */
        @Override
        protected final JSONObject handleJsonObjectResult(HttpResponse response, JSONObject resultJson) throws Exception {
            // Only the "msg" path is tried for the failure message, unlike the core subclass,
            // which tries "message" first.
            String failMsg = getDefaultFailMsg(resultJson, "msg");
            if (failMsg != null) {
                throwResponseErrorException(failMsg, "请求吾托帮商城出现业务错误, 返回结果为: %s", resultJson);
            }
            super.handleJsonObjectResult(response, resultJson);
            return resultJson;
        }

        /**
         * 获取<b>商城</b>地址
         *
         * @return 地址
         * @throws Exception 获取地址失败
         */
        protected String getStoreUrl() throws Exception {
            return (String) ActionTool.getGlobal("GLB_KEY_STORE_URL");
        }
    }

    /**
     * 运行工具请求的基础级别服务
     */
    public static abstract class ToolRemoteServiceBase extends BaseRemoteService {

        @Override
        protected String getRemoteServiceName() {
            return "运行工具";
        }

        /**
         * 获取运行工具地址, 地址中不含"/runTool"时追加运行类型
         *
         * @param runToolParams 运行工具的参数, 此处不参与地址拼接
         * @throws Exception 如果获取地址失败
         * @see #getCallToolUrl()
         */
        @Override
        protected final StringBuilder getRemoteServiceUrl(String runToolParams) throws Exception {
            // The argument is not used for the URL. It is sent later as the URL-encoded "param"
            // query value.
            StringBuilder toolServiceUri = new StringBuilder(getCallToolUrl());
            if (toolServiceUri.indexOf("/runTool") == -1) {
                // A base URL "h/x" becomes "h/x/runToolWithToolShopToolID"; a URL that already
                // contains "/runTool" is left as it is.
                toolServiceUri.append("/").append(getType());
            }
            return toolServiceUri;
        }

        /**
         * 运行工具的Query中需要增加返回类型、工具ID或别名、团聚ID及运行参数
         */
        @Override
        protected final void handleAppendDefaultQueryParams(StringBuilder toolServiceUri, String runToolParams, Map<String, Object> params, String... rests) throws Exception {
            super.handleAppendDefaultQueryParams(toolServiceUri, runToolParams, params, rests);
            // returnType defaults to VALUE. A returnType entry in params replaces it.
            appendQueryParams(toolServiceUri, "returnType", params, "VALUE");
            // The tool ID takes precedence over the alias. When both are null, the request fails
            // before it is sent. getToolID is called twice, so an override should return the same
            // value each time.
            if (getToolID() != null) {
                appendQueryParams(toolServiceUri, "toolID", params, getToolID());
            } else if (getToolAlias() != null) {
                appendQueryParams(toolServiceUri, "alias", params, getToolAlias());
            } else {
                throw new IllegalArgumentException("请求的工具至少提供工具ID或工具别名");
            }
            // 团聚ID, 如果不为null再进行添加
            if (getBandID(runToolParams, params, rests) != null) {
                // bandID is added only when the override returns non-null; getBandID is called
                // again here for the value.
                appendQueryParams(toolServiceUri, "bandID", params, getBandID(runToolParams, params, rests));
            }
            // 如果参数不为空的话
            if (ValidateUtils.validateString(runToolParams)) {
                // The run parameters are encoded with UTF-8 because they sit inside the query
                // string; a space, for example, becomes "+". A "param" entry in params replaces
                // them as given.
                appendQueryParams(toolServiceUri, "param", params, URLEncoder.encode(runToolParams, "UTF-8"));
            }
        }

        /**
         * 处理<b>成功的</b>, 但是<u>不是</u>返回标准JSON格式的返回值对象
         *
         * @param response  Response请求体
         * @param resultStr 返回体的封装结果JSON对象, 字符串格式
         */
        @Override
        protected JSONObject handleNotJsonObjectResult(HttpResponse response, String resultStr) throws Exception {
            JSONObject wrapping = new JSONObject();
            // 是否由[]包裹
            if (resultStr.trim().matches("(?s)^\\[.*\\]$")) {
                JSONArray rows = JSONArray.parseArray(resultStr);
                wrapping.put("rows", rows);
                // total is the element count, so "[1,2]" gives {"rows":[1,2],"total":2}.
                wrapping.put("total", rows.size());
                return wrapping;
            }

            // Any other text is wrapped as it is. For example, "ok" becomes {"result":"ok"}.
            wrapping.put("result", resultStr);
            return wrapping;
        }

        /**
         * 处理获取value数据, 再尝试获取result信息解析
         */
        @Override
        protected final JSONObject handleJsonObjectResult(HttpResponse response, JSONObject resultJson) throws Exception {
            Object value = resultJson.get("value");
            if (value != null && value instanceof JSONObject) {
                // When value is an object, the failure check, the header extraction and the
                // returned JSON all use that inner object. For example,
                // {"value":{"result":false,"msg":"x"}} throws with "x".
                resultJson = resultJson.getJSONObject("value");
            }
            String failMsg = getDefaultFailMsg(resultJson, "msg");
            if (failMsg != null) {
                throwResponseErrorException(failMsg, "请求工具出现业务错误, 返回结果为: %s", resultJson);
            }
            super.handleJsonObjectResult(response, resultJson);
            return resultJson;
        }

        /**
         * 获取<b>运行工具</b>地址
         *
         * @return 地址
         */
        protected String getCallToolUrl() {
            // Read from the global store; the cast has no null check, so a missing entry reaches
            // the StringBuilder constructor as null.
            return (String) ActionTool.getGlobal("GLB_KEY_CALL_TOOL_URL");
        }

        /**
         * 获取运行工具类型
         * @see #getCallToolUrl()
         */
        protected String getType() {
            // Appended as the last path segment when the call-tool URL does not already contain
            // "/runTool".
            return "runToolWithToolShopToolID";
        }

        /**
         * 执行工具的别名
         */
        protected String getToolAlias() throws Exception {
            // Consulted only when getToolID returns null. At least one of the two must be
            // overridden, or the URL cannot be built.
            return null;
        }

        /**
         * 执行工具的ID
         */
        protected Long getToolID() throws Exception {
            return null;
        }

        /**
         * 执行业务时的团聚ID
         */
        protected Long getBandID(String runToolParams, Map<String, Object> params, String... rests) throws Exception {
            // It receives the same arguments as the query builder, so an override can derive the
            // ID from the call's params.
            return null;
        }
    }
}
