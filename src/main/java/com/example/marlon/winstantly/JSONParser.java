package com.example.marlon.winstantly;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the server and returns the reply's text, or null when the request fails. When
 * the system property winstantly.server is set (for example http://127.0.0.1:8080), it replaces
 * the scheme, host and port of every address; the path stays.
 */
public class JSONParser {

    /**
     * One client is shared by every JSONParser, so the new instance made for each request still
     * reuses one connection pool.
     */
    static final OkHttpClient client = new OkHttpClient();

    public String makeHttpRequest(String url, FormBody.Builder form) {
        try {
            HttpUrl address = HttpUrl.get(url);
            String server = System.getProperty("winstantly.server", "");
            if (!server.isEmpty()) {
                HttpUrl base = HttpUrl.get(server);
                address = address.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }

            Request request = new Request.Builder().url(address).post(form.build()).build();
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status returns null, the same as a network failure. Closing the
                // response releases its connection.
                return response.isSuccessful() ? response.body().string() : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
