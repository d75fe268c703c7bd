/*
 * Stand-in for the app's cloud server, which cannot be had. A small HTTP server on the loopback
 * interface: multipart POSTs carry a part "Request" = {"Action":..,"Payload":{..}} plus file
 * parts and are answered with {"Status":int,"Message":..,"Payload":..} (Actions.java); the chunk
 * uploads of "uploadfast" carry the chunk metadata as "Request"; GETs fetch the file links it
 * hands out, honouring Range. State lives in memory and in a temp folder (State.java).
 *
 * Start: main(port) (default 8080) for the app, or start() for tests, which listens on the port of
 * the system property smaccloud.server that helper.ApiEndpoints reads (the first start picks a
 * free port and sets it).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final State state;
    private final Actions actions;

    /** One multipart part: its form name, file name (null for text parts) and bytes. */
    static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        state = new State(baseUrl);
        actions = new Actions(state);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on " + server.baseUrl());
    }

    /**
     * Starts a server with empty state for a test. The app reads smaccloud.server once per run, so
     * once it is set the server listens on its port; the first start picks a free port and sets it.
     */
    public static StubServer start() throws IOException {
        String url = System.getProperty("smaccloud.server");
        StubServer server = new StubServer(url == null ? 0 : java.net.URI.create(url).getPort());
        System.setProperty("smaccloud.server", server.baseUrl());
        return server;
    }

    public String baseUrl() {
        return state.baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        state.deleteFiles();
    }

    /** For tests: the next chunk received with this index is lost, so the merge misses it. */
    public void loseChunk(int index) {
        synchronized (state) {
            state.lostChunk = index;
        }
    }

    /** For tests: the next file part received is damaged on the way (one bit flips), as a bad line would do it. */
    public void corruptNextFile() {
        synchronized (state) {
            state.corruptNextFile = true;
        }
    }

    /** For tests: the crypto trials started so far began this many days earlier. */
    public void backdateCryptoTrials(int days) {
        synchronized (state) {
            for (State.Org org : state.orgs.values()) if (org.cryptoFrom >= 0) org.cryptoFrom -= days * State.DAY;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (method.equals("GET") || method.equals("HEAD")) {
                serveLink(ex, method.equals("HEAD"));
                return;
            }
            if (!method.equals("POST")) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Map<String, Part> parts = readParts(ex);
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject answer;
            synchronized (state) {
                answer = actions.answer(path, parts, auth);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Reads the form parts of a multipart body. */
    static Map<String, Part> readParts(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && b.find()) {
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
                if (headersEnd < 0 || next < 0) break;
                Part part = new Part();
                for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        part.name = param(line, "name");
                        part.fileName = param(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        part.contentType = line.substring(13).trim();
                    }
                }
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                if (part.name != null) parts.put(part.name, part);
                at = next + 2;
            }
        }
        return parts;
    }

    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** GET of a link handed out earlier (/file/<stored name>/<name>); "Range: bytes=a-b" gives a 206. */
    private void serveLink(HttpExchange ex, boolean headOnly) throws IOException {
        String[] segments = ex.getRequestURI().getPath().split("/");
        java.io.File file = segments.length >= 4 && segments[1].equals("file") && segments[2].matches("f\\d+\\.bin") ? state.dir.resolve(segments[2]).toFile() : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long total = file.length();
        long from = 0, to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            to = Math.min(to, Long.parseLong(m.group(2)));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        String mime = java.net.URLConnection.guessContentTypeFromName(segments[3]);
        ex.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
        if (headOnly) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (n < 0) break;
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
