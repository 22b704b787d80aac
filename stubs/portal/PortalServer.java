/*
 * Stand-in for the project portal, which can't be had here: HTTPS on 127.0.0.1:443 with the key
 * in portal.p12 (SAN *.sampleportal.com). POST /app-login/ answers 200 when the form's user and
 * password are the ones given on the command line, 403 otherwise.
 * Run from the project root: java stubs/portal/PortalServer.java USER PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    public static void main(String[] args) throws Exception {
        char[] storePassword = "portal".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/portal/portal.p12")) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app-login/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            boolean valid = "POST".equals(exchange.getRequestMethod())
                    && args[0].equals(form.get("user")) && args[1].equals(form.get("password"));
            exchange.sendResponseHeaders(valid ? 200 : 403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("portal listening on 127.0.0.1:443");
    }
}
