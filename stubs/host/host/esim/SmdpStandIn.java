/*
 * Stand-in for an SM-DP+ (GSMA SGP.22 ES9+ over HTTPS, JSON with base64 fields): initiateAuthentication,
 * authenticateClient, getBoundProfilePackage, handleNotification and cancelSession on 127.0.0.1 (port 0
 * = a free one), with a self-signed certificate made at start (keytool, SAN localhost and 127.0.0.1).
 * It checks what the app sends (protocol header, its own address, challenges, transaction ids, the
 * eUICC's signatures, matching id and EID binding, the confirmation code hash) and builds each bound
 * profile package from its orders.
 */
package host.esim;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static host.esim.Tlv.tlv;

/**
 * Serves ES9+ calls in sessions keyed by the hex transaction id: initiateAuthentication opens one
 * with a server challenge, authenticateClient binds an order by matching id and EID,
 * getBoundProfilePackage checks the confirmation code hash and marks the order downloaded, and an
 * install notification or cancelSession removes the session. Orders, sessions and events sit under
 * this object's lock, which serve takes for each call.
 */
public class SmdpStandIn implements Closeable {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final byte[] OID = Tlv.tlv(0x06, new byte[] {0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37});
    private static File sKeyStore;

    private static class Order {
        final String iccid, name, spn, code;
        String eid;
        boolean downloaded;

        Order(String iccid, String name, String spn, String code) {
            this.iccid = iccid;
            this.name = name;
            this.spn = spn;
            this.code = code;
        }
    }

    private static class Session {
        byte[] euiccChallenge, serverChallenge;
        Order order;
    }

    private final String mAddress;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Order> mOrders = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final List<String> mEvents = new ArrayList<>();
    private HttpsServer mServer;

    /** [address] is the SM-DP+ address activation codes name, e.g. "smdp.stand-in.test". */
    public SmdpStandIn(String address) {
        mAddress = address;
    }

    /** A profile ready for the device that presents [matchingId]; [code] is its confirmation code or null. */
    public synchronized void addOrder(String matchingId, String iccid, String name, String spn, String code) {
        mOrders.put(matchingId, new Order(iccid, name, spn, code));
    }

    /** What the notifications reported, e.g. "install 8986...", "enable 8986...", and cancelled sessions. */
    public synchronized List<String> events() {
        return new ArrayList<>(mEvents);
    }

