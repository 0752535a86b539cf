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
import java.util.UUID;

/**
 * An HTTP request whose parameters travel form-encoded: in the body for POST (the default), in the
 * query string otherwise. When a consumer key or token is given, an OAuth 1.0 Authorization header
 * (PLAINTEXT signature) is added.
 */
public class OAuthRequest {

    private static final String TAG = "OAuthRequest";
    private static final int TIMEOUT_MS = 20000;

    private final String url;
    private final String key;
    private final String secret;
    private final String token;
    private final Map<String, String> postData;
    private String requestMethod = "POST";

    public OAuthRequest(String url, String key, String secret, String token, Map<String, String> postData) {
        this.url = url;
        this.key = key;
        this.secret = secret;
        this.token = token;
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
        String form = encodeForm(postData);
        boolean bodyRequest = requestMethod.equals("POST") || requestMethod.equals("PUT");

        String target = url;
        if (!bodyRequest && !form.isEmpty()) {
            target = url + (url.contains("?") ? "&" : "?") + form;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(requestMethod);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoInput(true);

            String authorization = buildAuthorizationHeader();
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }

            if (bodyRequest) {
                byte[] data = form.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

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

    private String buildAuthorizationHeader() throws UnsupportedEncodingException {
        boolean hasKey = key != null && !key.isEmpty();
        boolean hasToken = token != null && !token.isEmpty();
        if (!hasKey && !hasToken) {
            return null;
        }
        StringBuilder sb = new StringBuilder("OAuth ");
        if (hasKey) {
            sb.append("oauth_consumer_key=\"").append(encode(key)).append("\", ");
        }
        if (hasToken) {
            sb.append("oauth_token=\"").append(encode(token)).append("\", ");
        }
        sb.append("oauth_signature_method=\"PLAINTEXT\", ");
        sb.append("oauth_signature=\"").append(encode(encode(secret == null ? "" : secret) + "&")).append("\", ");
        sb.append("oauth_timestamp=\"").append(System.currentTimeMillis() / 1000L).append("\", ");
        sb.append("oauth_nonce=\"").append(UUID.randomUUID().toString().replace("-", "")).append("\", ");
        sb.append("oauth_version=\"1.0\"");
        return sb.toString();
    }

    private static String encodeForm(Map<String, String> data) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String readFully(InputStream in) throws IOException {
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
