// Stand-in for the app's HTTP Cloud Function getTime (outside this project): a local HTTP server
// whose GET /getTime answers the server's current time in milliseconds as a quoted string. Runs
// and tests point GlobalVariables.functionsBaseUrl at start()'s answer.
package com.google.firebase.functions;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class GetTimeServer {
    private static String baseUrl;

    private GetTimeServer() {
    }

    /** Starts the server once per process (on a free port) and returns its base URL. */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/getTime", exchange -> {
                    boolean found = "GET".equals(exchange.getRequestMethod()) && "/getTime".equals(exchange.getRequestURI().getPath());
                    byte[] body = (found ? "\"" + System.currentTimeMillis() + "\"" : "Not found").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
                    exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                // started from a daemon thread, so the server's own thread is a daemon too and
                // never keeps a finished run alive
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }
}
