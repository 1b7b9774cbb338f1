package org.valrino.trackpay;

/** Gets a SendHttpRequestTask's reply (JSON text) on the main thread, with the task's request type. */
public interface OnHttpResponseReceived {
    void onHttpResponseReceived(String requestType, String response);
}
