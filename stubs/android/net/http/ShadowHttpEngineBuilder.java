/*
 * A stand-in for Android's HttpEngine, for Robolectric runs only. HttpEngine.Builder loads the
 * native Cronet engine, which has no library for the JVM; this shadow, registered in
 * robolectric.properties, hands the builder a delegate whose engine runs each UrlRequest as a
 * StandInUrlRequest: a real GET done by a plain OkHttpClient.
 */
package android.net.http;

import android.content.Context;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected static IHttpEngineBuilder createBuilderDelegate(Context context) {
        return new StandInBuilder();
    }

    /** Takes the settings and ignores them: the stand-in has no cache, QUIC or HTTP/2 of its own. */
    static final class StandInBuilder extends IHttpEngineBuilder {
        @Override
        public IHttpEngineBuilder setStoragePath(String value) {
            return this;
        }

        @Override
        public IHttpEngineBuilder setEnableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public IHttpEngineBuilder setEnableQuic(boolean value) {
            return this;
        }

        @Override
        public IHttpEngineBuilder setEnableHttp2(boolean value) {
            return this;
        }

        @Override
        public HttpEngine build() {
            return new StandInEngine();
        }

        /**
         * The real builder accepts key pins, QUIC hints, Brotli, a user agent and the option
         * objects, and reports a default user agent. This stub throws
         * UnsupportedOperationException for each of these calls.
         */
        @Override
        public IHttpEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Instant expiration) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setEnablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setEnableBrotli(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setUserAgent(String userAgent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDefaultUserAgent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setQuicOptions(QuicOptions options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setDnsOptions(DnsOptions options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IHttpEngineBuilder setConnectionMigrationOptions(ConnectionMigrationOptions options) {
            throw new UnsupportedOperationException();
        }
    }

    /** One OkHttpClient with redirects off and no timeouts, and daemon IO threads, per engine. */
    static final class StandInEngine extends HttpEngine {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        private final ExecutorService io = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-httpengine-io");
            t.setDaemon(true);
            return t;
        });

        @Override
        public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
            return new StandInUrlRequest.Builder(url, executor, callback, client, io);
        }

        /**
         * The real engine's shutdown stops the engine and openConnection returns a connection; in
         * this stub these and the other engine methods below throw UnsupportedOperationException.
         */
        @Override
        public void shutdown() {
            throw new UnsupportedOperationException();
        }

        @Override
        public URLConnection openConnection(URL url) {
            throw new UnsupportedOperationException();
        }

        @Override
        public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BidirectionalStream.Builder newBidirectionalStreamBuilder(String url, Executor executor, BidirectionalStream.Callback callback) {
            throw new UnsupportedOperationException();
        }
    }
}