    /** Starts serving and returns the URL it is reached at, e.g. https://127.0.0.1:40123. */
    public String start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::serve);
        mServer.start();
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Makes this JVM trust the certificate the way the app does, through the platform's default trust
     * store (javax.net.ssl.trustStore), which then holds only this certificate.
     */
    public static void trustInThisJvm() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("smdp", keys.getCertificate("smdp"));
        File file = new File(keyStore().getParentFile(), "trust.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static synchronized File keyStore() throws Exception {
        if (sKeyStore == null) {
            File dir = java.nio.file.Files.createTempDirectory("smdp").toFile();
            File file = new File(dir, "smdp.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "smdp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            dir.deleteOnExit();
            file.deleteOnExit();
            sKeyStore = file;
        }
        return sKeyStore;
    }

    @Override
    public void close() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String function = path.substring(path.lastIndexOf('/') + 1);
        String protocol = exchange.getRequestHeaders().getFirst("X-Admin-Protocol");
        JsonObject reply = null;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.contains("/gsma/rsp2/es9plus/")) {
            status = 404;
        } else if (protocol == null || !protocol.startsWith("gsma/rsp/v2")) {
            status = 400;
        } else {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                switch (function) {
                    case "initiateAuthentication": reply = initiateAuthentication(request); break;
                    case "authenticateClient": reply = authenticateClient(request); break;
                    case "getBoundProfilePackage": reply = getBoundProfilePackage(request); break;
                    case "cancelSession": reply = cancelSession(request); break;
                    case "handleNotification": handleNotification(request); status = 204; break;
                    default: status = 404;
                }
            }
        }
        exchange.getResponseHeaders().set("X-Admin-Protocol", "gsma/rsp/v2.2.0");
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JsonObject initiateAuthentication(JsonObject request) {
        if (!mAddress.equals(request.get("smdpAddress").getAsString())) {
            return failed("8.8.1", "3.8", "Invalid SM-DP+ Address");
        }
        Tlv info1 = Tlv.parse(base64(request, "euiccInfo1"));
        boolean supported = false;
        for (Tlv id : info1.at(0xA9).all(0x04)) {
            supported |= Arrays.equals(EuiccStandIn.CI_PKID, id.value);
        }
        if (!supported) {
            return failed("8.8.2", "3.1", "None of the proposed Public Key Identifiers is supported");
        }
        Session session = new Session();
        session.euiccChallenge = base64(request, "euiccChallenge");
        session.serverChallenge = random(16);
        byte[] transactionId = random(16);
        mSessions.put(Tlv.hex(transactionId), session);
        byte[] signed1 = tlv(0x30, tlv(0x80, transactionId), tlv(0x81, session.euiccChallenge),
                Tlv.text(0x83, mAddress), tlv(0x84, session.serverChallenge));
        JsonObject reply = executed(Tlv.hex(transactionId));
        put(reply, "serverSigned1", signed1);
        put(reply, "serverSignature1", Tlv.signature(signed1));
        put(reply, "euiccCiPKIdToBeUsed", tlv(0x04, EuiccStandIn.CI_PKID));
        put(reply, "serverCertificate", certificate());
        return reply;
    }

    private JsonObject authenticateClient(JsonObject request) {
        String transactionId = request.get("transactionId").getAsString();
        Session session = mSessions.get(transactionId);
        if (session == null) {
            return failed("8.10.1", "3.9", "Unknown transaction id");
        }
        Tlv response = Tlv.parse(base64(request, "authenticateServerResponse"));
        Tlv ok = response.at(0xA0);
        if (ok == null) {
            return failed("8.1", "6.1", "eUICC refused the server: " + response.at(0xA1, 0x02).asInt());
        }
        Tlv signed1 = ok.at(0x30);
        // Only Tlv.signature of euiccSigned1 is compared; the eUICC and EUM certificates are not
        // verified up to the CI, as a real SM-DP+ does, and the EID is read from the third child.
        if (!Arrays.equals(Tlv.signature(signed1.encode()), ok.at(0x5F37).encode())
                || !transactionId.equals(Tlv.hex(signed1.at(0x80).value))
                || !Arrays.equals(session.serverChallenge, signed1.at(0x84).value)) {
            return failed("8.1", "6.1", "euiccSigned1 does not match this session");
        }
        String eid = Tlv.hex(ok.children().get(2).at(0x5A).value);
        Tlv matchingId = signed1.at(0xA0, 0x80);
        // A missing matching id is refused, whereas a real SM-DP+ can then serve a profile order
        // bound to the EID.
        Order order = matchingId == null ? null : mOrders.get(matchingId.asString());
        if (order == null || order.downloaded || (order.eid != null && !order.eid.equals(eid))) {
            return failed("8.2.6", "3.8", "Refused matching id");
        }
        order.eid = eid;
        session.order = order;
        byte[] signed2 = tlv(0x30, tlv(0x80, Tlv.hex(transactionId)), tlv(0x01, new byte[] {(byte) (order.code != null ? 0xFF : 0)}));
        JsonObject reply = executed(transactionId);
        put(reply, "profileMetadata", metadata(order));
        put(reply, "smdpSigned2", signed2);
        put(reply, "smdpSignature2", Tlv.signature(signed2));
        put(reply, "smdpCertificate", certificate());
        return reply;
    }

    private JsonObject getBoundProfilePackage(JsonObject request) {
        String transactionId = request.get("transactionId").getAsString();
        Session session = mSessions.get(transactionId);
        if (session == null || session.order == null) {
            return failed("8.10.1", "3.9", "Unknown transaction id");
        }
        Tlv ok = Tlv.parse(base64(request, "prepareDownloadResponse")).at(0xA0);
        if (ok == null) {
            return failed("8.2", "6.1", "eUICC refused the download");
        }
        Tlv signed2 = ok.at(0x30);
        if (!Arrays.equals(Tlv.signature(signed2.encode()), ok.at(0x5F37).encode())
                || !transactionId.equals(Tlv.hex(signed2.at(0x80).value))) {
            return failed("8.1", "6.1", "euiccSigned2 does not match this session");
        }
        Order order = session.order;
        if (order.code != null) {
            Tlv hashCc = signed2.at(0x04);
            if (hashCc == null) {
                return failed("8.2.7", "2.2", "Confirmation code missing");
            }
            byte[] expected = Tlv.sha256(Tlv.sha256(order.code.getBytes(StandardCharsets.UTF_8)), Tlv.hex(transactionId));
            if (!Arrays.equals(expected, hashCc.value)) {
                return failed("8.2.7", "3.8", "Confirmation code refused");
            }
        }
        order.downloaded = true;
        JsonObject reply = executed(transactionId);
        put(reply, "boundProfilePackage", boundProfilePackage(Tlv.hex(transactionId), order));
        return reply;
    }

    /**
     * Only the transaction id is used, while a real SM-DP+ also requires the eUICC's signed
     * cancelSessionResponse and checks it; cancelling frees the order for another download.
     */
    private JsonObject cancelSession(JsonObject request) {
        Session session = mSessions.remove(request.get("transactionId").getAsString());
        if (session == null) {
            return failed("8.10.1", "3.9", "Unknown transaction id");
        }
        if (session.order != null) {
            session.order.eid = null;
            session.order.downloaded = false;
        }
        mEvents.add("cancel " + request.get("transactionId").getAsString());
        return executed(null);
    }

    /** Records what a pending notification from the eUICC reports, if it is for this server and signed. */
    private void handleNotification(JsonObject request) {
        Tlv notification = Tlv.parse(base64(request, "pendingNotification"));
        boolean install = notification.tag == 0xBF37;
        Tlv signedPart = install ? notification.at(0xBF27) : notification.at(0xBF2F);
        Tlv metadata = install ? signedPart.at(0xBF2F) : signedPart;
        if (!Arrays.equals(Tlv.signature(signedPart.encode()), notification.at(0x5F37).encode())
                || !mAddress.equals(metadata.at(0x0C).asString())) {
            return;
        }
        String iccid = Tlv.digits(metadata.at(0x5A).value);
        if (install) {
            mSessions.remove(Tlv.hex(signedPart.at(0x80).value));
            mEvents.add((signedPart.at(0xA2, 0xA0) != null ? "install " : "install-failed ") + iccid);
        } else {
            String[] names = {"install", "enable", "disable", "delete"};
            mEvents.add(names[Integer.numberOfTrailingZeros(metadata.at(0x81).asBits())] + " " + iccid);
        }
    }

    private static byte[] metadata(Order order) {
        return tlv(0xBF25, tlv(0x5A, Tlv.bcd(order.iccid)), Tlv.text(0x91, order.spn), Tlv.text(0x92, order.name),
                tlv(0x95, new byte[] {2}));
    }

    /**
     * BF36 as SGP.22 lays it out; the metadata and profile elements go in the clear (no session keys are
     * stood in for). The profile elements (a header with the ICCID, then file content made from the
     * order) come in 86 segments longer than one STORE DATA block.
     */
    private byte[] boundProfilePackage(byte[] transactionId, Order order) {
        // Fixed key parameters and random bytes take the place of the SM-DP+ one-time public key,
        // and no key agreement is done.
        byte[] initialise = tlv(0xBF23, tlv(0x82, new byte[] {1}), tlv(0x80, transactionId),
                tlv(0xA6, tlv(0x90, new byte[] {0x03}), tlv(0x95, new byte[] {0x01}), tlv(0x80, new byte[] {(byte) 0x88}),
                        tlv(0x81, new byte[] {0x10})), tlv(0x5F49, random(65)));
        initialise = tlv(0xBF23, Arrays.copyOfRange(initialise, Tlv.head(initialise, 0)[2], initialise.length),
                Tlv.signature(initialise));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] block = (order.iccid + order.name + order.spn).getBytes(StandardCharsets.UTF_8);
        // 24 chained SHA-256 digests of ICCID, name and SPN give 768 bytes of content, not a real
        // profile's elements.
        for (int i = 0; i < 24; i++) {
            block = Tlv.sha256(block);
            content.write(block, 0, block.length);
        }
        byte[] elements = tlv(0x30, tlv(0xA0, tlv(0x80, new byte[] {2}), tlv(0x81, new byte[] {3}),
                Tlv.text(0x82, order.name), tlv(0x83, Tlv.bcd(order.iccid))), tlv(0xB0, content.toByteArray()));
        elements = Arrays.copyOfRange(elements, Tlv.head(elements, 0)[2], elements.length);
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        for (int at = 0; at < elements.length; at += 300) {
            byte[] segment = tlv(0x86, Arrays.copyOfRange(elements, at, Math.min(elements.length, at + 300)));
            segments.write(segment, 0, segment.length);
        }
        return tlv(0xBF36, initialise, tlv(0xA0, tlv(0x87, "configureISDP".getBytes(StandardCharsets.UTF_8))),
                tlv(0xA1, tlv(0x88, metadata(order))), tlv(0xA3, segments.toByteArray()));
    }

    /** The server's certificate: what the eUICC reads from it is the name and the OID. */
    private byte[] certificate() {
        // Not an X.509 certificate as a real SM-DP+ sends, just the address in 0C and a fixed OID,
        // which the eUICC keeps for the install notification.
        return tlv(0x30, Tlv.text(0x0C, mAddress), OID);
    }

    private static JsonObject executed(String transactionId) {
        JsonObject status = new JsonObject();
        status.addProperty("status", "Executed-Success");
        return header(status, transactionId);
    }

    private static JsonObject failed(String subject, String reason, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("subjectCode", subject);
        data.addProperty("reasonCode", reason);
        data.addProperty("message", message);
        JsonObject status = new JsonObject();
        status.addProperty("status", "Failed");
        status.add("statusCodeData", data);
        return header(status, null);
    }

    private static JsonObject header(JsonObject status, String transactionId) {
        JsonObject header = new JsonObject();
        header.add("functionExecutionStatus", status);
        JsonObject reply = new JsonObject();
        reply.add("header", header);
        if (transactionId != null) {
            reply.addProperty("transactionId", transactionId);
        }
        return reply;
    }

    private static byte[] base64(JsonObject request, String key) {
        return Base64.getDecoder().decode(request.get(key).getAsString());
    }

    private static void put(JsonObject reply, String key, byte[] value) {
        reply.addProperty(key, Base64.getEncoder().encodeToString(value));
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }
}
