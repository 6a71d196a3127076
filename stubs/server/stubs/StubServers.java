/*
 * Replacement servers (not the real services): one listener per port the app's code names (80 plain,
 * 443 and 1283 over TLS), each request handed to the server of its Host header. The hosts file that
 * the build writes (stubs/hosts) points every host name at this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTP requests on loopback for tests: start() builds the cms and loyalty servers from the
 * stub.data folder, maps each of their host names into HOSTS, and puts one front handler behind
 * every listener, which drops any port from Host and lowercases it, answers 404 for unmapped hosts
 * and 500 for a RuntimeException, and closes the exchange in every case. The plain HttpServer
 * binds an ephemeral loopback port that is reached through the port-80 relay, whose threads
 * rewrite the first request line and then pipe bytes both ways until either side closes. The two
 * HTTPS listeners share one SSLContext keyed from the PKCS12 file named by stub.keystore, opened
 * with the trust-store password property.
 */
public final class StubServers {

    public static CmsServer cms;
    public static LoyaltyServer loyalty;

    private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

    /** Starts the listeners once per JVM; later calls only reset the servers' data. */
    public static synchronized void start() throws Exception {
        File data = new File(System.getProperty("stub.data", "stubs/data"));
        if (cms != null) {
            cms.reset();
            loyalty.reset();
            return;
        }
        cms = new CmsServer(data);
        loyalty = new LoyaltyServer(data);
        for (String host : CmsServer.HOSTS) {
            HOSTS.put(host, cms);
        }
        for (String host : LoyaltyServer.HOSTS) {
            HOSTS.put(host, loyalty);
        }
        HttpHandler front = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
                HttpHandler server = HOSTS.get(host);
                exchange.getResponseHeaders().set("Connection", "close");
                try {
                    if (server == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        server.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        };
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        listen(plain, front);
        relay(80, plain.getAddress().getPort());
        SSLContext tls = tls();
        for (int port : new int[] {443, 1283}) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            listen(https, front);
        }
    }

    private static void listen(HttpServer server, HttpHandler front) {
        server.createContext("/", front);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Port 80 goes through a relay that merges the leading slashes of each request line: the app
     * asks for paths such as "//RewardsPage" (base URL with its slash + "/path"), which the JDK's
     * server would read as a host name. Connections carry one request each (Connection: close).
     */
    private static void relay(int port, final int target) throws IOException {
        final ServerSocket relay = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final ExecutorService pool = Executors.newCachedThreadPool();
        pool.execute(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket client = relay.accept();
                        final Socket server = new Socket("127.0.0.1", target);
                        pool.execute(new Runnable() {
                            public void run() {
                                try {
                                    InputStream in = client.getInputStream();
                                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                                    for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
                                        line.write(b);
                                    }
                                    String request = line.toString("ISO-8859-1").replaceFirst(" //+", " /") + "\n";
                                    server.getOutputStream().write(request.getBytes("ISO-8859-1"));
                                    pipe(server.getInputStream(), client.getOutputStream(), client);
                                    pipe(in, server.getOutputStream(), server);
                                } catch (IOException e) {
                                    close(client);
                                    close(server);
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }

            private void pipe(final InputStream from, final OutputStream to, final Socket closing) {
                pool.execute(new Runnable() {
                    public void run() {
                        byte[] buffer = new byte[8192];
                        try {
                            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                                to.write(buffer, 0, n);
                            }
                        } catch (IOException ignored) {
                            // the other side closed
                        }
                        close(closing);
                    }
                });
            }
        });
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"));
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private StubServers() {
    }
}
