/*
 * One test a job, through an OkHttpClient with Http3 added as a caller adds it, against
 * MockWebServer on loopback; HttpEngine is the stand-in under stubs/.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Http3Test {

    /**
     * As a rule, MockWebServer starts before each test and shuts down after it, and it serves the
     * enqueued responses in order, one per request it receives.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Context context = RuntimeEnvironment.getApplication();
    private OkHttpClient client;

    @Before
    public void setUp() {
        // Each test gets a new interceptor, but Http3 keeps its suspension in static fields. That
        // is why the body-timeout test resets the suspension in its finally block.
        client = new OkHttpClient.Builder().addInterceptor(Http3.create(context, new Logger("Http3Test"))).build();
    }

    private Response get(OkHttpClient through, String url) throws IOException {
        return through.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * Http3 tags the request of a response it served with ServedByEngine; a response from OkHttp's
     * own stack has no such tag.
     */
    private static boolean servedByEngine(Response response) {
        return response.request().tag(Http3.ServedByEngine.class) != null;
    }

    @Test
    public void getReturnsTheEngineResponse() throws Exception {
        // A 40,000-byte body checks that a large body arrives whole and in order, and that its
        // Content-Length is reported.
        byte[] body = new byte[40_000];
        Arrays.fill(body, (byte) 'x');
        // A custom reason phrase and a repeated header check that Http3.responseHeaders keeps the
        // order and the duplicates, and that the status text reaches the caller.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 203 Partial Info").addHeader("X-Part", "one").addHeader("X-Part", "two")
                .addHeader("Content-Type", "text/plain").setBody(new Buffer().write(body)));
        // A Content-Length that isn't a number, with the socket dropped at the end: the length
        // must read as -1, and the body runs until the connection closes.
        server.enqueue(new MockResponse().setBody("ok").setHeader("Content-Length", "two")
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        Buffer gzipped = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("decoded");
        }
        // The gzip body must arrive decoded, with length -1, because the received length belongs
        // to the encoded bytes.
        server.enqueue(new MockResponse().addHeader("Content-Encoding", "gzip").setBody(gzipped));

        try (Response response = get(client, server.url("/a").toString())) {
            assertEquals(203, response.code());
            assertEquals("Partial Info", response.message());
            assertEquals(Arrays.asList("one", "two"), response.headers("X-Part"));
            assertEquals("text/plain", response.body().contentType().toString());
            assertEquals(40_000L, response.body().contentLength());
            assertArrayEquals(body, response.body().bytes());
            assertTrue(servedByEngine(response));
        }
        try (Response response = get(client, server.url("/b").toString())) {
            assertEquals(-1L, response.body().contentLength());
            assertEquals("ok", response.body().string());
        }
        try (Response response = get(client, server.url("/c").toString())) {
            assertEquals(-1L, response.body().contentLength());
            assertEquals("decoded", response.body().byteString().utf8());
        }
    }

    @Test
    public void redirectsAreFollowedUnlessRefused() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
        server.enqueue(new MockResponse().setBody("there"));
        // The third response redirects to an ftp URL, which HttpUrl.parse doesn't accept, so
        // redirectError refuses the hop.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "ftp://files.test/a"));

        try (Response response = get(client, server.url("/start").toString())) {
            assertEquals("there", response.body().string());
            // The path is /next because response.request() is the request of the hop that ended
            // the chain.
            assertEquals("/next", response.request().url().encodedPath());
            assertTrue(servedByEngine(response));
        }
        IOException refused = assertThrows(IOException.class, () -> get(client, server.url("/away").toString()));
        // Comparing the message with redirectError's own output shows that the failure came from
        // the refusal, and that it names only hosts.
        assertEquals(Http3.redirectError(server.url("/away").toString(), "ftp://files.test/a").getMessage(), refused.getMessage());
        // A hop from https to http is refused, while one from http to https is allowed.
        assertNotNull(Http3.redirectError("https://secure.test/", "http://plain.test/"));
        assertNull(Http3.redirectError("http://plain.test/", "https://secure.test/"));
    }

    @Test
    public void refusedConnectionIsConnectException() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once frees a loopback port that nothing
        // listens on, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // The engine's refusal must surface as ConnectException, not as a plain IOException.
        assertThrows(ConnectException.class, () -> get(client, "http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void headerTimeoutFallsBackToOkHttp() throws Exception {
        // With NO_RESPONSE, the server reads the request and never answers, so the engine waits
        // until its header budget runs out.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("fallback"));
        OkHttpClient shortTimeouts = client.newBuilder()
                .connectTimeout(200, TimeUnit.MILLISECONDS)
                .readTimeout(300, TimeUnit.MILLISECONDS)
                .build();

        long started = System.nanoTime();
        try (Response response = get(shortTimeouts, server.url("/").toString())) {
            // The header budget is connect plus read, 200 + 300 = 500 ms, so the fallback can't
            // finish sooner. OkHttp's own try then gets the second enqueued response.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) >= 500);
            assertEquals("fallback", response.body().string());
            assertFalse(servedByEngine(response));
        }
    }

    @Test
    public void stallOnAWarmConnectionFallsBackToOkHttp() throws Exception {
        server.enqueue(new MockResponse().setBody("warm"));
        // The first GET makes the connection warm. The second one meets 3 s of silence before
        // headers, which the engine counts as a stall, so the third response comes through OkHttp.
        server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("fallback"));

        try (Response response = get(client, server.url("/").toString())) {
            assertEquals("warm", response.body().string());
        }
        try (Response response = get(client, server.url("/").toString())) {
            assertEquals("fallback", response.body().string());
            assertFalse(servedByEngine(response));
        }
    }

    @Test
    public void bodyReadTimeoutSuspendsTheEngine() throws Exception {
        // The body is 2048 bytes, sent 1024 at a time every 2 s. The second half comes well after
        // the 300 ms read timeout, so reading the body times out.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2048])).throttleBody(1024, 2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("next"));
        OkHttpClient shortRead = client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build();

        try {
            try (Response response = get(shortRead, server.url("/").toString())) {
                assertTrue(servedByEngine(response));
                // The headers have already reached the caller, so a body timeout is thrown to it
                // rather than falling back to OkHttp.
                SocketTimeoutException timeout = assertThrows(SocketTimeoutException.class, () -> response.body().bytes());
                assertEquals("HttpEngine read timeout", timeout.getMessage());
            }
            try (Response response = get(shortRead, server.url("/").toString())) {
                // While the suspension lasts, intercept sends GETs straight to OkHttp, so the next
                // response doesn't carry the engine tag.
                assertEquals("next", response.body().string());
                assertFalse(servedByEngine(response));
            }
        } finally {
            // Moving the start a full SUSPEND_NANOS back makes the elapsed time equal to
            // SUSPEND_NANOS, which is not less than it, so the window is over. Later tests in this
            // JVM find the engine in use again.
            Http3.suspendAfterBodyTimeout(System.nanoTime() - Http3.SUSPEND_NANOS);
        }
    }

    @Test
    public void cancelEndsTheEngineRequest() throws Exception {
        // Headers are delayed 5 s and the call is cancelled after 200 ms. The call must fail well
        // under 2 s, so the cancel has to reach the engine request.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS));
        Call call = client.newCall(new Request.Builder().url(server.url("/")).build());
        Executors.newSingleThreadScheduledExecutor().schedule(call::cancel, 200, TimeUnit.MILLISECONDS);
        long started = System.nanoTime();
        assertThrows(IOException.class, call::execute);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 2000);

        // A server that sends part of a long body, then waits for the client to hang up.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A raw socket server promises 1,000,000 bytes, sends only three, then reads until the
            // client closes the socket or resets it.
            Future<Boolean> hungUp = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = listener.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
                    InputStream in = socket.getInputStream();
                    while (in.read() != -1) {
                        // The request is drained; read ends when the client closes the socket.
                    }
                } catch (IOException reset) {
                    // A reset is a hang-up too.
                }
                // The future returns true only after the client has hung up, because the read loop
                // or the reset ends only then.
                return true;
            });
            Response response = get(client, "http://127.0.0.1:" + listener.getLocalPort() + "/");
            // Reading one byte shows that the body streams. Closing the unfinished response must
            // then drop the connection, or hungUp.get times out after 5 s.
            assertEquals('a', response.body().byteStream().read());
            response.close();
            assertTrue(hungUp.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void otherMethodsGoThroughOkHttp() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        // A POST never goes to the engine, because intercept hands only GETs to the transport.
        Request post = new Request.Builder().url(server.url("/")).post(RequestBody.create("x", null)).build();
        try (Response response = client.newCall(post).execute()) {
            assertEquals("posted", response.body().string());
            assertFalse(servedByEngine(response));
        }
        // The server saw a POST, which shows that the method stayed on OkHttp's path.
        assertEquals("POST", server.takeRequest().getMethod());
    }

    @Test
    public void createMakesTheStorageDirectory() {
        // Http3.create in setUp is expected to have made STORAGE_DIR under the no-backup files
        // directory.
        assertTrue(new File(context.getNoBackupFilesDir(), HttpEngineTransport.STORAGE_DIR).isDirectory());
    }
}
