package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the vendor's web server laser-vendor.example, which can't be had here: a small HTTP
 * server on this machine that serves a folder. A file is sent as it is, a folder as a JSON array of
 * the names in it. The app reaches it through the JVM's proxy settings (http.proxyHost and
 * http.proxyPort), so no address in the app changes.
 */
public class VendorServer {
    public final File root;
    /** Answers wait until it is counted down, as a phone's network keeps the app waiting. */
    public volatile CountDownLatch held = new CountDownLatch(0);
    private final HttpServer server;

    public VendorServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Writes a file into the served folder. */
    public void put(String path, byte[] content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    public void put(String path, String content) throws IOException {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            held.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        byte[] body;
        if (file.isDirectory()) {
            String[] names = file.list();
            Arrays.sort(names);
            StringBuilder json = new StringBuilder("[");
            for (String name : names) {
                json.append(json.length() > 1 ? "," : "").append('"').append(name).append('"');
            }
            body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
