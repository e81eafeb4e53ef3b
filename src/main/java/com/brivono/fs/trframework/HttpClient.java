package com.brivono.fs.trframework;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HttpRequest and collects the reply. A failure is not thrown: it is kept as the
 * response's exception, so RetryingRequestTask can decide on a retry.
 */
final class HttpClient {

	static HttpResponse execute(HttpRequest request) {
		HttpResponse response = new HttpResponse();
		response.setRequest(request);
		HttpURLConnection connection = null;
		try {
			URL url = UrlUtils.toUrl(request.getUrl());
			connection = (HttpURLConnection) (request.getProxy() != null ? url.openConnection(request.getProxy()) : url.openConnection());
			connection.setRequestMethod(request.getMethod());
			connection.setConnectTimeout(request.getTimeout());
			connection.setReadTimeout(request.getTimeout());
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// The payload wins over the text body when both are set.
			byte[] body = request.getPayload();
			if (body == null && request.getBody() != null) {
				body = request.getBody().getBytes(StandardCharsets.UTF_8);
			}
			if (body != null) {
				connection.setDoOutput(true);
				// A streamed body is never resent by the JDK itself, so RetryingRequestTask alone
				// decides on retries.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}

			response.setStatusCode(connection.getResponseCode());
			response.setStatusMessage(connection.getResponseMessage());
			response.setContentType(connection.getContentType());
			response.setHeaders(connection.getHeaderFields());
			InputStream in = response.isSuccess() ? connection.getInputStream() : connection.getErrorStream();
			response.setBody(in != null ? readAll(in) : new byte[0]);
		} catch (Exception e) {
			FrameworkLogger.logDebug(HttpClient.class, "execute", request.getUrl() + ": " + e);
			response.setException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = stream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	private HttpClient() {
	}
}
