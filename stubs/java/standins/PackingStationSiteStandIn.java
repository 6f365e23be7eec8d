package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the store's WordPress site with the packing-station plugin: a loopback HTTP server
 * on a free port that answers GET /wp-json/packing-station/v1/app-info with the plugin's name and
 * a login URL built from the address the request came to; every other path is 404.
 */
public final class PackingStationSiteStandIn implements AutoCloseable {

    private final HttpServer server;

    public PackingStationSiteStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The site's root URL, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        // The 404 body carries only the code, while WordPress REST errors also give message and
        // data.status.
        String body = "{\"code\":\"rest_no_route\"}";
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/wp-json/packing-station/v1/app-info")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            status = 200;
            body = "{\"plugin\":\"Packing Station for WooCommerce\",\"login_url\":\"http://" + host
                    + "/packing-station-login/\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
