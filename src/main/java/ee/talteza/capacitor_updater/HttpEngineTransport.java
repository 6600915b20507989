/*
 * Runs GET requests through Android's HttpEngine and turns the result into an OkHttp Response
 * whose body is a blocking InputStream. execute builds a UrlRequest with an EngineCall as its
 * callback. Engine callbacks run on one daemon executor thread and only enqueue events: started,
 * read done, succeeded and failed. The caller's thread drains that queue, first in awaitResponse
 * for the headers and then in BodyStream for each body chunk. A Liveness object shared by every
 * call on the transport records when callbacks last fired per connection, and the stall check uses
 * it to cancel requests that go silent on a connection that had just been active. start must come
 * before awaitResponse, and the body stream only issues request.read after headers have arrived.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

/**
 * HTTP transport backed by Android's built-in {@code android.net.http.HttpEngine}, with QUIC
 * (HTTP/3) and HTTP/2 enabled. It serves plain GET requests and exposes the body as a blocking
 * stream over the engine's read callbacks.
 */
final class HttpEngineTransport implements Http3.Transport {

    /**
     * Size of the direct buffer handed to the engine; one engine read delivers at most this many
     * body bytes.
     */
    private static final int READ_BUFFER_BYTES = 32768;
    /**
     * Longest single queue wait, so OkHttp cancellation and the stall state are rechecked at least
     * this often.
     */
    private static final long POLL_MS = 50L;
    /**
     * Size cap passed to the engine's disk cache, 1 MiB.
     */
    private static final long STORAGE_BYTES = 1024L * 1024L;
    /** Upper bound for the header wait and for positive body read timeouts. */
    static final long MAX_HEADER_WAIT_MS = 600_000L;

    /** Directory for the engine's persistent storage, created under {@code noBackupFilesDir}. */
    static final String STORAGE_DIR = "capgo_httpengine";

    private final HttpEngine engine;
    /**
     * A single-thread executor, so callbacks for all requests on this transport run one at a time
     * in order.
     */
    private final Executor callbackExecutor;
    /**
     * Shared by every EngineCall this transport creates, so callbacks from one request count as
     * recent activity on that connection for later requests.
     */
    private final Liveness liveness = new Liveness();

    /** Tracks per-connection callback activity for the stall watchdog. */
    static final class Liveness {
        /**
         * Stays false until the first mark; until then lastNanos() is 0, and pollOrDetectStall
         * uses its own start time instead.
         */
        private volatile boolean seen;
        private final AtomicLong lastNanos = new AtomicLong();
        /**
         * Keyed by the connection key string; entries are overwritten on each mark and never
         * removed.
         */
        private final ConcurrentHashMap<String, Long> hostNanos = new ConcurrentHashMap<>();
        final Clock clock;

        Liveness(Clock clock) {
            this.clock = clock;
        }

        Liveness() {
            this(SYSTEM_CLOCK);
        }

        /**
         * Updates the global and per-connection timestamps together; EngineCall always calls this
         * while holding the Liveness monitor, so a mark and the event queued after it are seen as
         * one step.
         */
        void mark(String connection) {
            long now = clock.nanoTime();
            lastNanos.set(now);
            hostNanos.put(connection, now);
            seen = true;
        }

        /** Last activity time seen on the given connection, or null if none. */
        Long lastNanos(String connection) {
            return hostNanos.get(connection);
        }

        boolean seen() {
            return seen;
        }

        long lastNanos() {
            return lastNanos.get();
        }
    }

    /** Monotonic clock and timed queue poll used by the stall watchdog. */
    interface Clock {
        long nanoTime();

        /**
         * Because the timed wait sits behind the same interface as nanoTime, a Clock other than
         * SYSTEM_CLOCK controls both the time source and the waiting.
         */
        Object poll(BlockingQueue<Object> events, long pollMs) throws InterruptedException;
    }

