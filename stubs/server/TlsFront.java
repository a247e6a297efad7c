// Part of the replacement for the app's cloud HTTP API: the https front. It answers a proxy's
// CONNECT, serves TLS on the key that the JDK's keytool made at build time (/server/tls.p12) and
// hands the decrypted requests to the HTTP server. Only this JVM trusts that key.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class TlsFront {
    private static final String STORE = "/server/tls.p12", PASSWORD = "replacement";
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

    private final ServerSocket socket;
    private final SSLContext tls;
    private final int httpPort;
    private final ExecutorService executor;

    TlsFront(int httpPort, ExecutorService executor) throws Exception {
        this.httpPort = httpPort;
        this.executor = executor;
        URL store = TlsFront.class.getResource(STORE);
        if (store == null) {
            throw new IOException("missing " + STORE + " (made by keytool in the build)");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = store.openStream()) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // the JVM's clients (HttpsURLConnection, and okhttp through the trust store) trust the key
        System.setProperty("javax.net.ssl.trustStore", Paths.get(store.toURI()).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "replacement-server-tls");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException | RuntimeException e) {
                // closed, or the executor is shut down
                return;
            }
        }
    }

    /** CONNECT host:port, then TLS; each side's bytes are copied to the HTTP server and back. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            String head = readHead(c.getInputStream());
            if (!head.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            c.getOutputStream().flush();
            String host = head.substring(8, head.indexOf(' ', 8)).split(":")[0];
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, host, c.getPort(), true);
                    Socket http = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                secure.setUseClientMode(false);
                secure.startHandshake();
                executor.execute(() -> copy(http, secure));
                copyRequests(secure, http);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies the client's requests one by one (head, then a body of its Content-Length). A target
     * starting with "//" (as "host//device/..." gives) is merged to "/", as front servers do: the
     * JDK server refuses it.
     */
    private static void copyRequests(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (String head; !(head = readHead(in)).isEmpty(); ) {
                int target = head.indexOf(' ') + 1;
                if (head.startsWith("//", target)) {
                    head = head.substring(0, target) + head.substring(target + 1);
                }
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                Matcher length = CONTENT_LENGTH.matcher(head);
                byte[] buf = new byte[8192];
                long n = length.find() ? Long.parseLong(length.group(1)) : 0;
                for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) != -1; n -= r) {
                    out.write(buf, 0, r);
                }
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                to.close();
                from.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                to.close();
            } catch (IOException e) {
                // already closed
            }
            try {
                from.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
