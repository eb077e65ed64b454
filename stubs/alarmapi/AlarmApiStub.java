/*
 * Stand-in for the alarm service's web API, which can't be had here (stubs/, not part of the app).
 * A small HTTPS server on port 443 of this machine: it takes POST /api/alarm?accesskey=... with the
 * form field "text", records and prints each alarm and answers 200. Its self-signed certificate for
 * www.norvivan.com and norvivan.com is stubs/norvivan.p12; stubs/hosts maps both names to 127.0.0.1.
 * By hand, from the project folder: java stubs/alarmapi/AlarmApiStub.java
 */
package alarmapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlarmApiStub {
    /** One entry per alarm: {accesskey, text}. */
    public static final List<String[]> ALARMS = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start("stubs/norvivan.p12", "stubpass");
    }

    public static synchronized void start(String keyStoreFile, String password) throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/alarm", AlarmApiStub::alarm);
        server.start();
        System.out.println("Alarm-API-Stub hoert auf https://www.norvivan.com:443/api/alarm");
    }

    private static void alarm(HttpExchange exchange) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] alarm = {query.get("accesskey"), form.get("text")};
        ALARMS.add(alarm);
        System.out.println("Alarm: accesskey=<" + alarm[0] + "> text=<" + alarm[1] + ">");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
