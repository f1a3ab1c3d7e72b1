// Stand-in for the web shop's cart service that ScannerFragment.addToCart calls
// (GET https://<shop host>/module/scc_core/webservice?action=addToCart&ean13=...): HTTPS on
// 127.0.0.1 with the self-signed key in stubs/server/shop.p12 (PKCS12, alias "shop", password
// "shopstub", CN=127.0.0.1, SAN ip:127.0.0.1). A device (or test) must trust that certificate.
// Run: java -cp <classes> ch.clientcard.stub.ShopStub [port, default 443] [path to shop.p12]
package ch.clientcard.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The shop's cart web service: answers 200 and adds the item to the cart when the EAN-13 is in
 * the catalogue, 404 otherwise.
 */
public class ShopStub {

    public static final String PASSWORD = "shopstub";
    /** The catalogue: EAN-13 codes the shop sells. */
    public static final Set<String> CATALOGUE = new HashSet<>(Arrays.asList(
            "4006381333931", "7612345678900", "5901234123457", "9780201379624"));

    private final HttpsServer mServer;
    private final List<String> mCart = Collections.synchronizedList(new ArrayList<String>());
    private volatile String mCookie;

    private ShopStub(HttpsServer server) {
        mServer = server;
    }

    /**
     * Starts the service on 127.0.0.1:port with the key store at keyStorePath.
     */
    public static ShopStub start(int port, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ShopStub stub = new ShopStub(server);
        server.createContext("/module/scc_core/webservice", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** EAN-13 codes added so far, in order. */
    public List<String> cart() {
        return new ArrayList<>(mCart);
    }

    /** The Cookie header of the last request (the shop finds the session's cart by it). */
    public String cookie() {
        return mCookie;
    }

    private void handle(HttpExchange exchange) throws IOException {
        mCookie = exchange.getRequestHeaders().getFirst("Cookie");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String ean13 = query.get("ean13");
        boolean found = "addToCart".equals(query.get("action")) && ean13 != null && CATALOGUE.contains(ean13);
        if (found) {
            mCart.add(ean13);
        }
        byte[] body = (found ? "{\"success\":true}" : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keyStore = args.length > 1 ? args[1] : "stubs/server/shop.p12";
        ShopStub stub = start(port, keyStore);
        System.out.println("Shop stub at " + stub.url() + "/module/scc_core/webservice");
    }
}
