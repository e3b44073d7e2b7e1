// Stand-in (not Google's service): a small replacement for the parts of the Google Drive REST API v3 that
// DriveBackupManager uses, served over HTTP on 127.0.0.1 (JDK's com.sun.net.httpserver). It keeps the uploaded files
// in memory and lists, returns and deletes exactly those: list (GET /drive/v3/files?spaces=appDataFolder), multipart
// upload (POST /upload/drive/v3/files?uploadType=multipart), download (GET /drive/v3/files/{id}?alt=media) and
// delete (DELETE /drive/v3/files/{id}). Requests without a Bearer token get 401. Runs and tests start it and set
// AppSettings' Drive base URL to getBaseUrl().
package com.belrafen.jarofawesome.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DriveServer {

    private static final String APP_DATA_FOLDER = "appDataFolder";

    private static class StoredFile {
        String id;
        String name;
        String mimeType;
        String modifiedTime;
        boolean inAppData;
        byte[] content;
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/drive/v3/files", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFiles(exchange);
            }
        });
        server.createContext("/upload/drive/v3/files", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleUpload(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Requests ---------------------------------------------------------------

    private void handleFiles(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                sendError(exchange, 401, "Request is missing a valid access token.");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String id = path.length() > "/drive/v3/files/".length() ? path.substring("/drive/v3/files/".length()) : "";
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();

            if (id.isEmpty()) {
                if (method.equals("GET")) sendJson(exchange, 200, listFiles(query.get("spaces")));
                else sendError(exchange, 405, "Method not allowed.");
                return;
            }
            StoredFile file;
            synchronized (this) {
                file = files.get(id);
            }
            if (file == null) {
                sendError(exchange, 404, "File not found: " + id + ".");
            } else if (method.equals("DELETE")) {
                synchronized (this) {
                    files.remove(id);
                }
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", file.mimeType);
                exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                if (file.content.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(file.content);
                    }
                }
            } else if (method.equals("GET")) {
                sendJson(exchange, 200, describe(file));
            } else {
                sendError(exchange, 405, "Method not allowed.");
            }
        } catch (JSONException e) {
            sendError(exchange, 500, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                sendError(exchange, 401, "Request is missing a valid access token.");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Drive also takes uploadType=media and resumable uploads; here those, and any body
            // that is not multipart/related with a boundary, get 400.
            if (!exchange.getRequestMethod().equals("POST") || !"multipart".equals(query.get("uploadType"))
                    || contentType == null || !contentType.startsWith("multipart/related")
                    || !contentType.contains("boundary=")) {
                sendError(exchange, 400, "Only multipart uploads are served here.");
                return;
            }
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
            if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);

            byte[][] parts = splitMultipart(readAll(exchange.getRequestBody()), boundary);
            if (parts == null) {
                sendError(exchange, 400, "Malformed multipart body.");
                return;
            }
            JSONObject metadata = new JSONObject(new String(partBody(parts[0]), StandardCharsets.UTF_8));
            StoredFile file = new StoredFile();
            file.id = UUID.randomUUID().toString().replace("-", "");
            file.name = metadata.optString("name", "Untitled");
            file.mimeType = metadata.optString("mimeType", partContentType(parts[1]));
            file.modifiedTime = now();
            // Only appDataFolder is looked for among the parents. Any other folder id is dropped,
            // so the file lands in the drive space with no parent, where Drive would put it in
            // that folder.
            JSONArray parents = metadata.optJSONArray("parents");
            file.inAppData = false;
            for (int i = 0; parents != null && i < parents.length(); i++) {
                if (APP_DATA_FOLDER.equals(parents.optString(i))) file.inAppData = true;
            }
            file.content = partBody(parts[1]);
            synchronized (this) {
                files.put(file.id, file);
            }
            sendJson(exchange, 200, describe(file));
        } catch (JSONException e) {
            sendError(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    // Helpers ----------------------------------------------------------------

    private synchronized JSONObject listFiles(String spaces) throws JSONException {
        // As in Drive, the default space is "drive": appDataFolder files are listed only when asked for.
        boolean appData = spaces != null && Arrays.asList(spaces.split(",")).contains(APP_DATA_FOLDER);
        // Only the spaces parameter is read: q, pageSize and pageToken are ignored and no
        // nextPageToken is sent, so every file comes in one page. A list naming both drive and
        // appDataFolder returns only the app-data files, where Drive returns both.
        JSONArray list = new JSONArray();
        for (StoredFile file : files.values()) {
            if (file.inAppData == appData) list.put(describe(file));
        }
        JSONObject result = new JSONObject();
        result.put("kind", "drive#fileList");
        result.put("files", list);
        return result;
    }

    /**
     * Always includes size and modifiedTime and ignores any fields parameter, whereas Drive by
     * default returns only kind, id, name and mimeType for a file.
     */
    private static JSONObject describe(StoredFile file) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", "drive#file");
        json.put("id", file.id);
        json.put("name", file.name);
        json.put("mimeType", file.mimeType);
        json.put("size", String.valueOf(file.content.length));
        json.put("modifiedTime", file.modifiedTime);
        return json;
    }

    /**
     * Any non-empty text after "Bearer " passes here; Drive checks the token itself and answers
     * 401 to an invalid or expired one.
     */
    private static boolean authorized(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > "Bearer ".length();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** The two parts (metadata, then media) of a multipart/related body, each with its headers. */
    private static byte[][] splitMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int first = indexOf(body, delimiter, 0);
        if (first < 0) return null;
        int start = first + delimiter.length + 2; // past the CRLF
        int second = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        if (second < 0) return null;
        int mediaStart = second + delimiter.length + 4; // CRLF, delimiter, CRLF
        int end = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1), mediaStart);
        if (end < 0) return null;
        return new byte[][]{Arrays.copyOfRange(body, start, second), Arrays.copyOfRange(body, mediaStart, end)};
    }

    private static int headersEnd(byte[] part) {
        int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        return end < 0 ? -1 : end + 4;
    }

    private static byte[] partBody(byte[] part) {
        int start = headersEnd(part);
        return start < 0 ? part : Arrays.copyOfRange(part, start, part.length);
    }

    private static String partContentType(byte[] part) {
        int end = headersEnd(part);
        String headers = new String(part, 0, end < 0 ? 0 : end, StandardCharsets.ISO_8859_1);
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) return line.substring(13).trim();
        }
        return "application/octet-stream";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        return out.toByteArray();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);
            JSONObject json = new JSONObject();
            json.put("error", error);
            sendJson(exchange, code, json);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(code, -1);
        }
    }
}
