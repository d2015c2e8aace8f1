// Stand-in for the app's own server: the remote configuration over http (8431), push registrations and the banner page over https (8432).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET or POST /bible.louissegond.json answers stubs/server/bible.louissegond.json (read each time);
 * POST /push/api-user/ keeps the JSON body and answers {"success":1}; GET /push/api-user/ answers a
 * JSON array of the kept bodies; GET /a/bible.louissegond.banner.html serves stubs/server/a/... .
 * Both ports serve the same paths. Files are looked up under the working directory or its parent.
 */
public final class ReplacementServer {
    public static final int HTTP_PORT = 8431;
    public static final int HTTPS_PORT = 8432;
    private static final String KEYSTORE = "replacement-server.p12";
    private static final String PASSWORD = "changeit";

    private static final List<String> registrations = new ArrayList<>();
    private static boolean started;

    private ReplacementServer() {
    }

    /** Starts both servers once. If the ports are already taken (another copy), it leaves them be. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            File keystore = new File(KEYSTORE).getAbsoluteFile();
            if (!keystore.exists()) {
                makeCertificate(keystore);
            }
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            } catch (BindException e) {
                started = true;
                return;
            }
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
            } catch (BindException e) {
                http.stop(0);
                started = true;
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            };
            http.createContext("/", handler);
            https.createContext("/", handler);
            http.start();
            https.start();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    private static void makeCertificate(File keystore) throws IOException, InterruptedException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        if (path.equals("/bible.louissegond.json")) {
            body = readFile("bible.louissegond.json");
        } else if (path.equals("/a/bible.louissegond.banner.html")) {
            body = readFile("a/bible.louissegond.banner.html");
            type = "text/html; charset=utf-8";
        } else if (path.equals("/push/api-user/")) {
            synchronized (registrations) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    registrations.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    body = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = ("[" + String.join(",", registrations) + "]").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readFile(String name) throws IOException {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        File file = new File(dir, "stubs/server/" + name);
        if (!file.exists() && dir.getParentFile() != null) {
            file = new File(dir.getParentFile(), "stubs/server/" + name);
        }
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
