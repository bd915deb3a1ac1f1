package com.fy.toolhelper.remote;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Stand-in for the tool platform helper library's request flow of a remote call, written from its
 * callers in this project: the URL, then the request context, then the check of the response.
 */
public interface IHttpProcessResolver {

    String resolveRequestUrl(String targetService, Map<String, Object> params, String... rests) throws Exception;

    void resolveRequestContext(HttpClientContext context, HttpRequest request, Map<String, Object> params, String... rests) throws Exception;

    void resolveResponse(HttpRequest request, HttpResponse response) throws Exception;
}
