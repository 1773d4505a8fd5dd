// Stand-in for the three servers that thinklandSwitch calls and that can't be had here:
// the IP-area service (ipUrl), the area-limit server (myUrl) and the switch server (mySwitchUrl).
// It answers from the request and stubs/thinkland-stub-data.txt, on 127.0.0.1.
package com.evveza.channel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThinklandStubServer {

    private final List<String> lines;
    public final HttpServer server;

    public ThinklandStubServer(String dataFile) throws IOException {
        lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip", ex -> {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String[] area = find("ip", ip);
            answer(ex, "{\"ip\":\"" + ip + "\",\"pro\":\"" + (area == null ? "" : area[2])
                    + "\",\"city\":\"" + (area == null ? "" : area[3]) + "\"}", Charset.forName("GBK"));
        });
        server.createContext("/gamelimit/getGameSwitch.php", ex -> {
            Map<String, String> form = form(ex);
            String[] limit = find("limit", form.get("channel"));
            List<String> places = limit == null ? List.of() : Arrays.asList(limit).subList(2, limit.length);
            boolean limited = places.contains(URLDecoder.decode(form.get("pro2"), StandardCharsets.UTF_8))
                    || places.contains(URLDecoder.decode(form.get("city2"), StandardCharsets.UTF_8));
            answer(ex, limited ? "1" : "0", StandardCharsets.UTF_8);
        });
        server.createContext("/switch", ex -> {
            String[] key = find("key", form(ex).get("k"));
            answer(ex, key == null ? "{\"state\":0}"
                    : "{\"state\":1,\"data\":\"" + key[2].replace("\"", "\\\"") + "\"}", StandardCharsets.UTF_8);
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String[] find(String kind, String name) {
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 2 && parts[0].equals(kind) && parts[1].equals(name)) {
                return parts;
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void answer(HttpExchange ex, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
