/*
 * Stand-in for the two servers the app talks to and that can't be had here: the panel API
 * (https://panel-api.example: the order ping and the push-token register) and the log server
 * (https://applog.example: the app's heartbeats). One HTTPS server on 127.0.0.1:443 serves both;
 * stubs/hosts points both names here and target/stub.p12, made by the build, is its key and the
 * test JVM's trust store. Orders reach it through addOrder (the panel's own intake is not the app's).
 */
package panelstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PanelServer {
    private static PanelServer running;
    private static final Pattern SID = Pattern.compile("(?:^|;\\s*)sid=([^;]*)");

    private JSONObject latest;
    /** Each request as printed: method, host, path, cookie, body. */
    public final List<String> requests = new ArrayList<>();
    public final List<JSONObject> heartbeats = new ArrayList<>();
    /** The registered push token body of each session, by its sid. */
    public final Map<String, JSONObject> tokens = new HashMap<>();

    /** Starts the server once per JVM; later calls return the same one. */
    public static synchronized PanelServer start() throws Exception {
        if (running != null) return running;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PanelServer p = new PanelServer();
        server.createContext("/", p::handle);
        server.start();
        return running = p;
    }

    public synchronized void addOrder(int no, long createdAt, double total, String shop) {
        latest = new JSONObject(Map.of("order_no", no, "created_at", createdAt, "total", total, "shop_name", shop));
    }

    /** Forgets all it holds: requests, heartbeats, tokens and orders. */
    public synchronized void clear() {
        requests.clear(); heartbeats.clear(); tokens.clear(); latest = null;
    }

    /** The kept heartbeats of one stage. */
    public synchronized List<JSONObject> stage(String stage) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject h : heartbeats) if (stage.equals(h.optString("stage"))) out.add(h);
        return out;
    }

    private void handle(HttpExchange x) throws java.io.IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath();
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        Matcher sid = SID.matcher(cookie == null ? "" : cookie);
        String line = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI()
                + (cookie == null ? "" : " [" + cookie + "]") + " " + body;
        int code = 200;
        String reply = "{}";
        synchronized (this) {
            System.out.println("panel stand-in: " + line);
            requests.add(line);
            try {
                if (path.equals("/api/app/hello")) heartbeats.add(new JSONObject(body));
                else if (!path.equals("/api/admin/ping") && !path.equals("/api/push/register")) code = 404;
                else if (!sid.find()) code = 401;
                else if (path.equals("/api/push/register")) tokens.put(sid.group(1), new JSONObject(body));
                else if (latest != null) reply = new JSONObject().put("latest", latest).toString();
            } catch (org.json.JSONException e) { code = 400; }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }
}
