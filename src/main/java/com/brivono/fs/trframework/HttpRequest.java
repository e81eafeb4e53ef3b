/*
 * Holds the settings for one HTTP call: URL, method, query parameters, headers, a text body or raw
 * byte payload, timeout, proxy and token. Nothing is validated or defaulted, so timeout starts at
 * 0 and every reference field at null until set. The setters store the given map and array
 * references as they are, so later changes made by the caller show through in this object.
 */
package com.brivono.fs.trframework;

import java.net.Proxy;
import java.util.HashMap;

final class HttpRequest {

    protected String url;
    protected String method;
    protected HashMap<String,String> params;
    protected HashMap<String,String> headers;
    protected String body;
    protected byte[] payload;
    protected int timeout;
    protected Proxy proxy;
    protected String token;

    public String getUrl() {
        return url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public void setHeaders(HashMap<String,String> headers)
    {
        this.headers = headers;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setParams(HashMap<String,String> params)
    {
        this.params = params;
    }

    public HashMap<String,String> getHeaders()
    {
        return headers;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public HashMap<String,String> getParams()
    {
        return params;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public String getBody()
    {
        return body;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public Proxy getProxy()
    {
        return proxy;
    }
}
