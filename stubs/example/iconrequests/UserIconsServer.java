package example.iconrequests;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the icon-request upload server (http://www.icon-requests.example/usericons.php, which
 * can't be had here): a small HTTP server on loopback. A form POST to {@code /usericons.php}
 * (application/x-www-form-urlencoded: name, activity, class, device, version, theme, date) adds one
 * row to a tab-separated table file; a GET of the same path lists the table.
 * <p>
 * By hand: {@code java -cp app/target/classes example.iconrequests.UserIconsServer
 * app/target/usericons.tsv 8080}, then start the app with
 * {@code -Diconrequests.url=http://127.0.0.1:8080/usericons.php}.
 */
public class UserIconsServer {

    public static final String PATH = "/usericons.php";
    public static final String[] FIELDS = {"name", "activity", "class", "device", "version", "theme", "date"};

    private final File mTable;
    private final HttpServer mServer;

    public UserIconsServer(File table, int port) throws IOException {
        mTable = table;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /**
     * The requests stored so far, oldest first, each as its fields by name.
     */
    public synchronized List<Map<String, String>> list() throws IOException {
        final List<Map<String, String>> rows = new ArrayList<>();
        if (!mTable.isFile()) return rows;
        final List<String> lines = Files.readAllLines(mTable.toPath(), StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            final String[] values = lines.get(i).split("\t", -1);
            final Map<String, String> row = new HashMap<>();
            for (int f = 0; f < FIELDS.length && f < values.length; f++) {
                row.put(FIELDS[f], values[f]);
            }
            rows.add(row);
        }
        return rows;
    }

    private synchronized void store(Map<String, String> form) throws IOException {
        final StringBuilder row = new StringBuilder();
        if (!mTable.isFile()) {
            row.append(String.join("\t", FIELDS)).append('\n');
        }
        for (int f = 0; f < FIELDS.length; f++) {
            final String value = form.get(FIELDS[f]);
            if (f > 0) row.append('\t');
            if (value != null) row.append(value.replaceAll("[\t\r\n]", " "));
        }
        row.append('\n');
        Files.write(mTable.toPath(), row.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Form bodies without a charset are ISO-8859-1, as HTTP/1.1 says.
            String charset = "ISO-8859-1";
            if (contentType != null && contentType.contains("charset=")) {
                charset = contentType.substring(contentType.indexOf("charset=") + 8).trim();
            }
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buffer)) > 0; ) received.write(buffer, 0, n);
            }
            final String form = new String(received.toByteArray(), StandardCharsets.US_ASCII);
            final Map<String, String> fields = new HashMap<>();
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                final int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
            if (fields.get("name") == null || fields.get("activity") == null) {
                status = 400;
                body = "name and activity are required\n".getBytes(StandardCharsets.UTF_8);
            } else {
                store(fields);
                body = "OK\n".getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            synchronized (this) {
                body = mTable.isFile() ? Files.readAllBytes(mTable.toPath()) : new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "text/tab-separated-values; charset=utf-8");
        } else {
            status = 405;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UserIconsServer <table.tsv> [port]");
            System.exit(2);
        }
        final UserIconsServer server = new UserIconsServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Icon-request upload stand-in at " + server.getUrl()
                + " (start the app with -Diconrequests.url=" + server.getUrl() + ")");
    }
}
