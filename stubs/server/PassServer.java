/*
 * Stand-in for every server the app calls, none of which can be reached here: the pass web
 * service under any webServiceURL, the update service (http://wallet.example) and the pass
 * downloads (https://pass.wallet.example, https://files.example). It serves from a folder of
 * unpacked passes, <folder>/<passTypeIdentifier>/<serialNumber>/pass.json and its images, plus an
 * optional <folder>/version.json for the update service. The app reaches the fixed hosts through
 * the JDK's http(s).proxyHost/http(s).proxyPort pointed at this server; passes name a localhost
 * webServiceURL. The port relays plain requests to an HTTP server and CONNECT tunnels to an HTTPS
 * server whose certificate, for pass.wallet.example and files.example, keytool makes once into
 * <tmpdir>/PassServer.p12; a client trusts it through sslContext().
 *
 * Start: java stubs/server/PassServer.java <folder> <port>   (only the JDK)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PassServer {
    private static final Pattern REGISTRATION = Pattern.compile(".*/v1/devices/([^/]+)/registrations/([^/]+)(?:/([^/]+))?");
    private static final Pattern PASS = Pattern.compile(".*/v1/passes/([^/]+)/([^/]+)");
    private static final Pattern VERSION = Pattern.compile("/app/android/(\\d+)");
    private static final Pattern DOWNLOAD = Pattern.compile("/([^/]+)\\.pkpass");

    private final File folder;
    /** device -> ("type/serial" -> push token) */
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private static final char[] PASSWORD = "passserver".toCharArray();

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket front;

    public PassServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        PassServer passServer = new PassServer(new File(args[0]));
        int port = passServer.start(Integer.parseInt(args[1]));
        System.out.println("PassServer serving " + args[0] + " on port " + port);
    }

    /** Starts on the port (0 picks a free one) and returns the port it listens on. */
    public int start(int port) throws Exception {
        HttpHandler handler = exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, null, null);
            } finally {
                exchange.close();
            }
        };
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tlsServer.createContext("/", handler);
        tlsServer.start();
        front = new ServerSocket();
        front.bind(new InetSocketAddress("localhost", port));
        daemon(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    daemon(() -> relay(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return front.getLocalPort();
    }

    public void stop() throws IOException {
        front.close();
        server.stop(0);
        tlsServer.stop(0);
    }

    /** Requests served so far, as "METHOD URI", with https://host in front for those over TLS. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Trusts this server's certificate, and serves with it. */
    public static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "PassServer.p12");
        synchronized (PassServer.class) {
            if (!file.isFile()) {
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "passserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=pass.wallet.example", "-ext", "SAN=dns:pass.wallet.example,dns:files.example",
                        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + file);
                }
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads the request head, then joins the client to the HTTPS server for CONNECT, else to the HTTP server. */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int last = 0;
            while (last != 0x0D0A0D0A) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
                last = (last << 8) | b;
            }
            boolean tunnel = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            // Unlike an HTTP proxy, this never connects to the host and port a request names.
            // Every CONNECT tunnel ends at the local HTTPS server, and every other request,
            // absolute URI and Host header unchanged, goes to the local HTTP server, so every host
            // the app calls is answered from the same folder.
            try (Socket target = new Socket("localhost", (tunnel ? tlsServer : server).getAddress().getPort())) {
                if (tunnel) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    // The head was already read off the client socket to decide the route, so it
                    // is replayed to the HTTP server before the rest of the stream is piped.
                    target.getOutputStream().write(head.toByteArray());
                }
                daemon(() -> pipe(in, target));
                pipe(target.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client or the server hung up
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side hung up
        }
    }

    public synchronized boolean isRegistered(String device, String type, String serial) {
        return registrations.getOrDefault(device, new HashMap<>()).containsKey(type + "/" + serial);
    }

    /** The push token a device registered for a pass with. */
    public synchronized String pushToken(String device, String type, String serial) {
        return registrations.getOrDefault(device, new HashMap<>()).get(type + "/" + serial);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String request = method + " " + (exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") : "") + exchange.getRequestURI();
        System.out.println("PassServer " + request);
        synchronized (this) {
            requests.add(request);
        }
        Matcher m;
        if ((m = REGISTRATION.matcher(path)).matches()) {
            String device = m.group(1), type = m.group(2), serial = m.group(3);
            if (serial == null && "GET".equals(method)) {
                sendSerialNumbers(exchange, device, type);
            } else if (serial != null && ("POST".equals(method) || "DELETE".equals(method))) {
                File pass = passFolder(type, serial);
                if (pass == null) {
                    send(exchange, 404, null, null);
                } else if (!authorized(exchange, pass)) {
                    send(exchange, 401, null, null);
                } else if ("POST".equals(method)) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    send(exchange, register(device, type + "/" + serial, jsonValue(body, "pushToken")) ? 201 : 200, null, null);
                } else {
                    synchronized (this) {
                        Map<String, String> passes = registrations.get(device);
                        if (passes != null) {
                            passes.remove(type + "/" + serial);
                        }
                    }
                    send(exchange, 200, null, null);
                }
            } else {
                send(exchange, 405, null, null);
            }
        } else if ((m = PASS.matcher(path)).matches()) {
            File pass = passFolder(m.group(1), m.group(2));
            if (pass == null) {
                send(exchange, 404, null, null);
            } else if (!authorized(exchange, pass)) {
                send(exchange, 401, null, null);
            } else if (!modifiedSince(pass, exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                send(exchange, 304, null, null);
            } else {
                send(exchange, 200, "application/vnd.apple.pkpass", zip(pass));
            }
        } else if ((m = VERSION.matcher(path)).matches()) {
            File version = new File(folder, "version.json");
            String json = version.isFile() ? Files.readString(version.toPath()) : null;
            if (json != null && Integer.parseInt(jsonValue(json, "versionCode")) > Integer.parseInt(m.group(1))) {
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, null, null);
            }
        } else if ((m = DOWNLOAD.matcher(path)).matches()) {
            File pass = findBySerial(m.group(1));
            if (pass == null) {
                send(exchange, 404, null, null);
            } else {
                send(exchange, 200, "application/vnd.apple.pkpass", zip(pass));
            }
        } else {
            send(exchange, 404, null, null);
        }
    }

    /** Records the registration; true when it is new. */
    private synchronized boolean register(String device, String passKey, String pushToken) {
        return registrations.computeIfAbsent(device, d -> new HashMap<>()).put(passKey, pushToken) == null;
    }

    private void sendSerialNumbers(HttpExchange exchange, String device, String type) throws IOException {
        List<String> serials = new ArrayList<>();
        long lastUpdated = 0;
        synchronized (this) {
            // The pass web service protocol's passesUpdatedSince query is not read here: every
            // still-existing pass of the type that the device registered is listed on each call,
            // whatever changed.
            for (String passKey : registrations.getOrDefault(device, new HashMap<>()).keySet()) {
                String[] parts = passKey.split("/");
                File pass = passFolder(parts[0], parts[1]);
                if (parts[0].equals(type) && pass != null) {
                    serials.add("\"" + parts[1] + "\"");
                    lastUpdated = Math.max(lastUpdated, lastModified(pass));
                }
            }
        }
        if (serials.isEmpty()) {
            send(exchange, 204, null, null);
            return;
        }
        String json = "{\"lastUpdated\":\"" + lastUpdated + "\",\"serialNumbers\":" + serials + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private File passFolder(String type, String serial) {
        File pass = new File(new File(folder, type), serial);
        return new File(pass, "pass.json").isFile() ? pass : null;
    }

    private File findBySerial(String serial) {
        File[] types = folder.listFiles(File::isDirectory);
        for (File type : types == null ? new File[0] : types) {
            File pass = passFolder(type.getName(), serial);
            if (pass != null) {
                return pass;
            }
        }
        return null;
    }

    private boolean authorized(HttpExchange exchange, File pass) throws IOException {
        String token = jsonValue(Files.readString(new File(pass, "pass.json").toPath()), "authenticationToken");
        return ("AndroidPass " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * True without a date, with one that is not an HTTP date (RFC 1123, in GMT), or when a file of
     * the pass changed after it (whole seconds).
     */
    private static boolean modifiedSince(File pass, String since) {
        if (since == null) {
            return true;
        }
        try {
            long sinceSeconds = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            return lastModified(pass) / 1000 > sinceSeconds;
        } catch (DateTimeParseException e) {
            return true;
        }
    }

    private static long lastModified(File pass) {
        long result = pass.lastModified();
        for (File file : pass.listFiles()) {
            result = Math.max(result, file.lastModified());
        }
        return result;
    }

    private static byte[] zip(File pass) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : pass.listFiles(File::isFile)) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The text of a top-level string or number member of a small JSON object, or null. */
    private static String jsonValue(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