    static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public Object poll(BlockingQueue<Object> events, long pollMs) throws InterruptedException {
            return events.poll(pollMs, TimeUnit.MILLISECONDS);
        }
    };

    private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
        this.engine = engine;
        this.callbackExecutor = callbackExecutor;
    }

    /** Builds an engine with QUIC and HTTP/2 enabled and a small disk cache. */
    static Http3.Transport create(Context context, Logger logger) {
        File storage = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
        // The isDirectory check comes first because mkdirs returns false for a directory that
        // already exists, which would otherwise throw here.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IllegalStateException("cannot create " + storage.getAbsolutePath());
        }
        // HTTP_CACHE_DISK_NO_HTTP gives the engine disk storage that excludes HTTP response data,
        // so response bodies are never served from this cache.
        HttpEngine engine = new HttpEngine.Builder(context)
                .setStoragePath(storage.getAbsolutePath())
                .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
                .setEnableQuic(true)
                .setEnableHttp2(true)
                .build();
        // The daemon flag keeps this callback thread from holding the process open. It is never
        // shut down and lives as long as the transport.
        ExecutorService executor = Executors.newSingleThreadExecutor(
                r -> {
                    Thread t = new Thread(r, "capgo-httpengine");
                    t.setDaemon(true);
                    return t;
                });
        return new HttpEngineTransport(engine, executor);
    }

    @Override
    public Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call coreCall) throws IOException {
        // A 500 ms stall threshold: silence longer than this on a warm connection counts as a
        // stall.
        EngineCall call = new EngineCall(request.url().toString(), coreCall, liveness, 500L);
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(request.url().toString(), callbackExecutor, call);
        // The method is always GET. Only the URL and headers of the OkHttp request are copied, and
        // any request body is ignored.
        builder.setHttpMethod("GET");
        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            builder.addHeader(headers.name(i), headers.value(i));
        }
        // Callbacks may start on the executor as soon as this returns; they only enqueue, so
        // nothing is lost before awaitResponse runs.
        call.start(builder.build());

        // For example, connect 10000 and read 30000 give a 40000 ms header budget, while a zero
        // for either gives no deadline. Failures here are thrown before the try block, and the
        // engine request has already ended or been cancelled by then.
        UrlResponseInfo info = call.awaitResponse(headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs));
        // A runtime failure while building the response cancels the in-flight request; on
        // success the body stream owns it and cancels it on an early close.
        try {
            String engineProtocol = info.getNegotiatedProtocol();
            Http3.logProtocol("HttpEngine", engineProtocol, request.url(), info.getHttpStatusCode());

            Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
            String contentType = responseHeaders.get("Content-Type");
            String lengthHeader = responseHeaders.get("Content-Length");
            // -1 tells OkHttp the length is unknown; a missing or malformed Content-Length header
            // also leaves it at -1, as does a Content-Encoding, since the engine decodes the body
            // and the header gives the encoded size.
            long contentLength = -1L;
            if (lengthHeader != null && responseHeaders.get("Content-Encoding") == null) {
                try {
                    contentLength = Long.parseLong(lengthHeader.trim());
                } catch (NumberFormatException ignored) {
                    contentLength = -1L;
                }
            }
            String message = info.getHttpStatusText();
            // The tag lets later code tell that this response came from HttpEngine rather than
            // OkHttp's own stack.
            Request.Builder observedRequest = request.newBuilder().tag(Http3.ServedByEngine.class, Http3.ServedByEngine.TAG);
            String finalUrl = info.getUrl();
            // After redirects the engine reports the final URL, and the response's request is
            // rewritten to it. If the URL can't be parsed, the original request URL is kept.
            if (finalUrl != null && !finalUrl.equals(request.url().toString())) {
                HttpUrl url = HttpUrl.parse(finalUrl);
                if (url != null) {
                    observedRequest.url(url);
                }
            }

            // From here the stream owns the engine request: reading drives it and an early close
            // cancels it.
            InputStream body = call.bodyStream(readTimeoutMs);
            BufferedSource source = Okio.buffer(Okio.source(body));
            ResponseBody bodyObj = ResponseBody.create(source, contentType == null ? null : MediaType.parse(contentType), contentLength);

            return new Response.Builder()
                    .request(observedRequest.build())
                    .protocol(Http3.protocolFor(engineProtocol))
                    .code(info.getHttpStatusCode())
                    .message(message == null ? "" : message)
                    .headers(responseHeaders)
                    .body(bodyObj)
                    .build();
        } catch (RuntimeException e) {
            // Cancel before rethrowing so a failed response build doesn't leave the engine
            // downloading a body nobody will read.
            call.cancel();
            throw e;
        }
    }

    /** Maps an HttpEngine exception to the closest java.net IOException. */
    static IOException translate(HttpException e) {
        // Only NetworkException carries an error code; any other HttpException becomes a plain
        // IOException with the original as cause.
        if (e instanceof NetworkException) {
            return networkError(((NetworkException) e).getErrorCode(), e.getMessage(), e);
        }
        return new IOException("HttpEngine request failed: " + e.getMessage(), e);
    }

    /**
     * Maps the engine's numeric error codes to java.net subclasses so callers that catch
     * UnknownHostException, ConnectException or SocketTimeoutException react as they would for
     * OkHttp. Unlisted codes return a plain IOException carrying the cause.
     */
    static IOException networkError(int errorCode, String message, Throwable cause) {
        String text = "HttpEngine request failed: " + message;
        IOException error;
        switch (errorCode) {
            case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                error = new UnknownHostException(text);
                break;
            case NetworkException.ERROR_CONNECTION_REFUSED:
                error = new ConnectException(text);
                break;
            case NetworkException.ERROR_TIMED_OUT:
            case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                error = new SocketTimeoutException(text);
                break;
            case NetworkException.ERROR_INTERNET_DISCONNECTED:
            case NetworkException.ERROR_NETWORK_CHANGED:
            case NetworkException.ERROR_CONNECTION_CLOSED:
            case NetworkException.ERROR_CONNECTION_RESET:
            case NetworkException.ERROR_ADDRESS_UNREACHABLE:
            case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
                error = new SocketException(text);
                break;
            default:
                return new IOException(text, cause);
        }
        // These subclasses have no message-and-cause constructor, so the cause is attached
        // afterwards.
        if (cause != null) {
            error.initCause(cause);
        }
        return error;
    }

    /** Connect plus read timeout, capped; zero (no limit) when either timeout is unset. */
    static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
        // A non-positive timeout means unlimited, and 0 makes next wait with no deadline.
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
            return 0L;
        }
        // Summed as long so large ints can't overflow. For example, 500000 plus 200000 is 700000,
        // which is capped to 600000.
        return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + readTimeoutMs);
    }

    /** Positive read timeouts are capped; zero or negative means a blocking read with no timeout. */
    static int bodyReadTimeoutMs(int readTimeoutMs) {
        // For example, 900000 becomes 600000 and -5 becomes 0; the cap keeps the result within int
        // range.
        return readTimeoutMs <= 0 ? 0 : (int) Math.min(MAX_HEADER_WAIT_MS, readTimeoutMs);
    }

    /** One logical GET: queues engine callbacks and follows allowed redirects. */
    static final class EngineCall implements UrlRequest.Callback {
        /**
         * Completion marker, compared by identity.
         */
        private static final Object SUCCEEDED = new Object();
        /**
         * Unbounded, so the engine's callback thread never blocks when offering an event.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        private final String url;
        private final okhttp3.Call call;
        private final Liveness liveness;
        private final long stallNanos;
        /**
         * Written by the caller in start and read by cancel from any thread.
         */
        private volatile UrlRequest request;
        /**
         * currentUrl and currentConnection change on the callback thread during redirects and are
         * read while marking liveness and judging warmth.
         */
        private volatile String currentUrl;
        private volatile String currentConnection;
        /**
         * Set before cancelling a rejected redirect so that onCanceled reports this error instead
         * of a generic "Canceled".
         */
        private volatile IOException redirectError;
        /**
         * The warmth fields, hopStartNanos and redirected are guarded by the Liveness monitor.
         */
        private boolean warmDecided;
        private boolean hopWarm;
        private long warmHopStart;
        /**
         * Start time of the latest redirect hop; once redirected, header stalls are measured from
         * here instead of from when the wait began.
         */
        private long hopStartNanos;
        private boolean redirected;

        EngineCall(String url, okhttp3.Call call, Liveness liveness, long stallMs) {
            this.url = url;
            this.currentUrl = url;
            this.currentConnection = Http3.connectionKey(url);
            this.call = call;
            this.liveness = liveness;
            this.stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
        }

        EngineCall(String url, okhttp3.Call call) {
            this(url, call, new Liveness(), 500L);
        }

        void start(UrlRequest request) {
            // The request is stored before start so cancel can reach it even if a callback or
            // cancellation comes immediately.
            this.request = request;
            request.start();
        }

        @Override
        public void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo info, String newLocationUrl) {
            synchronized (liveness) {
                // The redirect response came over the old connection, so that connection is marked
                // before switching.
                liveness.mark(currentConnection);
            }
            IOException error = Http3.redirectError(currentUrl, newLocationUrl);
            // Http3.redirectError vetoes the hop. The error is stored first, then cancel triggers
            // onCanceled, which enqueues it as the failure.
            if (error != null) {
                this.redirectError = error;
                urlRequest.cancel();
                return;
            }
            currentUrl = newLocationUrl;
            synchronized (liveness) {
                // The new connection key, hop start and warmth are set together under the monitor
                // so a concurrent stall check never sees a mix of old and new hop state.
                currentConnection = Http3.connectionKey(newLocationUrl);
                hopStartNanos = liveness.clock.nanoTime();
                redirected = true;
                decideHopWarmth(hopStartNanos);
            }
            // Followed only after the hop state is updated, so callbacks from the new hop mark the
            // new connection.
            urlRequest.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest urlRequest, UrlResponseInfo info) {
            publish(new Started(info));
        }

        @Override
        public void onReadCompleted(UrlRequest urlRequest, UrlResponseInfo info, ByteBuffer buffer) {
            publish(new ReadDone(buffer));
        }

        @Override
        public void onSucceeded(UrlRequest urlRequest, UrlResponseInfo info) {
            publish(SUCCEEDED);
        }

        @Override
        public void onFailed(UrlRequest urlRequest, UrlResponseInfo info, HttpException exception) {
            publish(new Failed(HttpEngineTransport.translate(exception)));
        }

        @Override
        public void onCanceled(UrlRequest urlRequest, UrlResponseInfo info) {
            IOException redirectError = this.redirectError;
            // Unlike publish, this does not mark liveness, because a local cancel is not network
            // progress.
            events.offer(new Failed(redirectError == null ? new IOException("Canceled") : redirectError));
        }

        private void publish(Object event) {
            // Marking and enqueuing under one monitor is what pollOrDetectStall relies on to avoid
            // reporting a stall while an event is on its way.
            synchronized (liveness) {
                liveness.mark(currentConnection);
                events.offer(event);
            }
        }

        /** Blocks until the next event or {@code timeoutMs} elapses. */
        private Object next(long timeoutMs, boolean waitingForHeaders) throws IOException {
            Clock clock = liveness.clock;
            final long now;
            synchronized (liveness) {
                // now is taken once and used as the stall reference for this whole wait; before
                // any redirect, warmth is judged against it.
                now = clock.nanoTime();
                if (!redirected) {
                    decideHopWarmth(now);
                }
            }
            // A non-positive timeout means no deadline; only cancellation, stall detection or an
            // event ends the wait.
            long deadline = timeoutMs <= 0 ? Long.MAX_VALUE : now + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            try {
                while (true) {
                    // The OkHttp Call is checked on every loop, so a cancel from OkHttp takes
                    // effect within about POLL_MS.
                    if (call != null && call.isCanceled()) {
                        cancel();
                        throw new IOException("Canceled");
                    }
                    Object detected = pollOrDetectStall(now, waitingForHeaders);
                    if (detected != null) {
                        return detected;
                    }
                    long remainingNanos;
                    synchronized (liveness) {
                        // With no deadline, remaining is fixed at POLL_MS, so the loop keeps
                        // polling in 50 ms steps.
                        remainingNanos = timeoutMs <= 0
                                ? TimeUnit.MILLISECONDS.toNanos(POLL_MS)
                                : deadline - clock.nanoTime();
                        if (remainingNanos <= 0) {
                            // Once the deadline passes, one last non-blocking poll runs; a null
                            // result is treated by callers as a timeout.
                            return events.poll();
                        }
                    }
                    // Rounds up to whole milliseconds and clamps to 1..POLL_MS. For example,
                    // 1_200_000 ns remaining gives (1_200_000 + 999_999) / 1_000_000 = 2 ms.
                    long wait = Math.min(POLL_MS, Math.max(1L, (remainingNanos + 999_999L) / 1_000_000L));
                    Object event = clock.poll(events, wait);
                    if (event != null) {
                        return event;
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the engine request is cancelled before
                // reporting InterruptedIOException.
                Thread.currentThread().interrupt();
                cancel();
                throw new InterruptedIOException("interrupted");
            }
        }

        /**
         * Drains delivered events and the stall decision as one monitor observation. A callback
         * marks liveness under the same monitor before queueing its event, so either it is already
         * deliverable here or its timestamp prevents a false stall.
         */
        private Object pollOrDetectStall(long now, boolean waitingForHeaders) throws Http3.EngineStalledException {
            long stallMs;
            synchronized (liveness) {
                Object event = events.poll();
                if (event != null) {
                    return event;
                }
                long wallNow = liveness.clock.nanoTime();
                // Global last callback time; if nothing has been seen yet, the wait's start time
                // stands in.
                long lastSeen = liveness.seen() ? liveness.lastNanos() : now;
                // After a redirect, silence is measured from the start of the current hop.
                long stallStart = redirected ? hopStartNanos : now;
                // Warmth is recomputed when it hasn't been decided or the reference start time has
                // moved, for example after a redirect.
                if (!warmDecided || warmHopStart != stallStart) {
                    decideHopWarmth(stallStart);
                }
                // While waiting for headers, only a warm hop can stall, meaning its connection had
                // a callback shortly before the hop began. Body reads instead defer to
                // Http3.isStallConfirmed.
                boolean stalled = waitingForHeaders ? hopWarm : Http3.isStallConfirmed(wallNow);
                // Takes the later of the last callback and the wait start, using a subtraction
                // that stays correct if nanoTime wraps.
                long last = lastSeen - now >= 0 ? lastSeen : now;
                // With the 500 ms threshold, a stalled wait whose last callback was 300 ms ago
                // keeps waiting; at 700 ms it throws, reporting 700 ms.
                if (!stalled || wallNow - last < stallNanos) {
                    return null;
                }
                stallMs = TimeUnit.NANOSECONDS.toMillis(wallNow - last);
            }
            // Cancel runs outside the monitor so the engine's cancel path can't block on a lock
            // held here.
            cancel();
            throw new Http3.EngineStalledException("HttpEngine made no progress for " + stallMs + " ms on " + Http3.safeHost(url));
        }

        private void decideHopWarmth(long stallStart) {
            // A hop is warm if its connection produced a callback within stallNanos before
            // stallStart and not after it. With stallStart at 10000 ms and 500 ms: 9700 is warm,
            // 9400 is cold, and 10100 is cold. The subtractions keep this correct across nanoTime
            // wraparound.
            Long hostLastSeen = liveness.lastNanos(currentConnection);
            hopWarm = hostLastSeen != null
                    && hostLastSeen - (stallStart - stallNanos) >= 0
                    && stallStart - hostLastSeen >= 0;
            warmHopStart = stallStart;
            warmDecided = true;
        }

        /** Returns the response info once headers arrive, or raises the failure or a header timeout. */
        UrlResponseInfo awaitResponse(long headerWaitMs) throws IOException {
            // next returns Started or Failed from the engine, or null once the header budget runs
            // out.
            Object event = next(headerWaitMs, true);
            if (event instanceof Started) {
                return ((Started) event).info;
            }
            if (event instanceof Failed) {
                throw ((Failed) event).error;
            }
            // Any other result, including a null after the deadline, cancels the request and is
            // reported as a header timeout.
            cancel();
            throw new Http3.EngineHeaderTimeoutException("HttpEngine timeout waiting for response headers from " + Http3.safeHost(url));
        }

        /** A blocking {@link InputStream} over the decoded body. */
        InputStream bodyStream(int readTimeoutMs) {
            return new BodyStream(readTimeoutMs);
        }

        void cancel() {
            UrlRequest request = this.request;
            // Does nothing before start or once the engine reports the request done.
            if (request != null && !request.isDone()) {
                request.cancel();
            }
        }

        private static final class Started {
            final UrlResponseInfo info;
            Started(UrlResponseInfo info) {
                this.info = info;
            }
        }

        private static final class ReadDone {
            final ByteBuffer buffer;
            ReadDone(ByteBuffer buffer) {
                this.buffer = buffer;
            }
        }

        private static final class Failed {
            final IOException error;
            Failed(IOException error) {
                this.error = error;
            }
        }

        private final class BodyStream extends InputStream {
            /**
             * One direct buffer is reused for every engine read. Its limit starts at 0, so the
             * first read finds it empty and asks the engine for data.
             */
            private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
            private final int readTimeoutMs;
            private boolean done;
            private boolean closed;

            BodyStream(int readTimeoutMs) {
                this.readTimeoutMs = bodyReadTimeoutMs(readTimeoutMs);
                ((Buffer) buffer).limit(0);
            }

            @Override
            public int read() throws IOException {
                // Delegates to the array read and widens the byte to an unsigned 0..255 int.
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] dst, int offset, int length) throws IOException {
                if (closed) {
                    throw new IOException("closed");
                }
                // A zero-length read returns at once and never issues an engine read.
                if (length == 0) {
                    return 0;
                }
                while (!buffer.hasRemaining()) {
                    if (done) {
                        return -1;
                    }
                    // Events already queued, such as success after the last chunk or a failure,
                    // are taken before a new read is issued.
                    Object event = events.poll();
                    if (event == null) {
                        ((Buffer) buffer).clear();
                        try {
                            // The engine fills this buffer and reports through onReadCompleted;
                            // the buffer must not be touched until that ReadDone arrives.
                            request.read(buffer);
                        } catch (IllegalStateException readRejected) {
                            // If the engine rejects the read, the code waits up to POLL_MS for a
                            // queued terminal event that explains it, and only then fails with the
                            // rejection.
                            event = events.poll();
                            if (event == null) {
                                try {
                                    event = liveness.clock.poll(events, POLL_MS);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    done = true;
                                    ((Buffer) buffer).limit(0);
                                    cancel();
                                    throw new InterruptedIOException("interrupted");
                                }
                            }
                            if (event == null) {
                                done = true;
                                ((Buffer) buffer).limit(0);
                                throw new IOException("HttpEngine read failed: " + readRejected.getMessage(), readRejected);
                            }
                        }
                        if (event == null) {
                            // After a read is issued, its outcome is awaited with the body read
                            // timeout; a null result means the timeout expired.
                            event = next(readTimeoutMs, false);
                        }
                    }
                    if (event instanceof ReadDone) {
                        ((Buffer) buffer).flip();
                    } else if (event == SUCCEEDED) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                    } else if (event instanceof Failed) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                        throw ((Failed) event).error;
                    } else {
                        // Reached when next returns null: the request is cancelled and Http3 is
                        // told when the body read timed out.
                        done = true;
                        ((Buffer) buffer).limit(0);
                        cancel();
                        Http3.suspendAfterBodyTimeout(liveness.clock.nanoTime());
                        throw new SocketTimeoutException("HttpEngine read timeout");
                    }
                }
                int n = Math.min(length, buffer.remaining());
                buffer.get(dst, offset, n);
                return n;
            }

            @Override
            public int available() {
                // Counts only bytes already in hand and never blocks or asks the engine for more.
                return buffer.remaining();
            }

            @Override
            public void close() {
                // Idempotent. The engine request is cancelled only if the body hasn't finished, so
                // closing early stops the download.
                if (!closed) {
                    closed = true;
                    if (!done) {
                        cancel();
                    }
                }
            }
        }
    }
}
