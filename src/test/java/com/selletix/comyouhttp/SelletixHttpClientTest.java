/*
 * Checks the Selletix HTTP client against a JDK HttpServer bound to loopback: the root handler
 * captures each request's Content-Type and raw body into fields, and the callback records each
 * answer and whether it arrived on the main looper. postsFormAndFile decodes the form body and
 * splits the multipart body into parts to compare every field and the file bytes; the other test
 * holds a response body back to show the main thread is not held up. awaitAnswers runs the main
 * looper repeatedly, since callbacks posted there run only when it is idled.
 */
package com.selletix.comyouhttp;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The client the screens post through: a form (postAsync) and a file with fields (postFile) reach a
 * server on loopback as sent, and the server's answer comes back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SelletixHttpClientTest {
    private HttpServer server;
    private String url;
    /**
     * Overwritten by every request to the root context, so each check must follow the await for
     * that request.
     */
    private String contentType;
    private byte[] body;
    /**
     * answers and onMain grow together, one entry per callback.
     */
    private final List<String> answers = new ArrayList<String>();
    private final List<Boolean> onMain = new ArrayList<Boolean>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = readAll(exchange.getRequestBody());
            // The fixed answer awaitAnswers expects as the latest response.
            byte[] answer = "{\"status\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apptem/addDose";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsFormAndFile() throws Exception {
        SelletixHttpProgram form = new SelletixHttpProgram();
        form.add("token", "t0k");
        // Mixes non-ASCII text, ';' and '&' so an unencoded value would split into a wrong field.
        form.add("symptom", "发烧;cough & cold");
        new SelletixHttpClient(url).postAsync(form, callBack());
        awaitAnswers(1);
        assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            // The limit of 2 splits at the first '=' only, keeping any '=' inside a value.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("t0k", fields.get("token"));
        assertEquals("发烧;cough & cold", fields.get("symptom"));

        byte[] photo = new byte[3000];
        // i × 7 cast to a byte cycles through many byte values, so any change of the bytes on the
        // way would show.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        SelletixHttpFileProgram files = new SelletixHttpFileProgram();
        files.add("file", file);
        new SelletixHttpClient(url).postFile(form, files, callBack());
        awaitAnswers(2);
        assertTrue(contentType, contentType.startsWith("multipart/form-data"));
        // Parts are delimited by "--" followed by the boundary given in the header.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = parts(body, boundary);
        assertArrayEquals(photo, parts.get("name=\"file\";filename=\"note.jpg\""));
        // The client adds a file_extension part taken from the file name.
        assertEquals("jpg", new String(parts.get("name=\"file_extension\""), StandardCharsets.UTF_8));
        assertEquals("t0k", new String(parts.get("name=\"token\""), StandardCharsets.UTF_8));
        assertEquals("发烧;cough & cold", new String(parts.get("name=\"symptom\""), StandardCharsets.UTF_8));
        // Both callbacks, form and file, ran on the main thread.
        assertEquals("[true, true]", onMain.toString());
    }

    /** An upload's answer is read off the main thread: a body still on its way holds up no screen. */
    @Test
    public void uploadAnswerIsReadOffTheMainThread() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        server.createContext("/late", exchange -> {
            byte[] answer = "{\"status\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try {
                // Headers are already sent; the body is written only once the test counts the
                // latch down, or never after 2 s.
                if (sent.await(2, TimeUnit.SECONDS)) exchange.getResponseBody().write(answer);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        SelletixHttpFileProgram files = new SelletixHttpFileProgram();
        files.add("file", File.createTempFile("note", ".jpg"));
        new SelletixHttpClient(url.replace("apptem/addDose", "late")).postFile(new SelletixHttpProgram(), files, callBack());
        Thread.sleep(1000);                       // the headers are in, the body held back
        shadowOf(Looper.getMainLooper()).idle();  // the main thread goes on at once
        sent.countDown();
        // The answer can only arrive after the latch is counted down.
        awaitAnswers(1);
    }

    private SelletixHttpUploadCallBack callBack() {
        return new SelletixHttpUploadCallBack() {
            public void onProgress(float percent) {
            }

            public void onFailure(String u, IOException e) {
                answers.add("failure " + e);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            public void onResponse(String response) {
                answers.add(response);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        };
    }

    /** Runs the main looper until n answers have come back; 10 s at most. */
    private void awaitAnswers(int n) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200 && answers.size() < n; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, answers.size());
        // Only the latest answer is compared with the fixed response.
        assertEquals("{\"status\":200,\"msg\":\"ok\"}", answers.get(n - 1));
    }

    /** The multipart body's parts, keyed by their Content-Disposition after "form-data; ". */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string split
        // unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : text.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int disposition = part.indexOf("form-data; ");
            if (headersEnd < 0 || disposition < 0) continue;
            // 11 is the length of "form-data; "; the key runs to the end of that header line.
            String key = part.substring(disposition + 11, part.indexOf("\r\n", disposition));
            // Skips the blank line after the headers and drops the CRLF that precedes the next
            // boundary.
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(key, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
}
