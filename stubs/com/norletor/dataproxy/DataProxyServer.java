// Stand-in for the data proxy server that the "dp-proxy" region URL points at: an HTTP server on
// 127.0.0.1 that takes Mixpanel's requests at MixpanelManager's paths, decodes each batch
// ("data=" + URL-encoded base64 of a JSON array) and keeps and prints its records by path.
package com.norletor.dataproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataProxyServer {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();

    public DataProxyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records received at a path such as "/track" or "/engage", in arrival order. */
    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "{}";
        try {
            for (String param : body.split("&")) {
                if (param.startsWith("data=")) {
                    byte[] json = Base64.getDecoder().decode(URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8));
                    JSONArray batch = new JSONArray(new String(json, StandardCharsets.UTF_8));
                    for (int i = 0; i < batch.length(); i++) {
                        received(path).add(batch.getJSONObject(i));
                        System.out.println("data proxy " + path + ": " + batch.getJSONObject(i));
                    }
                    answer = "1\n";
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = "0\n";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
