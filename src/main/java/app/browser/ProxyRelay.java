/*
 * Runs a loopback SOCKS5 server that accepts CONNECT requests and tunnels each one either straight
 * to the target or through an upstream SOCKS5 proxy. The route is chosen per connection from the
 * volatile proxy field. A daemon accept thread starts one thread per client. That thread
 * negotiates with the client, opens the upstream socket, then copies download traffic itself while
 * a second thread copies upload traffic. Every live client and upstream socket is kept in a shared
 * concurrent set, so setProxy and close can tear them all down from another thread.
 */
package app.browser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local SOCKS5 relay on loopback.
 *
 * <p>Each accepted connection is forwarded upstream through the configured SOCKS5 proxy,
 * or directly when no proxy is set.</p>
 */
final class ProxyRelay implements AutoCloseable {
    private final String name;
    private final ServerSocket serverSocket;
    /**
     * Holds both the client and the upstream sockets of live connections; handleClient removes
     * them in its finally block.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Read once per connection in handleClient; null means connect directly.
     */
    private volatile ProxyEndpoint proxy;

    ProxyRelay(String name) throws IOException {
        this.name = name;
        // Port 0 lets the operating system pick a free port, which getPort reports; binding to the
        // loopback address accepts only local connections.
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "browser-proxy-relay");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Returns false and changes nothing when the new endpoint equals the current one, including
     * when both are null; otherwise it swaps the route, logs it, drops every tracked connection
     * and returns true.
     */
    boolean setProxy(ProxyEndpoint proxy) {
        if (Objects.equals(this.proxy, proxy)) {
            return false;
        }
        this.proxy = proxy;
        AuthLog.log(name + " proxy: " + (proxy == null ? "none" : proxy.hostPort()));
        /*
         * Close every open connection so that no tunnel stays open on the previous route.
         */
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        return true;
    }

