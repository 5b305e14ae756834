// Stand-in for the Picit web server behind PicitRestClient's INFO_URL, GET_URL, STORE_URL and
// CONFIRM_URL (not available): a small HTTP server on 127.0.0.1 that keeps picits and account
// confirmations in memory. Run by itself with: java picitserver.PicitWebServer <port>
package picitserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PicitWebServer {
    private final HttpServer server;
    private final List<Map<String, String>> picits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, byte[]> pictures = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<Map<String, String>> confirmations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private interface Endpoint {
        void handle(HttpExchange exchange, Map<String, String> form) throws IOException;
    }

    public PicitWebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve("/store", this::store);
        serve("/info", this::info);
        serve("/get", this::get);
        serve("/confirm", (exchange, form) -> {
            confirmations.add(form);
            reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PicitWebServer server = new PicitWebServer(Integer.parseInt(args[0]));
        System.out.println("Picit web server on " + server.url("/"));
    }

    /** The full URL of an endpoint: "/store", "/info", "/get" or "/confirm". */
    public String url(String endpoint) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + endpoint;
    }

    public List<Map<String, String>> getPicits() {
        return picits;
    }

    public List<Map<String, String>> getConfirmations() {
        return confirmations;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                Map<String, String> form = new HashMap<String, String>();
                byte[] picture = readForm(exchange, form);
                if (picture != null) {
                    pictures.put(form.get("snappedPic"), picture);
                }
                endpoint.handle(exchange, form);
            } catch (RuntimeException ex) {
                reply(exchange, 400, "text/plain", String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Keeps the picit with its UTC time; the picture's file name is the picit id. */
    private void store(HttpExchange exchange, Map<String, String> form) throws IOException {
        String id = form.get("snappedPic");
        if (id == null || !pictures.containsKey(id) || form.get("dest_userID") == null || form.get("send_userID") == null) {
            reply(exchange, 400, "text/plain", "A picture, a sender and a recipient are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        form.put("id", id);
        form.put("datetime", utcNow());
        form.put("watched", "0");
        form.put("opened", "");
        picits.add(form);
        reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Lists the user's received (sent 0) and sent (sent 1) picits. */
    private void info(HttpExchange exchange, Map<String, String> form) throws IOException {
        String userId = form.get("userID");
        JsonArray list = new JsonArray();
        synchronized (picits) {
            for (Map<String, String> picit : picits) {
                if (picit.get("dest_userID").equals(userId)) {
                    list.add(describe(picit, 0));
                }
                if (picit.get("send_userID").equals(userId)) {
                    list.add(describe(picit, 1));
                }
            }
        }
        JsonObject response = new JsonObject();
        response.add("picits", list);
        reply(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject describe(Map<String, String> picit, int sent) {
        JsonObject json = new JsonObject();
        json.addProperty("id", picit.get("id"));
        json.addProperty("senderName", picit.get("senderName"));
        json.addProperty("recipientName", picit.get("recipientName"));
        json.addProperty("senderID", picit.get("send_userID"));
        json.addProperty("destUserID", picit.get("dest_userID"));
        json.addProperty("watched", Integer.parseInt(picit.get("watched")));
        json.addProperty("timetowatch", Integer.parseInt(picit.get("timeToWatch")));
        json.addProperty("datetime", picit.get("datetime"));
        json.addProperty("sent", sent);
        json.addProperty("opened", picit.get("opened"));
        return json;
    }

    /** Hands an unwatched picit to its recipient once, and marks it watched. */
    private void get(HttpExchange exchange, Map<String, String> form) throws IOException {
        synchronized (picits) {
            for (Map<String, String> picit : picits) {
                if (picit.get("id").equals(form.get("picitid")) && picit.get("dest_userID").equals(form.get("userid"))
                        && picit.get("watched").equals("0")) {
                    picit.put("watched", "1");
                    picit.put("opened", utcNow());
                    reply(exchange, 200, "image/jpeg", pictures.get(picit.get("id")));
                    return;
                }
            }
        }
        reply(exchange, 404, "text/plain", "No such picit".getBytes(StandardCharsets.UTF_8));
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Reads a url-encoded or multipart form into the map. A multipart file is returned, and its
     * file name stands in the map under the part's name.
     */
    private static byte[] readForm(HttpExchange exchange, Map<String, String> form) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!contentType.startsWith("multipart/form-data")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so positions in the text are positions in body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] file = null;
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int next = text.indexOf(boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + boundary.length() + 2, next - 2);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                form.put(name, fileName);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            start = next;
        }
        return file;
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
