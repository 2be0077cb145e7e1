/*
 * Stand-in for the cloud HTTP API that the module calls; the real service is not rebuilt here.
 * Listens on loopback only. A path under /v1.0/ succeeds with the request's JSON body as its
 * result, or, with no body, with the request's method, path, query and lang header; any other
 * path fails with code 404. Start it with: java stubs/CloudApiStandIn.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudApiStandIn {

    public static void main(String[] args) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", CloudApiStandIn::answer);
        server.start();
        System.out.println("Cloud API stand-in listening on " + server.getAddress());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        String reply;
        if (path.startsWith("/v1.0/")) {
            String result = !body.isEmpty() ? body : "{\"method\":" + quote(exchange.getRequestMethod())
                    + ",\"path\":" + quote(path)
                    + ",\"query\":" + quote(exchange.getRequestURI().getQuery())
                    + ",\"lang\":" + quote(exchange.getRequestHeaders().getFirst("lang")) + "}";
            reply = "{\"success\":true,\"t\":" + now + ",\"result\":" + result + "}";
        } else {
            reply = "{\"success\":false,\"code\":404,\"msg\":" + quote("no such path: " + path) + ",\"t\":" + now + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text as a JSON string, or null. */
    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
