/*
 * Builds and sends one HTTP request. The parameter map is form-encoded into UTF-8 bytes and
 * written as a fixed-length body, and the response body is read back as UTF-8 text.
 * setRequestMethod must be called before sendRequest to change the method from POST. The
 * connection is disconnected in every case, and any non-2xx status surfaces as an IOException.
 */
package com.lorrolor;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP request whose parameters travel form-encoded in the body, sent with POST unless another
 * method is set. Its caller gives no consumer key, secret or token, and none is sent.
 */
public class OAuthRequest {

    private static final String TAG = "OAuthRequest";
    /**
     * Used for both connecting and reading, 20 seconds each.
     */
    private static final int TIMEOUT_MS = 20000;

    private final String url;
    private final Map<String, String> postData;
    /**
     * Kept in upper case; a null or empty argument to setRequestMethod leaves the current method
     * unchanged.
     */
    private String requestMethod = "POST";

    public OAuthRequest(String url, String key, String secret, String token, Map<String, String> postData) {
        this.url = url;
        this.postData = postData;
    }

    public void setRequestMethod(String method) {
        if (method != null && !method.isEmpty()) {
            this.requestMethod = method.toUpperCase();
        }
    }

    /**
     * Sends the request and returns the response body. A network failure or a non-2xx status
     * throws IOException.
     */
    public String sendRequest() throws IOException {
        // Encoded before the connection opens, so the exact byte length is known for fixed-length
        // streaming; for example, {"a": "b c"} gives "a=b+c", five bytes.
        byte[] data = encodeForm(postData).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(requestMethod);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Declares a Content-Length of exactly data.length instead of buffering or chunking
            // the body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            // getResponseCode waits for the server's reply; for example, 204 is accepted and 404
            // throws.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "HTTP " + status + " from " + url);
                throw new IOException("HTTP " + status + " from " + url);
            }
            return readFully(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String encodeForm(Map<String, String> data) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // An & goes before every pair except the first, and the pairs follow the map's
            // iteration order.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            // Null values are sent as empty; for example, {"q": null, "x": "1&2"} gives
            // "q=&x=1%262" when the map iterates in that order.
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String readFully(InputStream in) throws IOException {
        // Closes the stream even when a read fails.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
