package com.lorrolor.util.async;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

/** The upload's rules against a local server that records what it receives. */
@RunWith(RobolectricTestRunner.class)
public class AsyncApiCallTest {
    private HttpServer server;
    private String base;
    private volatile String contentType;
    private volatile byte[] body;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = ex.getRequestBody().readAllBytes();
            byte[] out = "line1\nline2".getBytes(ISO_8859_1);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static class FormCall extends AsyncApiCall<Void> {
        final boolean fail;
        String processed;

        FormCall(String url, boolean fail) {
            super(url, null);
            this.fail = fail;
            addFormInput("a", "x y");
            addFormInput("b", "é&=");
        }

        @Override
        protected ApiResponse<Void> processResponse(int httpStatusCode, String webResponse) {
            if (fail) {
                throw new IllegalStateException("unparseable");
            }
            processed = webResponse;
            ApiResponse<Void> response = new ApiResponse<>();
            response.setStatus(new ApiStatus());
            return response;
        }
    }

    static class Upload extends AsyncMultipartApiCall<Void> {
        Upload(String url, File file) {
            super(url, file.getParentFile(), response -> { });
            addFormInput("userid", "1001");
            addFormInput("rid", "wlrr");
            setMp3RecordingInput("recording", file.getAbsolutePath());
        }

        @Override
        protected ApiResponse<Void> processResponse(int httpStatusCode, String webResponse) {
            return new ApiResponse<>();
        }
    }

    @Test
    public void formPostIsUrlEncodedAndA200IsProcessed() {
        FormCall call = new FormCall(base + "/ok", false);
        assertEquals(200, call.doInBackground().getHttpStatusCode());
        assertEquals("line1line2", call.processed);
        assertEquals("a=x+y&b=%C3%A9%26%3D", new String(body, ISO_8859_1));
        assertEquals("application/x-www-form-urlencoded", contentType);
    }

    @Test
    public void statusCodesKeepNon200AndMarkFailures() throws Exception {
        FormCall missing = new FormCall(base + "/missing", false);
        assertEquals(404, missing.doInBackground().getHttpStatusCode());
        assertNull(missing.processed);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(-1, new FormCall("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/", false)
                .doInBackground().getHttpStatusCode());
        assertEquals(-2, new FormCall(base + "/ok", true).doInBackground().getHttpStatusCode());
    }

    @Test
    public void multipartBodyHasBoundaryFieldsAndFilePart() throws Exception {
        byte[] mp3 = new byte[3000];
        new Random(7).nextBytes(mp3);
        File file = File.createTempFile("rec", ".mp3");
        Files.write(file.toPath(), mp3);
        new Upload(base + "/upload", file).doInBackground();

        assertTrue(contentType, contentType.matches("multipart/form-data;boundary=\\*{6}\\d+"));
        String b = "--" + contentType.substring(contentType.indexOf('=') + 1);
        String text = new String(body, ISO_8859_1);
        assertTrue(text.startsWith(b + "\r\n"));
        assertTrue(text.contains(b + "\r\nContent-Disposition: form-data; name=\"userid\"\r\n\r\n1001\r\n"));
        assertTrue(text.contains(b + "\r\nContent-Disposition: form-data; name=\"rid\"\r\n\r\nwlrr\r\n"));
        assertTrue(text.endsWith(b + "\r\nContent-Disposition: form-data; name=\"recording\"; filename=\"message_recording.mp3\"\r\n"
                + "Content-Type: audio/mp3\r\n\r\n" + new String(mp3, ISO_8859_1) + "\r\n" + b + "--\r\n"));
        assertEquals(5, text.split(java.util.regex.Pattern.quote(b), -1).length);
    }
}
