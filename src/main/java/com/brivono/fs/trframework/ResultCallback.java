package com.brivono.fs.trframework;

/**
 * Callback that receives a response.
 */
interface ResultCallback {
    /**
     * Called when a response is received.
     * @param response The response.
     */
    void onResult(HttpResponse response);
}
