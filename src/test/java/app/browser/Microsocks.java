/*
 * Starts a microsocks SOCKS5 server on a loopback port, with a login when a username is given, and
 * exposes it as a ProxyEndpoint in the host:port[:user:pass] form. The constructor returns only
 * after a TCP connect to that port succeeds; close stops the process.
 */
package app.browser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Debian's microsocks on a free loopback port, as an upstream SOCKS5 proxy for the tests. */
final class Microsocks implements AutoCloseable {
    final ProxyEndpoint endpoint;
    private final Process process;

    Microsocks(String username, String password) throws IOException, InterruptedException {
        int port;
        // Binding port 0 lets the system pick a free port; the probe is closed so the server
        // process can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("microsocks", "-i", "127.0.0.1", "-p", Integer.toString(port)));
        // A null username means no -u/-P options and an endpoint without a login.
        if (username != null) {
            command.addAll(List.of("-u", username, "-P", password));
        }
        // Output is discarded so a full pipe can never block the process.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        endpoint = ProxyEndpoint.parse("127.0.0.1:" + port + (username == null ? "" : ":" + username + ":" + password));
        // Polls every 100 ms; the connect failing on attempt 51 is rethrown, so the wait gives up
        // after 52 tries, about five seconds.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (attempt > 50) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
