// Replacement for the ad settings server behind dm.example, which can't be had here. It answers
// GET /api/adsetting?package_name=P with {"data": P's entry} from a JSON settings file (package name to
// entry), read anew on each request, and with 404 for a package the file doesn't name. It listens on
// 127.0.0.1:80; stubs/hosts points dm.example there. The tests and the start run it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class AdSettingServer {

    public static HttpServer start(final File settings) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/api/adsetting", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = null;
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("package_name=")) {
                        packageName = URLDecoder.decode(pair.substring(13), "UTF-8");
                    }
                }
                byte[] body;
                int status = 200;
                try {
                    JSONObject entry = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8))
                            .optJSONObject(packageName == null ? "" : packageName);
                    if (entry == null) {
                        status = 404;
                        body = "{\"error\": \"unknown package\"}".getBytes(StandardCharsets.UTF_8);
                    } else {
                        body = new JSONObject().put("data", entry).toString().getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    status = 500;
                    body = "{\"error\": \"bad settings file\"}".getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
