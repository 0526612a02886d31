/*
 * Runs a ProxyRelay on a local port as an OkHttp client's SOCKS proxy and points it at a
 * microsocks upstream that requires a login. Requests must reach the target through it, fail with
 * a wrong password, and still reach the target once the upstream is cleared.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class ProxyRelayTest {
    @Test
    void connectionsGoThroughTheChosenUpstreamWithItsLogin() throws Exception {
        // Resources close in reverse order: relay, then upstream, then target.
        try (MockWebServer target = new MockWebServer();
             Microsocks upstream = new Microsocks("user", "secret");
             ProxyRelay relay = new ProxyRelay("Test")) {
            target.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody("hello");
                }
            });
            // Without retries a failed call surfaces as a single IOException instead of being
            // tried again.
            OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), relay.getPort())))
                    .build();
            Request request = new Request.Builder().url(target.url("/")).build();

            relay.setProxy(upstream.endpoint);
            try (Response response = client.newCall(request).execute()) {
                assertEquals("hello", response.body().string());
            }

            // Evicting pooled connections forces the next call to open a new connection, which
            // then goes through the newly set upstream.
            client.connectionPool().evictAll();
            relay.setProxy(ProxyEndpoint.parse(upstream.endpoint.hostPort() + ":user:wrong"));
            assertThrows(IOException.class, () -> client.newCall(request).execute());
            // Still one request, so the call with the wrong password never reached the target.
            assertEquals(1, target.getRequestCount());

            // With no upstream set, the test expects the relay still to carry the request to the
            // target.
            relay.setProxy(null);
            try (Response response = client.newCall(request).execute()) {
                assertEquals("hello", response.body().string());
            }
        }
    }
}
