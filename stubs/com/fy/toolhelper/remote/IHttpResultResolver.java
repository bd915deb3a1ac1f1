package com.fy.toolhelper.remote;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Stand-in for the tool platform helper library's result reader of a remote call, written from its
 * callers in this project.
 */
public interface IHttpResultResolver<T> {

    T handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception;
}
