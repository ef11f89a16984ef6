// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that answers the content host
// (/c/) and the static content host (/s/) from state kept in memory (see BackendState). Plain HTTP
// and TLS share one port: a connection whose first byte is 0x16 (a TLS ClientHello) is relayed to
// an inner TLS server socket on another local port (any TLS provider can serve that, Conscrypt too),
// with the key store named by -Dstandin.keystore (password -Dstandin.keystore.password, default
// "changeit"; build/standin-keystore.sh makes it).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLServerSocket;

public class StandInBackend {

    /** One request as the state sees it. host is "c" or "s"; path is the rest, without a leading slash. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public JsonElement json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? null : new JsonParser().parse(text);
        }
    }

    /** One answer: a status, a content type and the bytes. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SSLServerSocket tls;
    private Thread acceptor;
    public final BackendState state;

    private StandInBackend(int port, BackendState state) throws IOException {
        this.state = state;
        this.tls = loadTls();
        if (tls != null) {
            Thread tlsAcceptor = new Thread(() -> acceptLoop(tls), "standin-accept-tls");
            tlsAcceptor.setDaemon(true);
            tlsAcceptor.start();
        }
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see getPort()) with fresh state. */
    public static StandInBackend start(int port) throws IOException {
        final StandInBackend backend = new StandInBackend(port, new BackendState(BackendState.loadNews()));
        backend.acceptor = new Thread(() -> backend.acceptLoop(backend.serverSocket), "standin-accept");
        backend.acceptor.setDaemon(true);
        backend.acceptor.start();
        return backend;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
            if (tls != null) tls.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        // The port is free only once the accept blocked on it has returned.
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInBackend backend = start(port);
        System.out.println("Stand-in backend on 127.0.0.1:" + backend.getPort()
                + (backend.tls != null ? " (http and https)" : " (http only: no key store)"));
        Thread.currentThread().join();
    }

