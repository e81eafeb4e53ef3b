/*
 * Holds the outcome of one HTTP request: the request itself, any exception raised, the status code
 * and message, content type, headers and body. Fields are filled in through setters and read back
 * through getters, with helpers for header lookup, success checks and JSON access.
 */
package com.brivono.fs.trframework;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class HttpResponse {

	protected HttpRequest request;

	protected Exception exception;

	protected Object body;

	protected int statusCode;
	protected String statusMessage;
	protected String contentType;

	protected Map<String, List<String>> headers;

	public HttpRequest getRequest() {
		return request;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public Exception getException() {
		return exception;
	}

	public void setContentType(String value) {
		this.contentType = value;
	}

	public Object getBody() {
		return body;
	}

	/**
	 * Only the first value is returned for a name, which is matched ignoring case. The result is
	 * null when there are no headers, no entry for the name, or an empty list.
	 */
	public String getHeader(String name) {
		String ret = null;
		if (headers != null) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				List<String> values = entry.getValue();
				// The null and size checks skip entries with no values, so a later entry with the
				// same name in another case can still match.
				if (name.equalsIgnoreCase(entry.getKey()) && values != null && values.size() > 0) {
					ret = values.get(0);
					break;
				}
			}
		}
		return ret;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Success means any 2xx status; a status left at its default of 0 counts as failure.
	 */
	public boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;

	}

	/**
	 * A JSONObject body is returned as is and a String body is parsed; no body, or any other body
	 * type, gives null.
	 */
	public JSONObject getJson() {
		JSONObject ret = null;
		if (body != null) {
			if (body instanceof JSONObject) {
				ret = (JSONObject) body;
			} else if (body instanceof String) {
				ret = JsonUtils.parseObject((String) body);
			}
		}
		return ret;
	}
}
