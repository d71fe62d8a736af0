/*
 * Stand-in for the server at a workplace (not the real one, which drives the workplace): a small HTTP
 * server for the app to talk to on this machine.
 *
 *   GET  /api/Image/<n>.jpg         answers with the workplace's preview image, a plain placeholder
 *                                   (preview.png beside this file, or the image file named as first argument)
 *   POST /api/updateOrder/<id>      keeps the workplace JSON it receives as <id>.json in a folder it prints
 *                                   at start (second argument, else a new temporary folder) and answers
 *                                   {"id": "<id>", "received": <the JSON received>}
 *
 * Start: java stubs/workplace/WorkplaceServer.java [image] [folder]
 * It listens on 127.0.0.1:5000; -Dworkplace.host=... and -Dworkplace.port=... change that.
 */
package workplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WorkplaceServer {

    public static void main(String[] args) throws IOException {
        Path image = args.length > 0 ? Paths.get(args[0])
                : Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/workplace/WorkplaceServer.java"))
                        .resolveSibling("preview.png");
        Path folder = args.length > 1 ? Files.createDirectories(Paths.get(args[1]))
                : Files.createTempDirectory("workplace-orders");
        HttpServer server = start(System.getProperty("workplace.host", "127.0.0.1"),
                Integer.getInteger("workplace.port", 5000), image, folder);
        System.out.println("Workplace server stand-in on " + server.getAddress() + ", serving " + image
                + ", keeping orders in " + folder);
    }

    public static HttpServer start(String host, int port, Path image, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/Image/", exchange -> {
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().matches("/api/Image/\\d+\\.jpg")) {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, "image/png", Files.readAllBytes(image));
        });
        server.createContext("/api/updateOrder/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/api/updateOrder/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!exchange.getRequestMethod().equals("POST") || !id.matches("\\w+") || !body.startsWith("{")) {
                answer(exchange, 400, "text/plain", "a JSON object is to be posted to /api/updateOrder/<id>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Files.writeString(folder.resolve(id + ".json"), body);
            answer(exchange, 200, "application/json",
                    ("{\"id\": \"" + id + "\", \"received\": " + body + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
