/*
 * Stand-in for the app's two HTTPS backends, which can't be reached from here: the web app at
 * https://web.alerts.example (POST /api/subscribe) and the rain service at
 * https://app.rain-service.example (GET /data?station=NAME). One server on 127.0.0.1:443 answers
 * both names; the app's JVM reaches it by settings alone, a hosts file (stubs/backend/hosts) and a
 * trust store holding the server's certificate. Each subscribe body is kept and printed. The rain
 * data is the JSON file given at start, an object from station name to that station's cells, read
 * anew on each request; a station that it lacks gets 404.
 *
 * Run: java -cp ANDROID_ALL_JAR stubs/backend/server/BackendServer.java CELLS_JSON KEY_STORE PASSWORD
 * (android-all serves org.json).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    /** Every /api/subscribe body received, in order. */
    public static final BlockingQueue<String> subscriptions = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args[2].toCharArray());
        System.out.println("Backend stand-in on https://127.0.0.1:443");
    }

    public static HttpsServer start(Path cells, Path keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/subscribe", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST /api/subscribe " + body);
            subscriptions.add(body);
            respond(exchange, 200, "{\"ok\":true}");
        });
        server.createContext("/data", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String station = query != null && query.startsWith("station=")
                    ? URLDecoder.decode(query.substring("station=".length()), StandardCharsets.UTF_8) : "";
            try {
                Object stationCells = new JSONObject(Files.readString(cells)).opt(station);
                if (stationCells == null) respond(exchange, 404, "{\"error\":\"unknown station\"}");
                else respond(exchange, 200, stationCells.toString());
            } catch (Exception e) {
                respond(exchange, 500, "{\"error\":\"unreadable rain data\"}");
            }
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
