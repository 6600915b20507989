/*
 * The transport's own rules: the mapping of the engine's error codes, the timeout caps, and the
 * stall checks of EngineCall, driven by a Clock under the test's control.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.http.HttpEngine;
import android.net.http.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTransportTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Moves only when the transport waits, by the length of each wait. It starts far in the past,
     * so a suspension set on it has long expired in real time.
     */
    private static final class StepClock implements HttpEngineTransport.Clock {
        long nanos = System.nanoTime() - 10 * Http3.SUSPEND_NANOS;

        @Override
        public long nanoTime() {
            return nanos;
        }

        @Override
        public Object poll(BlockingQueue<Object> events, long pollMs) throws InterruptedException {
            nanos += TimeUnit.MILLISECONDS.toNanos(pollMs);
            return events.poll(pollMs, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void networkErrorMapsEngineCodes() {
        Throwable cause = new IllegalStateException("engine");
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_HOSTNAME_NOT_RESOLVED, "m", cause) instanceof UnknownHostException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_REFUSED, "m", cause) instanceof ConnectException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_TIMED_OUT, "m", cause) instanceof SocketTimeoutException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_TIMED_OUT, "m", cause) instanceof SocketTimeoutException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_RESET, "m", cause) instanceof SocketException);
        IOException other = HttpEngineTransport.networkError(NetworkException.ERROR_OTHER, "m", cause);
        assertEquals(IOException.class, other.getClass());
        assertSame(cause, other.getCause());
        assertSame(cause, HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_REFUSED, "m", cause).getCause());
        assertEquals("HttpEngine request failed: m", other.getMessage());
    }

    @Test
    public void timeoutsAreCapped() {
        assertEquals(40_000L, HttpEngineTransport.headerWaitBudgetMs(10_000, 30_000));
        assertEquals(HttpEngineTransport.MAX_HEADER_WAIT_MS, HttpEngineTransport.headerWaitBudgetMs(500_000, 200_000));
        assertEquals(HttpEngineTransport.MAX_HEADER_WAIT_MS, HttpEngineTransport.headerWaitBudgetMs(Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertEquals(0L, HttpEngineTransport.headerWaitBudgetMs(0, 30_000));
        assertEquals(600_000, HttpEngineTransport.bodyReadTimeoutMs(900_000));
        assertEquals(0, HttpEngineTransport.bodyReadTimeoutMs(-5));
    }

    @Test
    public void headerWaitStallsOnlyOnAWarmConnection() {
        StepClock clock = new StepClock();
        HttpEngineTransport.Liveness liveness = new HttpEngineTransport.Liveness(clock);
        liveness.mark(Http3.connectionKey("https://origin.test/earlier"));
        clock.nanos += TimeUnit.MILLISECONDS.toNanos(50);

        // A callback on the connection 50 ms before the wait: warm, so 100 ms of silence stalls.
        HttpEngineTransport.EngineCall warm = new HttpEngineTransport.EngineCall("https://origin.test/a", null, liveness, 100L);
        assertThrows(Http3.EngineStalledException.class, () -> warm.awaitResponse(10_000L));
        // Another origin has no recent callback: cold, so only the header budget ends the wait.
        HttpEngineTransport.EngineCall cold = new HttpEngineTransport.EngineCall("https://other.test/a", null, liveness, 100L);
        assertThrows(Http3.EngineHeaderTimeoutException.class, () -> cold.awaitResponse(300L));
    }

    /** Starts a GET on the stand-in engine and returns its body stream, with a 300 ms read timeout. */
    private InputStream engineBody(HttpEngineTransport.Clock clock) throws IOException {
        String url = server.url("/").toString();
        HttpEngineTransport.EngineCall call = new HttpEngineTransport.EngineCall(url, null, new HttpEngineTransport.Liveness(clock), 100L);
        HttpEngine engine = new HttpEngine.Builder(RuntimeEnvironment.getApplication()).build();
        call.start(engine.newUrlRequestBuilder(url, Executors.newSingleThreadExecutor(), call).build());
        call.awaitResponse(0L);
        return call.bodyStream(300);
    }

    private static void drain(InputStream body) throws IOException {
        byte[] chunk = new byte[4096];
        while (body.read(chunk) != -1) {
            // Reads on until the end or a failure.
        }
    }

    @Test
    public void bodyReadTimeoutSuspendsAndSuspensionTurnsSilenceIntoAStall() throws Exception {
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2048])).throttleBody(1024, 2, TimeUnit.SECONDS));
        }
        StepClock clock = new StepClock();

        // Not suspended: silence longer than the 100 ms stall threshold runs into the read timeout.
        InputStream first = engineBody(clock);
        SocketTimeoutException timeout = assertThrows(SocketTimeoutException.class, () -> drain(first));
        assertEquals("HttpEngine read timeout", timeout.getMessage());
        // Suspended by that timeout: the same silence is a stall after 100 ms.
        InputStream second = engineBody(clock);
        assertThrows(Http3.EngineStalledException.class, () -> drain(second));
    }
}
