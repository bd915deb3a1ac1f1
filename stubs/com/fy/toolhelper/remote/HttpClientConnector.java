package com.fy.toolhelper.remote;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the tool platform helper library's HTTP connector, written from its callers in this
 * project. The HTTP work is Apache HttpClient's; the flow is the resolvers' that the caller hands in.
 */
public class HttpClientConnector {

    private static final String REST_PLACEHOLDER = "{?}";

    private final CloseableHttpClient client = HttpClients.createDefault();

    /**
     * GET with the params added to the query of the resolved URL.
     */
    public <T> T get(String targetService, Map<String, Object> params, IHttpProcessResolver process, IHttpResultResolver<T> result, String... rests)
            throws Exception {
        String url = resolveUrl(targetService, params, process, rests);
        List<NameValuePair> pairs = toPairs(params);
        if (!pairs.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
        }
        return execute(new HttpGet(url), params, process, result, rests);
    }

    /**
     * POST with the params sent as a UTF-8 form body.
     */
    public <T> T post(String targetService, Map<String, Object> params, IHttpProcessResolver process, IHttpResultResolver<T> result, String... rests)
            throws Exception {
        HttpPost request = new HttpPost(resolveUrl(targetService, params, process, rests));
        request.setEntity(new UrlEncodedFormEntity(toPairs(params), StandardCharsets.UTF_8));
        return execute(request, params, process, result, rests);
    }

    /**
     * Each "{?}" of the resolved URL takes, in order, the URL-encoded rests value.
     */
    private String resolveUrl(String targetService, Map<String, Object> params, IHttpProcessResolver process, String... rests) throws Exception {
        StringBuilder url = new StringBuilder(process.resolveRequestUrl(targetService, params, rests));
        for (String rest : rests) {
            int at = url.indexOf(REST_PLACEHOLDER);
            if (at == -1) {
                break;
            }
            url.replace(at, at + REST_PLACEHOLDER.length(), URLEncoder.encode(rest, "UTF-8"));
        }
        return url.toString();
    }

    /**
     * A Collection value becomes one field per element, any other value its String.valueOf.
     */
    private List<NameValuePair> toPairs(Map<String, Object> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (params == null) {
            return pairs;
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof Collection) {
                for (Object value : (Collection<?>) param.getValue()) {
                    pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(value)));
                }
            } else {
                pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
            }
        }
        return pairs;
    }

    private <T> T execute(HttpRequestBase request, Map<String, Object> params, IHttpProcessResolver process, IHttpResultResolver<T> result, String... rests)
            throws Exception {
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());
        process.resolveRequestContext(context, request, params, rests);
        try (CloseableHttpResponse response = client.execute(request, context)) {
            process.resolveResponse(request, response);
            return result.handleResult(context, request, response);
        }
    }
}
