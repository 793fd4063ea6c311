/*
 * Uploading an asset and downloading a job image against a small server on this machine
 * that stands for the app's back end, with the target checks, the response bound and cancel.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTransferTest {
    /**
     * SCOPE is 64 hex characters and JOB is 32.
     */
    private static final String SCOPE = "5a".repeat(32);
    private static final String JOB = "0f".repeat(16);
    private final CountDownLatch release = new CountDownLatch(1);
    @Rule public final WebCalls calls = new WebCalls();
    private HttpServer server;
    private String base;
    /**
     * Both fields are volatile because the server thread writes them and the test thread reads
     * them.
     */
    private volatile HttpExchange upload;
    private volatile byte[] uploaded;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/assets", exchange -> {
            upload = exchange;
            uploaded = exchange.getRequestBody().readAllBytes();
            // The header X-Photo-Operation: large gets a 40 000-character reply; anything else
            // gets "stored".
            String reply = "large".equals(exchange.getRequestHeaders().getFirst("X-Photo-Operation")) ? "x".repeat(40_000) : "stored";
            respond(exchange, 201, reply.getBytes(StandardCharsets.UTF_8));
        });
        // The job output answers 200 with three bytes.
        server.createContext("/api/jobs/" + JOB + "/output", exchange -> respond(exchange, 200, new byte[] { 9, 8, 7 }));
        server.createContext("/api/jobs/" + JOB + "/before", exchange -> {
            // A slow download: headers and one chunk, then nothing until the test ends.
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[] { 1 });
            exchange.getResponseBody().flush();
            try {
                // Waits up to 20 s, or until stop releases it.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // Any other path answers 404 with the body "missing".
        server.createContext("/", exchange -> respond(exchange, 404, "missing".getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Every answer is labeled image/png and sent with a fixed length.
     */
    private static void respond(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private JSObject library(String method, String options) {
        // Wraps a PhotoLibrary call's options with the shared scope; options must not be empty.
        return calls.resolve("PhotoLibrary", method, "{\"scope\":\"" + SCOPE + "\"," + options + "}");
    }

    private String transfer(String id, String options) {
        // The options of a transfer call: scope, transferID, then the extra fields appended after
        // a comma.
        return "{\"scope\":\"" + SCOPE + "\",\"transferID\":\"" + id + "\"," + options + "}";
    }

    @Test
    public void uploadsAnAssetWithItsReference() throws Exception {
        // artifact stores the bytes under the scope and returns the path that the transfer uploads
        // from.
        String input = calls.artifact(SCOPE, "INPUT".getBytes(StandardCharsets.UTF_8));
        String reference = calls.artifact(SCOPE, "REF".getBytes(StandardCharsets.UTF_8));
        // A POST of the input and a reference file, with three headers: Authorization,
        // X-Photo-User and Cookie.
        JSObject response = calls.resolve("PhotoLibrary", "transfer", transfer("1".repeat(32),
            "\"url\":\"" + base + "/api/assets\",\"method\":\"POST\",\"path\":\"" + input + "\",\"referencePath\":\"" + reference
                + "\",\"referenceMime\":\"image/jpeg\",\"headers\":{\"Authorization\":\"Bearer t\",\"X-Photo-User\":\"u\",\"Cookie\":\"c\"}"));
        assertEquals(201, response.getInt("status"));
        assertEquals("stored", response.getString("body"));
        assertEquals("Bearer t", upload.getRequestHeaders().getFirst("Authorization"));
        assertEquals("u", upload.getRequestHeaders().getFirst("X-Photo-User"));
        // Authorization and X-Photo-User reach the server, but Cookie does not.
        assertFalse(upload.getRequestHeaders().containsKey("Cookie"));
        String body = new String(uploaded, StandardCharsets.UTF_8);
        // The input goes as part "file" named input.png. The reference goes as part "reference"
        // named reference.jpg, typed by referenceMime.
        assertTrue(body, body.contains("name=\"file\"; filename=\"input.png\"\r\nContent-Type: image/png\r\n\r\nINPUT\r\n"));
        assertTrue(body, body.contains("name=\"reference\"; filename=\"reference.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nREF\r\n"));
    }

    @Test
    public void downloadsAJobImageIntoAStagedFile() throws Exception {
        // begin stages an artifact and returns its id; "x":0 only fills the options.
        String id = library("begin", "\"x\":0").getString("id");
        JSObject response = calls.resolve("PhotoLibrary", "transfer", transfer("2".repeat(32),
            "\"url\":\"" + base + "/api/jobs/" + JOB + "/output\",\"id\":\"" + id + "\""));
        assertEquals(200, response.getInt("status"));
        assertEquals("image/png", response.getString("mime"));
        // finish is given size 3, the number of bytes the download wrote.
        File artifact = new File(library("finish", "\"id\":\"" + id + "\",\"size\":3").getString("path"));
        assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(artifact.toPath()));

        JSObject missing = calls.resolve("PhotoLibrary", "transfer", transfer("3".repeat(32),
            "\"url\":\"" + base + "/api/jobs/" + "1f".repeat(16) + "/output\",\"id\":\"" + id + "\""));
        // A 404 resolves with its status and body rather than rejecting.
        assertEquals(404, missing.getInt("status"));
        assertEquals("missing", missing.getString("body"));
    }

    @Test
    public void refusesOtherTargetsLargeAnswersAndStopsOnCancel() throws Exception {
        String id = library("begin", "\"x\":0").getString("id");
        String job = base + "/api/jobs/" + JOB + "/output";
        // transferID "XYZ" is not 32 characters like the other ids here, so it is refused before
        // any request.
        assertEquals("invalid_transfer_target", calls.reject("PhotoLibrary", "transfer", transfer("XYZ", "\"url\":\"" + job + "\"")));
        // Each target fails as network_error: a query string, a path outside the accepted ones, a
        // POST to job output, and an ftp URL.
        for (String target : new String[] { "\"url\":\"" + job + "?a=1\"", "\"url\":\"" + base + "/api/other\"",
            "\"url\":\"" + job + "\",\"method\":\"POST\"", "\"url\":\"ftp://127.0.0.1/api/jobs/" + JOB + "/output\"" }) {
            assertEquals(target, "network_error", calls.reject("PhotoLibrary", "transfer", transfer("4".repeat(32), target + ",\"id\":\"" + id + "\"")));
        }
        String input = calls.artifact(SCOPE, new byte[] { 1 });
        // The 40 000-character reply is too large, so the upload fails as network_error.
        assertEquals("network_error", calls.reject("PhotoLibrary", "transfer", transfer("5".repeat(32),
            "\"url\":\"" + base + "/api/assets\",\"method\":\"POST\",\"path\":\"" + input + "\",\"headers\":{\"X-Photo-Operation\":\"large\"}")));

        String slow = transfer("6".repeat(32), "\"url\":\"" + base + "/api/jobs/" + JOB + "/before\",\"id\":\"" + id + "\"");
        WebLayer.Call running = calls.send("PhotoLibrary", "transfer", slow);
        // The same transferID as a transfer still running is refused.
        assertEquals("invalid_transfer_target", calls.reject("PhotoLibrary", "transfer", slow));
        // cancelTransfer takes the same options as the running transfer and ends it, so it rejects
        // with network_error.
        calls.resolve("PhotoLibrary", "cancelTransfer", slow);
        assertEquals("network_error", calls.await(running).data().getString("message"));
    }
}
