/*
 * Runs one form POST on AsyncTask's background thread. doInBackground joins the args into
 * key=value pairs, writes them to serverUrl + apiName, and returns either the body of a 200 reply
 * or an error JSON. onPostExecute then hands that string, with the request type, to the listener
 * on the main thread. Listeners such as FormActivity read httpErrorResponseCode to tell a refusal
 * from an acceptance.
 */
package org.valrino.trackpay;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/**
 * Posts one HttpApi request off the main thread, its args as a form body, and hands the reply's
 * JSON text to the listener on the main thread. A refusal, or no answer (code 0), is handed over as
 * JSON with httpErrorResponseCode and httpErrorResponseMessage.
 */
public class SendHttpRequestTask extends AsyncTask<HttpApi, Void, String> {
    private final OnHttpResponseReceived listener;
    private final String requestType;

    public SendHttpRequestTask(OnHttpResponseReceived listener, String requestType) {
        this.listener = listener;
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(HttpApi... httpApis) {
        HttpApi httpApi = httpApis[0];
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> arg : httpApi.args.entrySet()) {
            // Values are appended unchanged, so callers must URL-encode them first. The "&"
            // separator goes before every pair except the first.
            body.append(body.length() > 0 ? "&" : "").append(arg.getKey()).append('=').append(arg.getValue());
        }
        try {
            // Every caller passes method 2, a POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(httpApi.serverUrl + httpApi.apiName).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // Only 200 counts as success; any other code, other 2xx codes included, takes the
                // error branch.
                return read(connection.getInputStream());
            }
            InputStream error = connection.getErrorStream();
            // getErrorStream can return null when the server sent no body, so the status line's
            // message is used instead.
            return errorJson(code, error != null ? read(error) : connection.getResponseMessage());
        } catch (IOException ex) {
            // A connection or I/O failure becomes code 0, with the exception's text as the
            // message.
            return errorJson(0, ex.toString());
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onHttpResponseReceived(requestType, response);
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes the whole stream a single token; an empty stream yields "".
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private static String errorJson(int code, String message) {
        return "{\"httpErrorResponseCode\":\"" + code + "\",\"httpErrorResponseMessage\":" + JSONObject.quote(message) + "}";
    }
}
