package org.valrino.trackpay;

import java.util.HashMap;

/** One request: method (2, POST), server address, API name, and args, their values URL-encoded. */
public class HttpApi {
    final int method;
    final String serverUrl;
    final String apiName;
    final HashMap<String, String> args;

    public HttpApi(int method, String serverUrl, String apiName, HashMap<String, String> args) {
        this.method = method;
        this.serverUrl = serverUrl;
        this.apiName = apiName;
        this.args = args;
    }
}
