/*
 * Quote server stand-in: NOT the app's real quote service (which cannot be reached here), but a
 * small local replacement for it. A JSON-RPC 2.0 server on the JDK's HTTP server
 * (com.sun.net.httpserver) and jsonrpc2-server's Dispatcher, answering the methods the app calls
 * (list_daily_image_quote, search_daily_image_quote, get_daily_image_quote, free_fonts,
 * get_background_category, list_background) at "/" from the data file stubs/data/quotes.json,
 * and serving the placeholder files its URLs name under /files/ from stubs/data/files/.
 *
 * Start:  java -cp <classes + jsonrpc2-server, jsonrpc2-base, json-smart> stubs.server.QuoteServer [port] [dataDir]
 *         (port defaults to 8765, dataDir to "stubs/data" relative to the working directory;
 *         see stubs/server/README.md). In-process (tests): QuoteServer.start(0, new File("stubs/data")).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minidev.json.JSONValue;

/**
 * Answers JSON-RPC calls and file requests on loopback from one JSON data file, loaded once at
 * construction. The port is bound first so the actual base URL can replace each "{base}" in the
 * file text, and a failed load stops the bound server before rethrowing. Items lacking a "cursor"
 * get their id (or font_id) as one, and quotes are sorted newest first by "created", then id.
 * Paged methods return up to PAGE_SIZE filtered items after the item whose cursor was passed, so
 * an unknown cursor gives an empty page. File paths are resolved canonically, and any path outside
 * files/ gets 404.
 */
