/*
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's "svr/..." JSON calls, its pictures and its "web/..." pages
 * (the work itself is in Shop, the data in seed.json beside this class). Point the app at it with
 * the system property dailylife.host = "http://127.0.0.1:PORT/". Requests are GET or POST, with an
 * application/x-www-form-urlencoded (UTF-8) or multipart/form-data body; "city" and "session" are
 * read like any other field. Replies are JSON text (UTF-8).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {
    private static HttpServer server;
    private static Shop shop;

    /** One request: its path (no leading or trailing "/"), its fields and its uploaded files in order. */
    static final class Req {
        String path, ip;
        final Map<String, String> p = new HashMap<>();
        final List<byte[]> files = new ArrayList<>();

        String s(String key) { return p.containsKey(key) ? p.get(key) : ""; }

        int i(String key) {
            try { return Integer.parseInt(s(key).trim()); } catch (NumberFormatException e) { return 0; }
        }

        double d(String key) {
            try { return Double.parseDouble(s(key).trim()); } catch (NumberFormatException e) { return 0; }
        }

        JSONObject json() throws Exception { return new JSONObject(p); }
    }

    /** Starts the server (port 0: a free one) on 127.0.0.1 and returns its port; a second call returns the running one's. */
    public static synchronized int start(int port) {
        if (server != null) return server.getAddress().getPort();
        try {
            shop = new Shop(new JSONObject(new String(Shop.readAll(StubServer.class.getResourceAsStream("seed.json")), "UTF-8")));
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            return s.getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    static void handle(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
            form(r, ex.getRequestURI().getRawQuery());
            byte[] body = Shop.readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) multipart(r, body, ct);
            else form(r, new String(body, "UTF-8"));
            Object res;
            synchronized (shop) {
                res = shop.answer(r);
            }
            if (res == null) {
                status = 404;
                type = "text/plain; charset=utf-8";
                out = ("not found: " + r.path).getBytes("UTF-8");
            } else if (res instanceof Shop.Blob) {
                type = ((Shop.Blob) res).type;
                out = ((Shop.Blob) res).data;
            } else if (res instanceof String) {
                type = "text/html; charset=utf-8";
                out = ((String) res).getBytes("UTF-8");
            } else {
                out = res.toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            out = String.valueOf(e).getBytes();
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void form(Req r, String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            r.p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Fields go to r.p; parts with a filename (and content) go to r.files, in order. */
    static void multipart(Req r, byte[] body, String contentType) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        byte[] delim = ("\r\n--" + m.group(1)).getBytes("ISO-8859-1");
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= data.length || data[start] == '-' && data[start + 1] == '-') break;
            start += 2;
            int next = indexOf(data, delim, start), head = indexOf(data, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(data, start, head - start, "UTF-8");
            byte[] content = Arrays.copyOfRange(data, head + 4, next);
            Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                if (content.length > 0) r.files.add(content);
            } else if (name.find()) {
                r.p.put(name.group(1), new String(content, "UTF-8"));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
