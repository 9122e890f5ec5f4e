/*
 * STAND-IN: the store's server, which cannot be had, replaced by a small working server for tests
 * and for the README's start command. It runs on the JDK's own com.sun.net.httpserver, HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (certificate stubs/server/keystore.jks for every host name
 * of the code; stubs/hosts maps those names here, stubs/truststore.jks makes the client trust it).
 * It answers `POST .../index.php` with the form fields api, method, data (and the multipart
 * student-card upload) from stubs/server/data.json through Store, and GETs of the files it makes
 * from that data (PDF packs, .mpub books, covers, banners, logos, media) through Files.
 * Payment is a billing service: orders stay unpaid unless a test calls markOrderPaid.
 * Start: see README (`java ... stubserver.StubServer`); tests call StubServer.ensureStarted().
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public final class StubServer {
    /** System property under which the serving copy publishes its test control (shared by every class loader). */
    private static final String CONTROL = "stubserver.control";
    private static boolean started;

    private final File dir;
    private volatile Store store;
    /** Api methods that were sent a token, and book files that were served, over plain http. */
    private final Set<String> inClear = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private HttpsServer https;

    private StubServer(File dir) throws IOException {
        this.dir = dir;
        load();
    }

    private void load() throws IOException {
        store = new Store(new String(java.nio.file.Files.readAllBytes(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Starts the server once per JVM; when the ports already answer as this server, that one is used. */
    public static synchronized void ensureStarted() {
        if (started || control() != null) {
            started = true;
            return;
        }
        try {
            StubServer s = new StubServer(findDir());
            s.start();
            System.getProperties().put(CONTROL, (Function<String, String>) s::command);
        } catch (BindException e) {
            if (!answers()) {
                throw new IllegalStateException("ports 80/443 are taken by something that is not the stub server", e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Store stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test-only calls

    /** Test only: the billing answer "paid" for an order; its books reach the buyer's shelf. */
    public static boolean markOrderPaid(String orderNo) {
        return Boolean.parseBoolean(run("paid " + orderNo));
    }

    /** Test only: the newest order number of a user, or null. */
    public static String latestOrder(String username) {
        String r = run("latest " + username);
        return r.isEmpty() ? null : r;
    }

    /** Test only: every token of the user stops working (an expired session). */
    public static void expireTokens(String username) {
        run("expire " + username);
    }

    /** Test only: whether the user's shelf on the server holds the full book. */
    public static boolean owns(String username, int bookId) {
        return Boolean.parseBoolean(run("owns " + username + " " + bookId));
    }

    /** Test only: what went over plain http that should not have (see inClear), space-separated. */
    public static String sentInClear() {
        return run("clear");
    }

    /** Test only: forget every change and reload the data file. */
    public static void reset() {
        run("reset");
    }

    @SuppressWarnings("unchecked")
    private static Function<String, String> control() {
        Object c = System.getProperties().get(CONTROL);
        return c instanceof Function ? (Function<String, String>) c : null;
    }

    private static String run(String command) {
        ensureStarted();
        Function<String, String> c = control();
        if (c == null) {
            throw new IllegalStateException("the stub server answering here was started by another process");
        }
        return c.apply(command);
    }

    private String command(String line) {
        String[] a = line.split(" ");
        switch (a[0]) {
            case "paid": return String.valueOf(store.markOrderPaid(a[1]));
            case "latest": return String.valueOf(store.latestOrder(a[1]) == null ? "" : store.latestOrder(a[1]));
            case "expire": store.expireTokens(a[1]); return "";
            case "owns": return String.valueOf(store.owns(a[1], Integer.parseInt(a[2])));
            case "clear": return String.join(" ", new TreeSet<>(inClear));
            case "reset":
                inClear.clear();
                try {
                    load();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return "";
            default: throw new IllegalArgumentException(line);
        }
    }

    // ---------------------------------------------------------------- serving

    private static File findDir() {
        String set = System.getProperty("stubserver.dir");
        if (set != null) {
            return new File(set);
        }
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, "data.json").isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/server/data.json not found above " + System.getProperty("user.dir"));
    }

    private void start() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        } catch (BindException e) {
            http.stop(0);
            throw e;
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> form = new HashMap<>();
            decode(query, StandardCharsets.UTF_8, form);
            byte[] upload = null;
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/")) {
                    upload = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), form);
                } else {
                    String cs = type.contains("charset=") ? type.replaceAll(".*charset=([^;]+).*", "$1").trim() : "UTF-8";
                    decode(new String(body, StandardCharsets.ISO_8859_1), Charset.forName(cs), form);
                }
            }
            if (!(ex instanceof HttpsExchange) && (String.valueOf(form.get("data")).contains("\"token\"")
                    || path.endsWith(".meb") || path.endsWith(".mpub"))) {
                inClear.add(form.containsKey("method") ? form.get("method") : path);
            }
            if (path.endsWith("index.php") && form.containsKey("method")) {
                Object r = store.answer(form.get("method"), Json.parseObject(form.get("data")), upload);
                if (r instanceof String) {
                    send(ex, 200, "text/plain; charset=UTF-8", ((String) r).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            byte[] file = store.file(path);
            if (file != null) {
                send(ex, 200, contentType(path), file);
            } else if (path.endsWith(".php") || path.endsWith(".asp") || path.endsWith("/")) {
                send(ex, 200, "text/html; charset=UTF-8",
                        store.page(path, query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".meb")) {
            return "application/pdf";
        }
        if (path.endsWith(".mpub")) {
            return "application/epub+zip";
        }
        if (path.endsWith(".wav")) {
            return "audio/wav";
        }
        return path.endsWith(".mp4") ? "video/mp4" : "image/png";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void decode(String text, Charset cs, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
        }
    }

    /** Reads a multipart/form-data body: text parts into the form, the first file part's bytes returned. */
    private static byte[] multipart(byte[] body, String boundary, Map<String, String> form) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                file = file == null ? bytes : file;
            } else {
                form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Whether the server on the ports answers as this one (isServerValid ends with "mebok"). */
    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/private/api/released/index.php").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write("api=Users&method=isServerValid&data=%7B%22mebtest%22%3A%22input%22%7D"
                    .getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(b);
            }
            return b.toString(StandardCharsets.UTF_8).trim().endsWith("mebok");
        } catch (IOException e) {
            return false;
        }
    }
}
