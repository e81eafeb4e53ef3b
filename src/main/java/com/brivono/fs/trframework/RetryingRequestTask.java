/*
 * Runs one HTTP request on the AsyncTask background thread, making up to three attempts while the
 * failure looks transient. The final response goes to the callback on that same background thread
 * before the task returns it.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

class RetryingRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> {

	private ResultCallback callback;

	public RetryingRequestTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected HttpResponse doInBackground(HttpRequest... params) {
		return executeWithRetry(params);
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		deliverResult(result);
	}

	protected HttpResponse executeWithRetry(HttpRequest... params) {

		HttpResponse response = null;

		// Only a single request is run; zero or several requests give a null result and no
		// callback.
		if (params != null && params.length == 1) {
			HttpRequest request = params[0];

			int tries = 0;

			// The pre-increment counts the attempt just made, so once tries reaches 3 the loop
			// ends even if a retry is still wanted.
			do {
				FrameworkLogger.logDebug(RetryingRequestTask.class, "doInBackground", "Attempt " + tries);
				response = HttpClient.execute(request);
			} while (++tries < 3 && shouldRetry(response));

			invokeCallback(response);
		}

		return response;
	}

	protected boolean shouldRetry(HttpResponse response) {

		boolean retry = false;

		if (response != null) {
			Exception exception = response.getException();

			if (exception != null) {
				// SocketTimeoutException is itself an IOException, so this check must stay ahead
				// of the IOException branch or timeouts would be retried.
				if (exception instanceof SocketTimeoutException) {
					retry = false;
				} else if (exception instanceof SSLException) {
					retry = true;
				} else if (exception instanceof IOException) {
					retry = true;
				}
			}
		}

		return retry;
	}

	protected void deliverResult(HttpResponse result) {
		super.onPostExecute(result);
	}

	protected void invokeCallback(HttpResponse response) {
		try {
			if (callback != null) {
				callback.onResult(response);
			}
		} catch (Exception e) {
			FrameworkLogger.logErrorThrowable(RetryingRequestTask.class, "invokeDelegate", e);
		}
	}
}