public final class QuoteServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA_DIR = "stubs/data";
    public static final String DATA_FILE = "quotes.json";
    public static final int PAGE_SIZE = 10;

    /** Which data items a page may hold. */
    private interface Filter { boolean accept(Map<String, Object> item); }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final File filesDir;
    private final String baseUrl;
    private final Dispatcher dispatcher = new Dispatcher();
    private List<Map<String, Object>> quotes, fonts, categories, backgrounds;

    private QuoteServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.filesDir = new File(this.dataDir, "files");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            load();
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        dispatcher.register(new QuoteHandler());
        http.createContext("/", this::handleRpc);
        http.createContext("/files/", this::handleFile);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "quote-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) serving dataDir (holding quotes.json and files/). */
    public static QuoteServer start(int port, File dataDir) throws IOException {
        return new QuoteServer(port, dataDir);
    }

    /** Same, with the data dir "stubs/data" relative to the working directory. */
    public static QuoteServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA_DIR));
    }

    /** The base URL with its trailing slash, e.g. "http://127.0.0.1:8765/": the JSON-RPC endpoint. */
    public String getBaseUrl() { return baseUrl; }

    public int getPort() { return http.getAddress().getPort(); }

    public File getDataDir() { return dataDir; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    @Override
    public void close() { stop(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dir = args.length > 1 ? args[1] : System.getProperty("quoteserver.data", DEFAULT_DATA_DIR);
        QuoteServer server = start(port, new File(dir));
        System.out.println("Quote server stand-in listening on " + server.getBaseUrl());
        System.out.flush();
        // The HTTP server's own dispatcher thread keeps the JVM alive until the process is killed.
    }

    // ---- data ----

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        File file = new File(dataDir, DATA_FILE);
        if (!file.isFile()) throw new IOException("Quote server stand-in: no data file " + file);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        Object root;
        try {
            root = JSONValue.parseWithException(text);
        } catch (Exception e) {
            throw new IOException("Quote server stand-in: cannot parse " + file + ": " + e.getMessage(), e);
        }
        if (!(root instanceof Map)) throw new IOException("Quote server stand-in: " + file + " is not a JSON object");
        Map<String, Object> data = (Map<String, Object>) root;
        List<Map<String, Object>> sorted = new ArrayList<>(items(data, "quotes"));
        fonts = items(data, "fonts");
        categories = items(data, "background_categories");
        backgrounds = items(data, "backgrounds");
        // Newest first by "created" (ISO-like text sorts as time), ties by id, also newest first.
        Collections.sort(sorted, (a, b) -> {
            int c = str(b.get("created")).compareTo(str(a.get("created")));
            return c != 0 ? c : str(b.get("id")).compareTo(str(a.get("id")));
        });
        quotes = Collections.unmodifiableList(sorted);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> data, String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object value = data.get(key);
        if (value instanceof List) {
            for (Object o : (List<Object>) value) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> item = (Map<String, Object>) o;
                // Each item's cursor is its own unique token: its id (font_id for fonts).
                Object id = item.containsKey("id") ? item.get("id") : item.get("font_id");
                if (!item.containsKey("cursor")) item.put("cursor", str(id));
                list.add(item);
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** Strings of a param given as a JSON array or as one string; empty strings dropped. */
    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) if (x != null && !str(x).trim().isEmpty()) out.add(str(x).trim());
        } else if (o instanceof Object[]) {
            for (Object x : (Object[]) o) if (x != null && !str(x).trim().isEmpty()) out.add(str(x).trim());
        } else if (o != null && !str(o).trim().isEmpty()) {
            out.add(str(o).trim());
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> list, Object value) {
        for (String s : list) if (s.equalsIgnoreCase(str(value))) return true;
        return false;
    }

    /** The page after the item whose cursor is given ("" = first page): up to PAGE_SIZE accepted items. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Object cursorParam, Filter filter) {
        String cursor = str(cursorParam);
        int start = 0;
        if (!cursor.isEmpty()) {
            start = -1;
            for (int i = 0; i < all.size(); i++) {
                if (cursor.equals(str(all.get(i).get("cursor")))) { start = i + 1; break; }
            }
            if (start < 0) return new ArrayList<>(); // unknown cursor: nothing follows it
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = start; i < all.size() && out.size() < PAGE_SIZE; i++) {
            if (filter.accept(all.get(i))) out.add(all.get(i));
        }
        return out;
    }

    // ---- JSON-RPC ----

    private final class QuoteHandler implements RequestHandler {
        @Override
        public String[] handledRequests() {
            return new String[] {"list_daily_image_quote", "search_daily_image_quote", "get_daily_image_quote",
                    "free_fonts", "get_background_category", "list_background"};
        }

        @Override
        public JSONRPC2Response process(JSONRPC2Request request, MessageContext context) {
            Map<String, Object> p = request.getNamedParams();
            if (p == null) p = new HashMap<>();
            Object id = request.getID();
            switch (request.getMethod()) {
                case "list_daily_image_quote":
                    return new JSONRPC2Response(page(quotes, p.get("cursor"), quoteFilter(p, "")), id);
                case "search_daily_image_quote":
                    return new JSONRPC2Response(page(quotes, p.get("cursor"), quoteFilter(p, str(p.get("query")))), id);
                case "get_daily_image_quote": {
                    String imageId = str(p.get("image_id"));
                    for (Map<String, Object> q : quotes) if (imageId.equals(str(q.get("id")))) return new JSONRPC2Response(q, id);
                    return new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS.appendMessage(": no quote with image_id \"" + imageId + "\""), id);
                }
                case "free_fonts":
                    return new JSONRPC2Response(page(fonts, p.get("cursor"), item -> true), id);
                case "get_background_category":
                    return new JSONRPC2Response(page(categories, p.get("cursor"), item -> true), id);
                case "list_background": {
                    List<String> tags = strings(p.get("tags")); // [""] means every category
                    boolean all = !Boolean.FALSE.equals(p.get("get_all")) && !"false".equals(str(p.get("get_all")));
                    return new JSONRPC2Response(page(backgrounds, p.get("cursor"), item ->
                            (tags.isEmpty() || containsIgnoreCase(tags, item.get("category")))
                                    && (all || !Boolean.FALSE.equals(item.get("is_free")))), id);
                }
                default:
                    return new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, id);
            }
        }
    }

    /** Quotes of the given tag (one topic name) and languages when given, whose text holds the query. */
    private static Filter quoteFilter(Map<String, Object> p, String query) {
        final List<String> languages = strings(p.get("languages"));
        final List<String> tags = strings(p.get("tags"));
        final String q = query.trim().toLowerCase(Locale.ROOT);
        return item -> {
            if (!languages.isEmpty() && !containsIgnoreCase(languages, item.get("language"))) return false;
            if (!tags.isEmpty()) {
                boolean hit = false;
                for (String t : strings(item.get("tags"))) hit |= containsIgnoreCase(tags, t);
                if (!hit) return false;
            }
            return q.isEmpty() || str(item.get("text_quote")).toLowerCase(Locale.ROOT).contains(q);
        };
    }

    // ---- HTTP ----

    private void handleRpc(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!"/".equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found\n");
            } else if ("POST".equals(method)) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JSONRPC2Response response;
                try {
                    response = dispatcher.process(JSONRPC2Request.parse(body), null);
                } catch (JSONRPC2ParseException e) {
                    response = new JSONRPC2Response(JSONRPC2Error.PARSE_ERROR, null);
                }
                send(ex, 200, "application/json; charset=utf-8", response.toJSONString());
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                send(ex, 200, "text/plain; charset=utf-8",
                        "Quote server stand-in: POST JSON-RPC 2.0 requests to " + baseUrl + "; files under " + baseUrl + "files/\n");
            } else {
                send(ex, 405, "text/plain; charset=utf-8", "Method not allowed\n");
            }
        } finally {
            ex.close();
        }
    }

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            String rel = ex.getRequestURI().getPath().substring("/files/".length());
            File f = new File(filesDir, rel).getCanonicalFile();
            boolean inside = f.getPath().startsWith(filesDir.getPath() + File.separator);
            if (!inside || !f.isFile()) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found\n");
            } else if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "Method not allowed\n");
            } else {
                send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
            }
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".ttf")) return "font/ttf";
        if (n.endsWith(".otf")) return "font/otf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
