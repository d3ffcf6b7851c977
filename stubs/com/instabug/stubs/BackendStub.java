package com.instabug.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's backend, which can't be had here: a local HTTP server on a free port of
 * this machine. It stores every request it receives and answers each path with the status and
 * body set for it by {@link #respond}, or 200 and an empty JSON object.
 */
public final class BackendStub implements AutoCloseable {
    /** A request as the stub received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> responses = new ConcurrentHashMap<>();

    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the SDK's settings point at. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void respond(String path, int status, String body) {
        responses.put(path, new Object[]{status, body});
    }

    public List<Received> received(String path) {
        List<Received> matching = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) matching.add(request);
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), path, body));
        Object[] response = responses.getOrDefault(path, new Object[]{200, "{}"});
        byte[] bytes = ((String) response[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders((Integer) response[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
