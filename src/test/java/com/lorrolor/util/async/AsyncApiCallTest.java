/*
 * Runs AsyncApiCall and AsyncMultipartApiCall synchronously through doInBackground against a
 * loopback HttpServer. The server records the last request's Content-Type and body, then answers
 * "line1\nline2" with status 404 for /missing and 200 otherwise. The tests read the call's status
 * code: the HTTP code, -1 when the upload file is missing, and -2 when processResponse throws.
 */
package com.lorrolor.util.async;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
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
import java.nio.file.Files;

/** The API call's rules against a local server that records what it receives. */
@RunWith(RobolectricTestRunner.class)
public class AsyncApiCallTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String contentType;
    private volatile byte[] body;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = ex.getRequestBody().readAllBytes();
            byte[] out = "line1\nline2".getBytes(ISO_8859_1);
            // The exact body length is declared, so the client reads it all without waiting for
            // chunked encoding.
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
            // The space, the é and the & and = all need encoding, which the form-post test checks
            // byte for byte.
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

    @Test
    public void formPostIsUrlEncodedAndA200IsProcessed() {
        FormCall call = new FormCall(base + "/ok", false);
        assertEquals(200, call.doInBackground().getHttpStatusCode());
        // The newline is gone, so the response is read line by line and the lines are joined
        // without separators.
        assertEquals("line1line2", call.processed);
        assertEquals("a=x+y&b=%C3%A9%26%3D", new String(body, ISO_8859_1));
        assertEquals("application/x-www-form-urlencoded", contentType);
    }

    static class RecordingCall extends AsyncMultipartApiCall<Void> {
        RecordingCall(String url, String station, File recording) {
            super(url, recording.getParentFile(), response -> { });
            addFormInput("station_name", station);
            setMp3RecordingInput("recording", recording.getPath());
        }

        @Override
        protected ApiResponse<Void> processResponse(int httpStatusCode, String webResponse) {
            ApiResponse<Void> response = new ApiResponse<>();
            response.setStatus(new ApiStatus());
            return response;
        }
    }

    @Test
    public void multipartSendsFieldsAsUtf8AndTheWholeFileAndFailsWithoutIt() throws Exception {
        File recording = File.createTempFile("recording", ".mp3");
        // Random content makes any dropped or changed byte fail the exact comparison below.
        byte[] audio = new byte[70000];
        new java.util.Random().nextBytes(audio);
        Files.write(recording.toPath(), audio);
        assertEquals(200, new RecordingCall(base + "/ok", "Radio Zürich", recording).doInBackground().getHttpStatusCode());
        String sent = new String(body, ISO_8859_1);
        // Both sides are read as ISO-8859-1, which maps each byte to one char, so this passes only
        // if "Zürich" went out as UTF-8 bytes.
        assertTrue(sent.contains(new String("\r\n\r\nRadio Zürich\r\n".getBytes(UTF_8), ISO_8859_1)));
        // The whole file must sit between the part's blank line and the next boundary.
        assertTrue(sent.contains("\r\n\r\n" + new String(audio, ISO_8859_1) + "\r\n--"));

        body = null;
        recording.delete();
        // With the file deleted the call returns -1, and the null body shows no request reached
        // the server.
        assertEquals(-1, new RecordingCall(base + "/ok", "Radio Zürich", recording).doInBackground().getHttpStatusCode());
        assertNull(body);
    }

    @Test
    public void statusCodesKeepNon200AndMarkFailures() {
        FormCall missing = new FormCall(base + "/missing", false);
        assertEquals(404, missing.doInBackground().getHttpStatusCode());
        // A 404 is returned as is, and processResponse is never called.
        assertNull(missing.processed);
        // An exception from processResponse turns a 200 response into -2.
        assertEquals(-2, new FormCall(base + "/ok", true).doInBackground().getHttpStatusCode());
    }
}
