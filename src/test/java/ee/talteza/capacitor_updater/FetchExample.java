/*
 * The example host: Robolectric stands in for the Android app that adds Http3 to its OkHttpClient.
 * Run it with: mvn -q test -Dtest=FetchExample -Durls=URL1,URL2
 */
package ee.talteza.capacitor_updater;

import android.content.Context;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Context that Http3.create needs, so this check can run on a
 * desktop JVM against real servers.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchExample {

    @Test
    public void fetch() {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(Http3.create(context, new Logger("FetchExample")))
                .build();
        // The urls property is split on commas, and any empty entry is skipped, whether it comes
        // from a missing property or a doubled comma.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty()) {
                continue;
            }
            // Try-with-resources closes each response, even when reading its body fails.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                long bytes = 0;
                // The body is drained and counted in 8192-byte chunks, so the byte count is what
                // was delivered after any decoding, not the Content-Length header.
                InputStream body = response.body().byteStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = body.read(chunk)) != -1; ) {
                    bytes += n;
                }
                // response.request() is the request of the last hop. It carries the ServedByEngine
                // tag when Http3 served it, and its URL shows where any redirects ended.
                System.out.println(url + ": " + response.code() + " " + response.message()
                        + ", " + response.protocol()
                        + ", served by engine: " + (response.request().tag(Http3.ServedByEngine.class) != null)
                        + ", final URL " + response.request().url()
                        + ", Content-Type " + response.header("Content-Type")
                        + ", Content-Length " + response.body().contentLength()
                        + ", " + bytes + " body bytes");
            } catch (Exception e) {
                // A failure is printed rather than thrown, so one bad URL doesn't stop the rest.
                System.out.println(url + ": " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
