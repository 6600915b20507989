/*
 * A stand-in for Android's HttpEngine, for Robolectric runs only: a UrlRequest whose request is
 * done by a plain OkHttpClient on the stand-in engine's IO threads, every callback run on the
 * caller's executor. It sits in android.net.http because UrlRequest's constructors are
 * package-private. A 3xx with Location waits for followRedirect or cancel; each read fills the
 * caller's buffer from the body; exactly one of onSucceeded, onFailed and onCanceled ends it.
 */
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class StandInUrlRequest extends UrlRequest {

    private final OkHttpClient client;
    private final ExecutorService io;
    private final Executor executor;
    private final Callback callback;
    private final String method;
    private final Headers headers;
    private final List<String> urlChain = new ArrayList<>();
    /** Guarded by this: the running OkHttp call, the current hop's response and the state flags. */
    private okhttp3.Call call;
    private Response response;
    private Info info;
    private String pendingRedirect;
    private boolean readAllowed;
    private boolean done;

    private StandInUrlRequest(Builder builder) {
        this.client = builder.client;
        this.io = builder.io;
        this.executor = builder.executor;
        this.callback = builder.callback;
        this.method = builder.method;
        this.headers = builder.headers.build();
        urlChain.add(builder.url);
    }

    @Override
    public void start() {
        fetch(urlChain.get(0));
    }

    @Override
    public void followRedirect() {
        String next;
        synchronized (this) {
            if (pendingRedirect == null || done) {
                throw new IllegalStateException("No redirect to follow");
            }
            next = pendingRedirect;
            pendingRedirect = null;
            urlChain.add(next);
        }
        fetch(next);
    }

    @Override
    public void read(ByteBuffer buffer) {
        Response current;
        synchronized (this) {
            // The real request requires a direct ByteBuffer. This stub takes any buffer without
            // checking.
            if (!readAllowed || done) {
                throw new IllegalStateException("No read allowed now");
            }
            readAllowed = false;
            current = response;
        }
        io.execute(() -> {
            int n;
            try {
                n = current.body().source().read(buffer);
            } catch (IOException | RuntimeException e) {
                fail(e);
                return;
            }
            if (n == -1) {
                current.close();
                finish(() -> callback.onSucceeded(this, info));
                return;
            }
            synchronized (this) {
                if (done) {
                    return;
                }
                readAllowed = true;
            }
            dispatch(() -> callback.onReadCompleted(this, info, buffer));
        });
    }

    @Override
    public void cancel() {
        finish(() -> callback.onCanceled(this, info));
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    private void fetch(String url) {
        io.execute(() -> {
            Response received;
            try {
                okhttp3.Call running;
                synchronized (this) {
                    if (done) {
                        return;
                    }
                    // Only the method and the headers are sent, never a body.
                    // setUploadDataProvider throws here, while the real builder accepts an upload.
                    running = client.newCall(new Request.Builder().url(url).headers(headers).method(method, null).build());
                    call = running;
                }
                received = running.execute();
            } catch (IOException | RuntimeException e) {
                fail(e);
                return;
            }
            String location = received.header("Location");
            Info receivedInfo = new Info(received, new ArrayList<>(urlChain));
            String target = null;
            synchronized (this) {
                if (done) {
                    received.close();
                    return;
                }
                response = received;
                info = receivedInfo;
                if (received.isRedirect() && location != null) {
                    HttpUrl resolved = received.request().url().resolve(location);
                    target = resolved == null ? location : resolved.toString();
                    pendingRedirect = target;
                } else {
                    readAllowed = true;
                }
            }
            if (target != null) {
                received.close();
                String hop = target;
                dispatch(() -> callback.onRedirectReceived(this, receivedInfo, hop));
            } else {
                dispatch(() -> callback.onResponseStarted(this, receivedInfo));
            }
        });
    }

    private void fail(Exception e) {
        // Only three kinds of cause get a specific code. Anything else, such as a reset
        // connection, becomes ERROR_OTHER, where the real engine has codes of its own, such as
        // ERROR_CONNECTION_RESET.
        int code = e instanceof UnknownHostException ? NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
                : e instanceof ConnectException ? NetworkException.ERROR_CONNECTION_REFUSED
                : e instanceof SocketTimeoutException ? NetworkException.ERROR_TIMED_OUT
                : NetworkException.ERROR_OTHER;
        finish(() -> callback.onFailed(this, info, new Failure(e, code)));
    }

    /** Ends the request once: stops its IO and runs the one terminal callback. */
    private void finish(Runnable terminal) {
        okhttp3.Call running;
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            running = call;
        }
        if (running != null) {
            running.cancel();
        }
        executor.execute(terminal);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a callback on the caller's executor; one that throws fails the request. */
    private void dispatch(Step step) {
        executor.execute(() -> {
            try {
                step.run();
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    static final class Builder extends UrlRequest.Builder {
        private final String url;
        private final Executor executor;
        private final Callback callback;
        private final OkHttpClient client;
        private final ExecutorService io;
        private final Headers.Builder headers = new Headers.Builder();
        private String method = "GET";

        Builder(String url, Executor executor, Callback callback, OkHttpClient client, ExecutorService io) {
            this.url = url;
            this.executor = executor;
            this.callback = callback;
            this.client = client;
            this.io = io;
        }

        @Override
        public UrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public UrlRequest.Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        @Override
        public UrlRequest build() {
            return new StandInUrlRequest(this);
        }

        /**
         * The real builder accepts cache, priority, executor, network and traffic-stats settings;
         * this stub throws UnsupportedOperationException for each of them.
         */
        @Override
        public UrlRequest.Builder setCacheDisabled(boolean disable) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setDirectExecutorAllowed(boolean allow) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder bindToNetwork(android.net.Network network) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsTag(int tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsUid(int uid) {
            throw new UnsupportedOperationException();
        }
    }

    /** One hop's response head as the served client reports it. */
    private static final class Info extends UrlResponseInfo {
        private final Response response;
        private final List<String> urlChain;

        Info(Response response, List<String> urlChain) {
            this.response = response;
            this.urlChain = urlChain;
        }

        @Override
        public String getUrl() {
            return response.request().url().toString();
        }

        @Override
        public List<String> getUrlChain() {
            return urlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return response.code();
        }

        @Override
        public String getHttpStatusText() {
            return response.message();
        }

        @Override
        public HeaderBlock getHeaders() {
            // As the engine does, the headers are those received, while a gzip body is decoded.
            Headers headers = response.networkResponse().headers();
            List<Map.Entry<String, String>> entries = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(headers.name(i), headers.value(i)));
            }
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    return entries;
                }

                // The real header block also returns the headers grouped by name; this stub
                // throws.
                @Override
                public Map<String, List<String>> getAsMap() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getNegotiatedProtocol() {
            return response.protocol().toString();
        }

        /**
         * The real response info reports whether it came from the cache and how many bytes were
         * received; this stub throws for both.
         */
        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Failure extends NetworkException {
        private final int errorCode;

        Failure(Exception cause, int errorCode) {
            super("Stand-in request failed: " + cause.getMessage(), cause);
            this.errorCode = errorCode;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * The real exception tells whether an immediate retry may succeed; this stub throws.
         */
        @Override
        public boolean isImmediatelyRetryable() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The real request reports its method, headers, priority, traffic-stats settings and status.
     * Each of these getters throws here.
     */
    @Override
    public String getHttpMethod() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HeaderBlock getHeaders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCacheDisabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectExecutorAllowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPriority() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getStatus(StatusListener listener) {
        throw new UnsupportedOperationException();
    }
}
