/*
 * Stand-in for the vendor's version server, which can't be had here: it answers every GET with
 * {"versionNum": N}, or with a given raw body. Run it with
 *   java stubs/host/standin/VersionServer.java PORT VERSION
 * and point the app's "version_url" setting at http://127.0.0.1:PORT/.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {
    private final HttpServer server;
    /**
     * How many requests were answered.
     */
    public volatile int requests;

    /**
     * Serves body on 127.0.0.1:port (0 picks a free port).
     */
    public VersionServer(int port, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            requests++;
        });
        server.start();
    }

    public static VersionServer reporting(int port, int versionNum) throws IOException {
        return new VersionServer(port, "{\"versionNum\":" + versionNum + "}");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app/version";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VersionServer server = reporting(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("version server on " + server.url() + " reporting " + args[1]);
    }
}