    private static SSLServerSocket loadTls() {
        String path = System.getProperty("standin.keystore", "target/standin.jks");
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            System.err.println("Stand-in backend: no TLS, key store " + path + " not usable: " + e);
            return null;
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("Stand-in backend: accept failed: " + e);
            }
        }
    }

    private void serve(Socket raw) {
        Socket socket = raw;
        try {
            socket.setSoTimeout(30000);
            BufferedInputStream in = new BufferedInputStream(raw.getInputStream());
            in.mark(1);
            int first = in.read();
            if (first < 0) return;
            in.reset();
            if (first == 0x16 && !(raw instanceof SSLSocket)) {
                if (tls != null) relay(in, raw);
                return;
            }
            OutputStream out = socket.getOutputStream();
            // One request per connection: every reply says "Connection: close".
            Request request = readRequest(in, raw instanceof SSLSocket ? "https" : "http");
            if (request == null) return;
            Reply reply;
            try {
                reply = state.handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, BackendState.failure("Server error: " + e));
            }
            writeReply(out, reply, !"HEAD".equals(request.method));
        } catch (SocketException ignored) {
        } catch (IOException e) {
            System.err.println("Stand-in backend: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Pipes a TLS connection to the inner TLS server socket, both ways, until either side ends. */
    private void relay(InputStream in, Socket raw) throws IOException {
        try (Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), tls.getLocalPort())) {
            pool.execute(() -> pipe(in, inner));
            pipe(inner.getInputStream(), raw);
        }
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) >= 0; ) to.getOutputStream().write(buffer, 0, n);
        } catch (IOException ignored) {
        } finally {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Request readRequest(InputStream in, String scheme) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Request request = new Request();
        request.method = parts[0].toUpperCase(Locale.US);
        // Unlike a usual HTTP/1.1 server, which joins repeated fields into one comma-separated
        // value, a repeated header name keeps only its last value here, because put replaces the
        // earlier entry. Names are lowercased, so "Content-Length" and "content-length" are the
        // same key.
        for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
            }
        }
        String target = parts[1];
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        if (q >= 0) {
            // A query key given twice keeps only its last value, and a key without "=" maps to "".
            // URLDecoder also turns "+" into a space, so "q=a+b" gives "a b".
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
                request.query.put(key, eq >= 0 ? decode(pair.substring(eq + 1)) : "");
            }
        }
        // "/c/api/..." gives host "c" and path "api/..."; a locale's hosts "/c-de/", "/s-de/" are "c", "s".
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int slash = trimmed.indexOf('/');
        request.host = (slash >= 0 ? trimmed.substring(0, slash) : trimmed).replaceFirst("-[a-z]+$", "");
        request.path = slash >= 0 ? trimmed.substring(slash + 1) : "";
        request.headers.put(":scheme", scheme);
        request.body = readBody(in, request.headers);
        return request;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                copy(in, body, size);
                readLine(in);
            }
            // Trailer lines after the zero-size chunk are read up to the blank line and then
            // dropped. Unlike the headers, they never reach request.headers.
            while (!readLine(in).isEmpty()) {
                // trailers
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0) throw new IOException("body ended early");
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void writeReply(OutputStream out, Reply reply, boolean withBody) throws IOException {
        String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                + "Content-Type: " + reply.contentType + "\r\n"
                + "Content-Length: " + reply.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) out.write(reply.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            // Unlike the standard reason phrases, only the five codes listed get their usual
            // phrase; for example, 201 goes out as "201 Status" and 503 as "503 Server Error". The
            // status number itself is always sent unchanged.
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }

    /** The news part: clusters, items, images and config of the data file, with comments and tag votes from the state. */
    static final class News {

        static Reply serve(BackendState state, Request r, String[] s) {
            JsonObject news = state.news;
            String p = r.path;
            String last = s[s.length - 1];
            if (p.startsWith("api3/get_cluster_comments/")) return clusterComments(state, Long.parseLong(last.replace(".json", "")));
            if (p.matches("api6/[^/]+/get_cluster_global/\\d+\\.json")) {
                JsonObject cluster = cluster(news, Long.parseLong(last.replace(".json", "")));
                return cluster == null ? BackendState.notFound() : BackendState.json(cluster);
            }
            if (p.matches("api6/[^/]+/get_mixed_summary_global/\\d+/[^/]+/\\d+/\\d+\\.json")) {
                return page(state, null, s[5], last, r.query.get("sortBy"));
            }
            if (p.matches("api6/[^/]+/get_my_news_global/\\d+/\\d+/\\d+/[^/]+\\.json")) {
                return page(state, decode(last.replace(".json", "")), s[4], s[5], r.query.get("sortBy"));
            }
            if (p.matches("api3/[^/]+/get_notifications_summary/\\d+/\\d+\\.json")) return page(state, null, s[3], last, null);
            if (p.matches("api3/[^/]+/get_item/\\d+\\.(json|html)")) {
                JsonObject item = news.getAsJsonObject("items").getAsJsonObject(last.substring(0, last.indexOf('.')));
                if (item == null) return BackendState.notFound();
                if ("PUT".equals(r.method)) state.shares.merge(Long.parseLong(last.substring(0, last.indexOf('.'))), 1, Integer::sum);
                return last.endsWith(".html")
                        ? new Reply(200, "text/html; charset=UTF-8", item.get("html").getAsString().getBytes(StandardCharsets.UTF_8))
                        : BackendState.json(item.get("metadata"));
            }
            if (p.matches("config/[^/]+/[a-z_]+\\.json") && news.getAsJsonObject("config").has(last.replace(".json", ""))) {
                return BackendState.json(news.getAsJsonObject("config").get(last.replace(".json", "")));
            }
            if ("s".equals(r.host) && last.matches("[^_/.]+(_\\d+_\\d+)?\\.(jpg|jpeg|png)")) {
                JsonObject image = news.getAsJsonObject("images").getAsJsonObject(last.split("[_.]")[0]);
                if (image == null) return BackendState.notFound();
                return BackendState.png(image.get("width").getAsInt(), image.get("height").getAsInt(),
                        java.awt.Color.decode(image.get("color").getAsString()));
            }
            return BackendState.notFound();
        }

        /** The cluster holding the item, else the cluster with that id. */
        static JsonObject cluster(JsonObject news, long id) {
            JsonObject byClusterID = null;
            for (JsonElement c : news.getAsJsonArray("clusters")) {
                JsonObject cluster = c.getAsJsonObject();
                if (itemIds(cluster).contains(id)) return cluster;
                if (cluster.get("clusterID").getAsLong() == id) byClusterID = cluster;
            }
            return byClusterID;
        }

        static long clusterOfItem(BackendState state, long itemID) {
            JsonObject cluster = cluster(state.news, itemID);
            return cluster == null || !itemIds(cluster).contains(itemID) ? 0 : cluster.get("clusterID").getAsLong();
        }

        /** The itemID of every object in the cluster's arrays (its related items). */
        static List<Long> itemIds(JsonObject cluster) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<String, JsonElement> field : cluster.entrySet()) {
                if (!field.getValue().isJsonArray()) continue;
                for (JsonElement e : field.getValue().getAsJsonArray()) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("itemID")) ids.add(e.getAsJsonObject().get("itemID").getAsLong());
                }
            }
            return ids;
        }

        /** The image name ("id_w_h.ext") of the item, or null. */
        static String imageOfItem(JsonObject news, long itemID) {
            JsonObject cluster = cluster(news, itemID);
            if (cluster == null) return null;
            for (Map.Entry<String, JsonElement> field : cluster.entrySet()) {
                if (!field.getValue().isJsonArray()) continue;
                for (JsonElement e : field.getValue().getAsJsonArray()) {
                    if (!e.isJsonObject() || !e.getAsJsonObject().has("itemID") || e.getAsJsonObject().get("itemID").getAsLong() != itemID) continue;
                    for (Map.Entry<String, JsonElement> v : e.getAsJsonObject().entrySet()) {
                        if (v.getValue().isJsonPrimitive() && v.getValue().getAsString().matches("[^_/]+_\\d+_\\d+\\.\\w+")) return v.getValue().getAsString();
                    }
                }
            }
            return null;
        }

        /** Clusters from index from, n of them, of the topics (comma-separated; a string value of the cluster) or all; "discussed" puts the most commented first. */
        static Reply page(BackendState state, String topic, String from, String n, String sortBy) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : state.news.getAsJsonArray("clusters")) {
                boolean match = topic == null;
                for (String t : topic == null ? new String[0] : topic.split(",")) match |= mentions(c, t.trim());
                if (match) list.add(c.getAsJsonObject());
            }
            if ("discussed".equals(sortBy)) {
                list.sort((a, b) -> state.commentsOf(0, b.get("clusterID").getAsLong()).size()
                        - state.commentsOf(0, a.get("clusterID").getAsLong()).size());
            }
            JsonArray page = new JsonArray();
            int start = Integer.parseInt(from), count = Integer.parseInt(n.replace(".json", ""));
            for (int i = start; i < list.size() && i < start + count; i++) page.add(list.get(i));
            return BackendState.json(page);
        }

        private static boolean mentions(JsonElement e, String topic) {
            if (e.isJsonPrimitive()) return topic.equalsIgnoreCase(e.getAsString());
            if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (mentions(x, topic)) return true;
            if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) if (mentions(x.getValue(), topic)) return true;
            return false;
        }

        /** The cluster's article comments and, per item, the tags users voted with their counts. */
        static Reply clusterComments(BackendState state, long itemID) {
            JsonObject cluster = cluster(state.news, itemID);
            if (cluster == null || !itemIds(cluster).contains(itemID)) return BackendState.notFound();
            long clusterID = cluster.get("clusterID").getAsLong();
            JsonObject o = new JsonObject();
            o.addProperty("clusterID", clusterID);
            JsonArray items = new JsonArray();
            for (long id : itemIds(cluster)) {
                JsonObject item = new JsonObject();
                item.addProperty("itemID", id);
                JsonArray tags = new JsonArray();
                Map<String, List<BackendState.User>> votes = state.tagVotes.get(id);
                if (votes != null) {
                    for (Map.Entry<String, List<BackendState.User>> tag : votes.entrySet()) {
                        JsonObject t = new JsonObject();
                        t.addProperty("name", tag.getKey());
                        t.addProperty("count", tag.getValue().size());
                        t.addProperty("itemId", id);
                        tags.add(t);
                    }
                }
                item.add("tags", tags);
                items.add(item);
            }
            o.add("items", items);
            o.add("comments", state.commentsOf(0, clusterID));
            return BackendState.json(o);
        }
    }
}
