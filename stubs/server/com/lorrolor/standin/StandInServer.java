// Stand-in server used in tests and by the start runner under Robolectric: it plays the feed host, the app
// vendor's API, the recording upload host and the radio stream host, from the files under stubs/data.
// The host names resolve to 127.0.0.1 through -Djdk.net.hosts.file; HTTPS on 443 with the key store named by
// -Dtest.net.keystore / -Dtest.net.password, plain HTTP streams on 8000. Not the real backend.
package com.lorrolor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    /** Loopback address to listen on (the hosts file maps the app's host names to it). */
    private static final String HOST = System.getProperty("standin.ip", "127.0.0.1");
    public static final int HTTPS_PORT = 443;
    public static final int STREAM_PORT = 8000;
    public static final int META_INT = 8192;
    private static final String STREAM_BASE = "http://stream.radio.example:" + STREAM_PORT;
    private static final int MAX_UPLOAD = 32 * 1024 * 1024;

    private static final Pattern BLOGS = Pattern.compile("/xml/blogs/([0-9]+-[A-Za-z0-9_]+)\\.xml");
    private static final Pattern FEED = Pattern.compile("/feeds/([0-9]+-[A-Za-z0-9_]+)/radiolist\\.json");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+\\.(png|jpg))");
    private static final Pattern PODCAST = Pattern.compile("/podcasts/([A-Za-z0-9_]+)\\.xml");
    private static final Pattern STATION = Pattern.compile("/([A-Za-z0-9_-]+)");
    private static final Pattern EPISODE = Pattern.compile("/podcast/([A-Za-z0-9_]+)-([0-9]+)");
    private static final Pattern ACCOUNT = Pattern.compile("[0-9]+-[A-Za-z0-9_]+");

    private static StandInServer running;
    /** JVM-wide: each Robolectric sandbox loads this class anew, so the stop of the one that holds the ports is kept here. */
    private static final String OWNER = "standin.owner";
    private static final Runnable STOP = StandInServer::stop;

    private final File data;
    private final File received;
    private final long startedAt = System.currentTimeMillis();
    private final long secondsPerTitle = Math.max(1, Long.getLong("stubs.stream.seconds", 10));
    private final ExecutorService apiPool = Executors.newFixedThreadPool(4, daemonThreads("standin-https"));
    private final ExecutorService streamPool = Executors.newCachedThreadPool(daemonThreads("standin-stream"));
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private final AtomicInteger nextPushId = new AtomicInteger(1);
    private final AtomicInteger uploads = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer https;
    private final HttpServer http;
    private volatile boolean stopped;

    private record Subscription(String account, String pushToken, String showId) {
    }

    private record Part(String filename, byte[] content) {
        String text() {
            return new String(content, UTF_8);
        }
    }

    private StandInServer() throws IOException, GeneralSecurityException {
        data = new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile();
        if (!data.isDirectory()) {
            throw new IllegalStateException("Stand-in data folder not found: " + data + " (set -Dstubs.data)");
        }
        received = new File(System.getProperty("java.io.tmpdir"), "standin-received");
        SSLContext sslContext = sslContext();
        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::handleHttps);
        https.setExecutor(apiPool);
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, STREAM_PORT), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        http.createContext("/", this::handleStream);
        http.setExecutor(streamPool);
    }

    public static synchronized StandInServer start() {
        DeviceKeyStore.install();
        if (running == null) {
            if (System.getProperties().get(OWNER) instanceof Runnable other) {
                other.run();
            }
            try {
                StandInServer server = new StandInServer();
                server.https.start();
                server.http.start();
                running = server;
                System.getProperties().put(OWNER, STOP);
                log("listening on https://" + HOST + ":" + HTTPS_PORT + " and http://" + HOST + ":" + STREAM_PORT
                        + ", data " + server.data);
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Stand-in server could not start: " + e, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stopped = true;
            running.https.stop(0);
            running.http.stop(0);
            running.apiPool.shutdownNow();
            running.streamPool.shutdownNow();
            running = null;
            System.getProperties().remove(OWNER, STOP);
        }
    }

    /** Folder where uploaded recordings are stored, one file per upload. */
    public File getReceivedDir() {
        return received;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("test.net.keystore");
        String password = System.getProperty("test.net.password");
        if (path == null || password == null) {
            throw new IllegalStateException("Set -Dtest.net.keystore and -Dtest.net.password (PKCS12 key store)");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password.toCharArray());
        // Conscrypt, not SunJSSE: Robolectric puts Conscrypt first only during each test, see shared/NOTES.md.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void log(String message) {
        System.out.println("StandInServer: " + message);
    }

    // ---- HTTPS: feeds, images, pages, API ----

    private void handleHttps(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            Matcher m;
            if ("POST".equals(method)) {
                switch (path) {
                    case "/api/api-update-show-notifications.asp" -> addNotification(ex);
                    case "/api/api-delete-show-notifications.asp" -> deleteNotification(ex);
                    case "/api/api-submit-radio-recording.asp" -> submitRecording(ex);
                    case "/api/login.asp" -> login(ex);
                    default -> send(ex, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
                }
            } else if (!"GET".equals(method)) {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(UTF_8));
            } else if ((m = BLOGS.matcher(path)).matches()) {
                sendFile(ex, new File(data, "accounts/" + m.group(1) + "/blogs.xml"), "text/xml; charset=utf-8");
            } else if ((m = FEED.matcher(path)).matches()) {
                sendFile(ex, new File(data, "accounts/" + m.group(1) + "/radiolist.json"), "application/json; charset=utf-8");
            } else if ((m = IMAGE.matcher(path)).matches()) {
                sendFile(ex, new File(data, "images/" + m.group(1)), m.group(2).equals("png") ? "image/png" : "image/jpeg");
            } else if ((m = PODCAST.matcher(path)).matches()) {
                Properties podcast = load(new File(data, "podcasts/" + m.group(1) + ".properties"));
                if (podcast == null) {
                    send(ex, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
                } else {
                    send(ex, 200, "application/rss+xml; charset=utf-8", podcastFeed(m.group(1), podcast).getBytes(UTF_8));
                }
            } else if (path.equals("/web/index.html")) {
                sendFile(ex, new File(data, "web/index.html"), "text/html; charset=utf-8");
            } else if (path.equals("/terms.html")) {
                sendFile(ex, new File(data, "web/terms.html"), "text/html; charset=utf-8");
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            log(method + " " + path + " failed: " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent or client gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (file.isFile()) {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", ("Not found: " + ex.getRequestURI().getPath()).getBytes(UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, JsonPrimitive code, String desc, JsonObject response) throws IOException {
        JsonObject status = new JsonObject();
        status.add("status_code", code);
        if (desc != null) {
            status.addProperty("status_desc", desc);
        }
        JsonObject root = new JsonObject();
        root.add("status", status);
        if (response != null) {
            root.add("response", response);
        }
        send(ex, 200, "application/json; charset=utf-8", root.toString().getBytes(UTF_8));
    }

    private static Properties load(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private Properties account(String userId, String username) throws IOException {
        String id = userId + "-" + username;
        return ACCOUNT.matcher(id).matches() ? load(new File(data, "accounts/" + id + "/account.properties")) : null;
    }

    /** 0 when the key and secret match the account's config, else -600 (key; also for no account) or -700. */
    private static int credentialCheck(Properties account, String clientKey, String clientSecret) {
        if (account == null || clientKey == null || !clientKey.equals(account.getProperty("recording_key"))) {
            return -600;
        }
        if (clientSecret == null || !clientSecret.equals(account.getProperty("client_secret"))) {
            return -700;
        }
        return 0;
    }

    private static String credentialDescription(int code) {
        return code == -600 ? "Invalid client key" : "Invalid client secret";
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return fields;
    }

    private void addNotification(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        int check = credentialCheck(account(f.get("userid"), f.get("username")), f.get("client_key"), f.get("client_secret"));
        if (check != 0) {
            sendJson(ex, new JsonPrimitive(String.valueOf(check)), credentialDescription(check), null);
            return;
        }
        String accountId = f.get("userid") + "-" + f.get("username");
        String token = f.getOrDefault("push_token", "");
        String showId = f.getOrDefault("showid", "");
        if (token.isBlank() || showId.isBlank()) {
            sendJson(ex, new JsonPrimitive("-100"), "push_token and showid are required", null);
            return;
        }
        String pushId = null;
        synchronized (subscriptions) {
            for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
                Subscription s = entry.getValue();
                if (s.account().equals(accountId) && s.pushToken().equals(token) && s.showId().equals(showId)) {
                    pushId = entry.getKey();
                }
            }
            if (pushId == null) {
                pushId = String.valueOf(nextPushId.getAndIncrement());
                subscriptions.put(pushId, new Subscription(accountId, token, showId));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("pushid", pushId);
        sendJson(ex, new JsonPrimitive("0"), null, response);
    }

    private void deleteNotification(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        int check = credentialCheck(account(f.get("userid"), f.get("username")), f.get("client_key"), f.get("client_secret"));
        if (check != 0) {
            sendJson(ex, new JsonPrimitive(String.valueOf(check)), credentialDescription(check), null);
            return;
        }
        String accountId = f.get("userid") + "-" + f.get("username");
        String pushId = f.getOrDefault("pushid", "");
        boolean removed;
        synchronized (subscriptions) {
            Subscription s = subscriptions.get(pushId);
            removed = s != null && s.account().equals(accountId) && s.showId().equals(f.getOrDefault("showid", ""));
            if (removed) {
                subscriptions.remove(pushId);
            }
        }
        if (removed) {
            sendJson(ex, new JsonPrimitive("0"), null, new JsonObject());
        } else {
            sendJson(ex, new JsonPrimitive("-100"), "Unknown pushid " + pushId + " for this show", null);
        }
    }

    private void submitRecording(HttpExchange ex) throws IOException {
        String boundary = boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readNBytes(MAX_UPLOAD + 1);
        if (boundary == null || body.length > MAX_UPLOAD) {
            sendJson(ex, new JsonPrimitive(-100), boundary == null ? "Expected multipart/form-data" : "Recording too large", null);
            return;
        }
        Map<String, Part> parts = multipart(body, boundary);
        String userId = text(parts, "userid");
        String username = text(parts, "username");
        Properties account = account(userId, username);
        int check = credentialCheck(account, text(parts, "client_key"), text(parts, "client_secret"));
        if (check != 0) {
            sendJson(ex, new JsonPrimitive(check), credentialDescription(check), null);
            return;
        }
        String rid = text(parts, "rid").trim();
        if (Arrays.asList(account.getProperty("recordings_off", "").split("\\s*,\\s*")).contains(rid)) {
            sendJson(ex, new JsonPrimitive(4), "Recorded messages are not set up for this station", null);
            return;
        }
        Part recording = parts.get("recording");
        if (recording == null || recording.filename() == null || recording.content().length == 0) {
            sendJson(ex, new JsonPrimitive(-100), "No recording received", null);
            return;
        }
        Files.createDirectories(received.toPath());
        String station = rid.replaceAll("[^A-Za-z0-9_-]", "_");
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        File file = new File(received, (station.isEmpty() ? "station" : station) + "-" + stamp + "-" + uploads.incrementAndGet() + ".mp3");
        Files.write(file.toPath(), recording.content());
        log("recording for " + userId + "-" + username + " station " + rid + " (" + text(parts, "station_name") + ") saved as " + file);
        sendJson(ex, new JsonPrimitive(0), "Message received", null);
    }

    private static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? "" : part.text();
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String value = p.substring("boundary=".length());
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    /** Parts by field name; each part runs from its header block to the CRLF before the next delimiter. */
    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return parts;
        }
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;
            int end = indexOf(body, next, start);
            if (end < 0) {
                break;
            }
            int headers = indexOf(body, headerEnd, start);
            if (headers >= 0 && headers <= end) {
                String head = new String(body, start, headers - start, UTF_8);
                String name = headerParam(head, "name");
                if (name != null) {
                    parts.put(name, new Part(headerParam(head, "filename"), Arrays.copyOfRange(body, headers + 4, end)));
                }
            }
            pos = end + next.length;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String username = f.getOrDefault("username", "").trim();
        Properties users = load(new File(data, "users.properties"));
        String entry = users == null || username.isEmpty() ? null : users.getProperty(username);
        String[] fields = entry == null ? new String[0] : entry.split(":", 2);
        JsonObject result = new JsonObject();
        if (fields.length == 2 && fields[0].equals(f.get("password"))) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) {
                hex.append(String.format("%02x", b));
            }
            result.addProperty("result", "success");
            result.addProperty("ID", fields[1].trim());
            result.addProperty("token", hex.toString());
        } else {
            result.addProperty("result", "failure");
            result.addProperty("message", "Invalid username or password");
        }
        send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(UTF_8));
    }

    private static String podcastFeed(String id, Properties p) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        element(xml, "title", p.getProperty("title", id));
        element(xml, "link", p.getProperty("link", ""));
        element(xml, "description", p.getProperty("description", ""));
        if (p.getProperty("image") != null) {
            xml.append("<image>");
            element(xml, "url", p.getProperty("image"));
            element(xml, "title", p.getProperty("title", id));
            element(xml, "link", p.getProperty("link", ""));
            xml.append("</image>\n");
        }
        int episodes = Integer.parseInt(p.getProperty("episodes", "0").trim());
        for (int n = episodes; n >= 1; n--) {
            xml.append("<item>\n");
            element(xml, "title", p.getProperty(n + ".title", "Episode " + n));
            element(xml, "description", p.getProperty(n + ".description", ""));
            String date = p.getProperty(n + ".date");
            if (date != null) {
                element(xml, "pubDate", LocalDate.parse(date.trim()).atTime(9, 0).atZone(ZoneId.of("America/New_York"))
                        .format(DateTimeFormatter.RFC_1123_DATE_TIME));
            }
            // The enclosure length is always 0, while RSS 2.0 defines it as the file's size in
            // bytes.
            xml.append("<enclosure url=\"").append(escape(STREAM_BASE + "/podcast/" + id + "-" + n))
                    .append("\" length=\"0\" type=\"audio/mpeg\"/>\n");
            element(xml, "guid", id + "-" + n);
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- HTTP: endless ICY streams ----

    private void handleStream(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            Matcher m;
            List<String> titles = null;
            boolean found = false;
            if ((m = STATION.matcher(path)).matches()) {
                File playlist = new File(data, "streams/" + m.group(1) + ".txt");
                if (playlist.isFile()) {
                    titles = new ArrayList<>();
                    for (String line : Files.readAllLines(playlist.toPath(), UTF_8)) {
                        if (!line.isBlank()) {
                            titles.add(line.trim());
                        }
                    }
                    if (titles.isEmpty()) {
                        titles.add(m.group(1));
                    }
                    found = true;
                }
            } else if ((m = EPISODE.matcher(path)).matches()) {
                Properties podcast = load(new File(data, "podcasts/" + m.group(1) + ".properties"));
                int n = Integer.parseInt(m.group(2));
                found = podcast != null && n >= 1 && n <= Integer.parseInt(podcast.getProperty("episodes", "0").trim());
            }
            if (!found || !"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
                return;
            }
            boolean metadata = titles != null && "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if (metadata) {
                ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
            }
            log("GET " + path + " -> 200 stream" + (metadata ? " with metadata" : ""));
            // A length of 0 makes the JDK server send the body chunked on HTTP/1.1 requests,
            // whereas ICY servers send the stream unframed until the connection closes.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] audio = new byte[META_INT];
            String lastTitle = null;
            // 8 KB every 50 ms: about 160 KB/s of filler, until the client goes away or the server stops.
            while (!stopped) {
                out.write(audio);
                if (metadata) {
                    String title = titles.get((int) ((System.currentTimeMillis() - startedAt) / 1000 / secondsPerTitle % titles.size()));
                    out.write(metadataBlock(title.equals(lastTitle) ? null : title));
                    lastTitle = title;
                }
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException e) {
            // client disconnected
        } catch (RuntimeException e) {
            log("GET " + path + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    /** One length byte L, then L*16 bytes of "StreamTitle='...';" padded with NULs; null title gives L = 0. */
    static byte[] metadataBlock(String title) {
        if (title == null) {
            return new byte[] {0};
        }
        byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }
}