    private void acceptLoop() {
        // The loop ends through close(): closing the server socket makes accept throw, and the
        // loop then returns.
        while (!serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException exception) {
                return;
            }
            Thread thread = new Thread(() -> handleClient(client), "browser-proxy-connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * The client is registered before any I/O, so setProxy or close can cut it off even
     * mid-handshake; the finally block always unregisters and closes both ends.
     */
    private void handleClient(Socket client) {
        Socket upstream = null;
        sockets.add(client);
        try {
            // The 15 second read timeout guards only the handshake; it is cleared once the tunnel
            // is up, so idle tunnels are not cut.
            client.setSoTimeout(15_000);
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();

            // The greeting is version, method count, then that many method bytes; the methods are
            // read and discarded, and the reply picks no authentication (method 0).
            if (input.readUnsignedByte() != 5) {
                return;
            }
            input.readFully(new byte[input.readUnsignedByte()]);
            output.write(new byte[] {5, 0});

            // The request header is version, command, reserved byte and address type; command 1 is
            // CONNECT.
            byte[] request = new byte[4];
            input.readFully(request);
            if (request[0] != 5 || request[1] != 1) {
                sendReply(output, 7); // only CONNECT is supported
                return;
            }

            String host = readAddress(input, request[3]);
            int port = input.readUnsignedShort();
            // An unknown address type makes readAddress return null, which is answered with status
            // 8, the SOCKS5 code for an unsupported address type.
            if (host == null) {
                sendReply(output, 8);
                return;
            }

            // The route is read once, so the whole connection uses one endpoint even if setProxy
            // runs meanwhile.
            ProxyEndpoint route = this.proxy;
            try {
                upstream = route == null
                    ? connectDirect(host, port)
                    : connectViaProxy(route, host, port);
            } catch (IOException exception) {
                // Status 5 is sent for every upstream failure, including connect timeouts and
                // proxy refusals.
                sendReply(output, 5);
                return;
            }
            sockets.add(upstream);
            // If setProxy ran during the connect, its sweep could have missed this upstream, so
            // the connection is dropped rather than tunnelled over the old route.
            if (route != this.proxy) {
                return; // route changed while connecting
            }

            sendReply(output, 0);
            client.setSoTimeout(0);
            upstream.setSoTimeout(0);
            Socket connectedUpstream = upstream;
            // When either direction ends, pipe closes both sockets; this makes the other
            // direction's blocking read fail, so that thread ends too.
            Thread upload = new Thread(() -> pipe(client, connectedUpstream), "browser-proxy-upload");
            upload.setDaemon(true);
            upload.start();
            pipe(connectedUpstream, client);
        } catch (IOException ignored) {
        } finally {
            sockets.remove(client);
            closeQuietly(client);
            if (upstream != null) {
                sockets.remove(upstream);
                closeQuietly(upstream);
            }
        }
    }

    /**
     * Type 1 carries four IPv4 bytes, type 3 a length-prefixed name and type 4 sixteen IPv6 bytes;
     * addresses come back as literal strings.
     */
    private static String readAddress(DataInputStream input, byte type) throws IOException {
        switch (type) {
            case 1 -> {
                byte[] address = new byte[4];
                input.readFully(address);
                return InetAddress.getByAddress(address).getHostAddress();
            }
            case 3 -> {
                byte[] name = new byte[input.readUnsignedByte()];
                input.readFully(name);
                return new String(name, StandardCharsets.US_ASCII);
            }
            case 4 -> {
                byte[] address = new byte[16];
                input.readFully(address);
                return InetAddress.getByAddress(address).getHostAddress();
            }
            default -> {
                return null;
            }
        }
    }

    private static void sendReply(OutputStream output, int status) throws IOException {
        // The ten reply bytes are version, status, reserved byte, address type 1, a zero IPv4
        // address and a zero port.
        output.write(new byte[] {5, (byte)status, 0, 1, 0, 0, 0, 0, 0, 0});
        output.flush();
    }

    private static Socket connectDirect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 15_000);
            return socket;
        } catch (IOException exception) {
            closeQuietly(socket);
            throw exception;
        }
    }

    private static Socket connectViaProxy(
        ProxyEndpoint proxy,
        String host,
        int port
    ) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), 15_000);
            socket.setSoTimeout(15_000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            // Only username/password (method 2) is offered when a username is set; otherwise only
            // no authentication (method 0) is offered.
            boolean authenticated = proxy.getUsername() != null;
            output.write(authenticated
                ? new byte[] {5, 1, 2}
                : new byte[] {5, 1, 0});
            output.flush();
            if (input.readUnsignedByte() != 5) {
                throw new IOException("Not a SOCKS5 proxy");
            }
            int method = input.readUnsignedByte();
            if (method == 2 && authenticated) {
                byte[] user = proxy.getUsername().getBytes(StandardCharsets.UTF_8);
                byte[] pass = proxy.getPassword().getBytes(StandardCharsets.UTF_8);
                if (user.length > 255 || pass.length > 255) {
                    throw new IOException("Proxy username or password is too long");
                }
                // The login packet is version 1, user length, user bytes, password length,
                // password bytes; user "ab" with password "xyz" gives 3 + 2 + 3 = 8 bytes.
                byte[] auth = new byte[3 + user.length + pass.length];
                auth[0] = 1;
                auth[1] = (byte)user.length;
                System.arraycopy(user, 0, auth, 2, user.length);
                auth[2 + user.length] = (byte)pass.length;
                System.arraycopy(pass, 0, auth, 3 + user.length, pass.length);
                output.write(auth);
                output.flush();
                input.readUnsignedByte(); // subnegotiation version
                if (input.readUnsignedByte() != 0) {
                    throw new IOException("Proxy refused the login");
                }
            } else if (method != 0) {
                throw new IOException("Proxy wants an unsupported login method");
            }

            // The target is always sent as a domain-name address (type 3), so the proxy does any
            // resolution; connect[2] is the reserved byte and stays zero. The port is big-endian:
            // 443 becomes 0x01, 0xBB.
            byte[] hostname = host.getBytes(StandardCharsets.US_ASCII);
            if (hostname.length > 255) throw new IOException("Hostname is too long");
            byte[] connect = new byte[7 + hostname.length];
            connect[0] = 5;
            connect[1] = 1;
            connect[3] = 3;
            connect[4] = (byte)hostname.length;
            System.arraycopy(hostname, 0, connect, 5, hostname.length);
            connect[5 + hostname.length] = (byte)(port >> 8);
            connect[6 + hostname.length] = (byte)port;
            output.write(connect);
            output.flush();

            byte[] reply = new byte[4];
            input.readFully(reply);
            if (reply[1] != 0) {
                throw new IOException("Proxy could not connect: status " + reply[1]);
            }
            // The bound address in the reply is read and discarded together with its two port
            // bytes, so the returned stream starts at tunnelled data; type 1, for example, reads 4
            // + 2 = 6 bytes.
            int addressLength = reply[3] == 1
                ? 4
                : reply[3] == 4
                    ? 16
                    : reply[3] == 3 ? input.readUnsignedByte() : -1;
            if (addressLength < 0) throw new IOException("Proxy sent an unknown address type");
            input.readFully(new byte[addressLength + 2]);
            return socket;
        } catch (IOException exception) {
            closeQuietly(socket);
            throw exception;
        }
    }

    private static void pipe(Socket from, Socket to) {
        // Each chunk is flushed at once, so interactive traffic is not held back.
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        // Closing the server socket stops the accept loop; the sweep below then ends every open
        // tunnel, whose threads unwind through their finally blocks.
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }
}
