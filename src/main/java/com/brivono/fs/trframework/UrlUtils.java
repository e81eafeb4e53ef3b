/*
 * URL helpers: the last path segment of a response's request URL, and string-to-URL parsing.
 */
package com.brivono.fs.trframework;

import java.net.MalformedURLException;
import java.net.URL;

final class UrlUtils {

	protected static String getUrlLastSegment(HttpResponse response) {
		String[] segments = response.getRequest().getUrl().split("/");
		// split drops trailing empty strings, so "a/b/" yields "b", and "/" yields "" through the
		// length check.
		return segments.length > 0 ? segments[segments.length - 1] : "";
	}

	protected static URL toUrl(String urlString) {
		URL ret = null;

		try {
			ret = new URL(urlString);
		} catch (MalformedURLException e) {
			// an invalid URL yields null
		}

		return ret;
	}
}
