package com.teltanor.rsswidget;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the sample feeds of src/test/resources/feeds on 127.0.0.1, with the links that name
 * 127.0.0.1:8000 pointed at itself.
 */
public final class FeedServer implements AutoCloseable {

    private final HttpServer server;

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get("src/test/resources/feeds", exchange.getRequestURI().getPath());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                if (file.toString().endsWith(".xml")) {
                    body = new String(body, StandardCharsets.ISO_8859_1)
                            .replace("127.0.0.1:8000", "127.0.0.1:" + port())
                            .getBytes(StandardCharsets.ISO_8859_1);
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + port() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
