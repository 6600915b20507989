/*
 * The OkHttp interceptor that sends GET requests through HttpEngineTransport, and the helpers the
 * transport shares: the served-by tag, its exceptions, header and protocol mapping, connection
 * keys, redirect rules and the suspension that follows a body read timeout. Requests the engine
 * doesn't take, and those whose engine attempt stalled or timed out waiting for headers, go on
 * through OkHttp's own stack.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** Add to an OkHttpClient with {@code addInterceptor(Http3.create(context, logger))}. */
public final class Http3 implements Interceptor {

    /** How long the engine is left out after a body read timed out on it. */
    static final long SUSPEND_NANOS = TimeUnit.SECONDS.toNanos(60);

    /** The suspension is shared by every transport, as a timed-out engine read is. */
    private static volatile boolean suspended;
    private static volatile long suspendedAtNanos;
    private static volatile Logger logger;

    private final Transport transport;

    /** Runs one GET and returns its response, or throws without having called OkHttp's stack. */
    interface Transport {
        Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call coreCall) throws IOException;
    }

    /** Request tag marking a response that HttpEngine served. */
    public static final class ServedByEngine {
        public static final ServedByEngine TAG = new ServedByEngine();

        private ServedByEngine() {
        }
    }

    /** The engine went silent on a connection that had just been active. */
    static final class EngineStalledException extends IOException {
        EngineStalledException(String message) {
            super(message);
        }
    }

    /** No response headers within the connect plus read budget. */
    static final class EngineHeaderTimeoutException extends SocketTimeoutException {
        EngineHeaderTimeoutException(String message) {
            super(message);
        }
    }

    private Http3(Transport transport) {
        this.transport = transport;
    }

    /** Builds the HttpEngine transport once; the interceptor keeps it for every request. */
    public static Http3 create(Context context, Logger logger) {
        Http3.logger = logger;
        return new Http3(HttpEngineTransport.create(context, logger));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!"GET".equals(request.method()) || isStallConfirmed(System.nanoTime())) {
            return chain.proceed(request);
        }
        try {
            return transport.execute(request, chain.connectTimeoutMillis(), chain.readTimeoutMillis(), chain.call());
        } catch (EngineStalledException | EngineHeaderTimeoutException e) {
            // The engine request has been cancelled; OkHttp gets one try of its own.
            return chain.proceed(request);
        }
    }

    static void logProtocol(String engine, String protocol, HttpUrl url, int code) {
        logger.info(engine + " served " + url.host() + " over " + protocol + " with status " + code);
    }

    /** The engine's headers in their order, repeats kept. */
    static Headers responseHeaders(List<Map.Entry<String, String>> entries) {
        Headers.Builder headers = new Headers.Builder();
        for (Map.Entry<String, String> entry : entries) {
            headers.addUnsafeNonAscii(entry.getKey(), entry.getValue());
        }
        return headers.build();
    }

    static Protocol protocolFor(String negotiated) {
        if (negotiated == null) {
            return Protocol.HTTP_1_1;
        }
        if (negotiated.startsWith("h3") || negotiated.startsWith("quic")) {
            return Protocol.QUIC;
        }
        if (negotiated.equals("h2")) {
            return Protocol.HTTP_2;
        }
        return negotiated.equals("http/1.0") ? Protocol.HTTP_1_0 : Protocol.HTTP_1_1;
    }

    /** Scheme, host and port, so URLs of one origin share a key; an unparsable URL is its own key. */
    static String connectionKey(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed == null ? url : parsed.scheme() + "://" + parsed.host() + ":" + parsed.port();
    }

    /** The host alone, as paths and queries may carry tokens. */
    static String safeHost(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed == null ? "unparsable URL" : parsed.host();
    }

    /** Null when the hop is allowed; refused are non-http(s) targets and https to http. */
    static IOException redirectError(String from, String to) {
        HttpUrl source = HttpUrl.parse(from);
        HttpUrl target = HttpUrl.parse(to);
        if (target == null || (source != null && source.isHttps() && !target.isHttps())) {
            return new IOException("HttpEngine refused redirect from " + safeHost(from) + " to " + safeHost(to));
        }
        return null;
    }

    static void suspendAfterBodyTimeout(long nowNanos) {
        suspendedAtNanos = nowNanos;
        suspended = true;
    }

    /** Whether nowNanos lies in the suspension window; subtraction keeps this right across wraps. */
    static boolean isStallConfirmed(long nowNanos) {
        long since = nowNanos - suspendedAtNanos;
        return suspended && since >= 0 && since < SUSPEND_NANOS;
    }
}
