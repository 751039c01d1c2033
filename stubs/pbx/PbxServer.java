// Stand-in for the PBX's REST api (https, port 8900) and file server (https, port 8883) on this machine, for tests and runs: serves the paths, parameters and reply fields the app uses, from a directory and offline messages it builds at start; uploads are kept and served back.
package pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The PBX as the app sees it. Lists are answered a page at a time (pagination from 1, pagesize,
 * 20 when not sent). Its certificate, for localhost and 127.0.0.1, is made once with the JDK's
 * keytool in the given folder; trust(folder) makes this JVM trust it.
 */
public class PbxServer {
    public static final int API_PORT = 8900;
    public static final int FILE_PORT = 8883;
    private static final char[] PASSWORD = "pbxstandin".toCharArray();
    private static final String[] FIRST = {"Ann", "Bob", "Carla", "Dan", "Eve"};
    private static final String[] LAST = {"Lee", "Moss", "Nash", "Owen", "Park"};
    private static final String[] STATUS = {"online", "away", "busy", "no_disturb", "offline"};

    private final File folder;
    private final List<Map<String, Object>> extensions = new ArrayList<>();
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> groupContacts = new HashMap<>();
    private final List<Map<String, Object>> queues = new ArrayList<>();
    private final List<Map<String, Object>> ringGroups = new ArrayList<>();
    private final List<Map<String, Object>> receptionists = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private HttpsServer api;
    private HttpsServer files;
    private ExecutorService executor;

    /** The directory: extensions 1001-1025, three contact groups, queues, ring groups, receptionists. */
    public PbxServer(File folder) {
        this.folder = folder;
        for (int i = 0; i < 25; i++) {
            extensions.add(item("id", i + 1, "extension_number", "" + (1001 + i), "first_name", FIRST[i % 5],
                    "last_name", LAST[i / 5], "email", FIRST[i % 5].toLowerCase(Locale.ROOT) + (1001 + i) + "@pbx.test",
                    "status", STATUS[i % 5], "user_agent", i % 5 == 4 ? "" : "softphone"));
        }
        String[] names = {"Sales", "Support", "Suppliers"};
        int[] sizes = {25, 3, 2};
        for (int g = 0; g < names.length; g++) {
            List<Map<String, Object>> contacts = new ArrayList<>();
            for (int c = 0; c < sizes[g]; c++) {
                String phone = "55" + (g + 1) + String.format(Locale.ROOT, "%04d", c);
                contacts.add(item("id", (g + 1) * 100 + c, "company", names[g] + " Inc", "first_name", FIRST[c % 5],
                        "last_name", LAST[c / 5 % 5], "business", phone, "business2", "", "home_phone", "",
                        "home_phone2", "", "mobile_phone", "9" + phone, "mobile_phone2", "", "email", "",
                        "home_fax", "", "business_fax", "", "other", "", "pager", "", "type", "0"));
            }
            groupContacts.put("" + (g + 1), contacts);
            groups.add(item("id", g + 1, "count", sizes[g], "name", names[g], "description", names[g] + " contacts"));
        }
        queues.add(item("id", 1, "extension_number", "6001", "name", "Sales queue", "polling_strategy", "ring_all", "status", "on"));
        queues.add(item("id", 2, "extension_number", "6002", "name", "Support queue", "polling_strategy", "least_recent", "status", "on"));
        ringGroups.add(item("id", 1, "extension_number", "7001", "name", "Front desk", "ring_time", 30, "ring_strategy", "simultaneous"));
        ringGroups.add(item("id", 2, "extension_number", "7002", "name", "Night line", "ring_time", 20, "ring_strategy", "sequential"));
        receptionists.add(item("id", 1, "extension_number", "8001", "name", "Main menu", "status", "on"));
        receptionists.add(item("id", 2, "extension_number", "8002", "name", "After hours", "status", "on"));
        // offline messages, oldest first: 1002 left 1001 thirty, 1003 left 1001 three, 1001 left 1002 two
        String[][] threads = {{"1002", "1001", "30"}, {"1003", "1001", "3"}, {"1001", "1002", "2"}};
        for (String[] thread : threads) {
            for (int m = 1; m <= Integer.parseInt(thread[2]); m++) {
                messages.add(item("id", messages.size() + 1, "sender_extension", thread[0], "receiver_extension", thread[1],
                        "content", "Message " + m + " from " + thread[0], "read", 0));
            }
        }
    }

    public void start() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(folder), PASSWORD);
        tls.init(keys.getKeyManagers(), null, null);
        executor = Executors.newCachedThreadPool();
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        api.createContext("/api/", this::answerApi);
        files = HttpsServer.create(new InetSocketAddress("127.0.0.1", FILE_PORT), 0);
        files.createContext("/", this::answerFiles);
        for (HttpsServer server : new HttpsServer[]{api, files}) {
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(executor);
            server.start();
        }
    }

    public void stop() {
        api.stop(0);
        files.stop(0);
        executor.shutdownNow();
    }

    private synchronized void answerApi(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (exchange.getRequestURI().getPath()) {
            case "/api/contacts/group/list":
                // the groups and contacts replies also count the entries of their page
                List<Map<String, Object>> groupPage = page(groups, q);
                reply.put("count", groupPage.size());
                reply.put("contactGroups", groupPage);
                break;
            case "/api/contacts/list":
                List<Map<String, Object>> contactPage = page(groupContacts.getOrDefault(q.get("contact_grpid"), new ArrayList<>()), q);
                reply.put("count", contactPage.size());
                reply.put("contacts", contactPage);
                break;
            case "/api/extensions/list":
                reply.put("extensions", page(extensions, q));
                break;
            case "/api/extensions/search":
                List<Map<String, Object>> found = new ArrayList<>();
                String condition = q.getOrDefault("condition", "").toLowerCase(Locale.ROOT);
                for (Map<String, Object> extension : extensions) {
                    for (String key : new String[]{"extension_number", "first_name", "last_name", "email"}) {
                        if (extension.get(key).toString().toLowerCase(Locale.ROOT).contains(condition)) {
                            found.add(extension);
                            break;
                        }
                    }
                }
                reply.put("extensions", page(found, q));
                break;
            case "/api/extensions/show":
                for (Map<String, Object> extension : extensions) {
                    if (extension.get("id").toString().equals(q.get("id"))) {
                        reply.put("displayName", extension.get("first_name") + " " + extension.get("last_name"));
                        reply.put("contact", item("displayName", extension.get("first_name")));
                    }
                }
                if (reply.isEmpty()) {
                    send(exchange, 404, "no such extension", "text/plain");
                    return;
                }
                break;
            case "/api/call_queues/list":
                reply.put("queues", page(queues, q));
                break;
            case "/api/ring_groups/list":
                reply.put("groups", page(ringGroups, q));
                break;
            case "/api/virtual_receptionist/list":
                reply.put("virtual_receptionists", page(receptionists, q));
                break;
            case "/api/comm_message/list":
                // NORMAL: a page of the thread; SPECIFY_LIST_AFTER: up to limit_count after specify_msg_id
                if ("SPECIFY_LIST_AFTER".equals(q.get("list_mode"))) {
                    List<Map<String, Object>> after = new ArrayList<>();
                    for (Map<String, Object> message : thread(q)) {
                        if ((Integer) message.get("id") > Long.parseLong(q.get("specify_msg_id"))) {
                            after.add(message);
                        }
                    }
                    reply.put("messages", after.subList(0, Math.min(after.size(), Integer.parseInt(q.get("limit_count")))));
                } else {
                    reply.put("messages", page(thread(q), q));
                }
                break;
            case "/api/comm_message/unread_count/show":
                int unread = 0;
                for (Map<String, Object> message : thread(q)) {
                    unread += 1 - (Integer) message.get("read");
                }
                reply.put("count", unread);
                break;
            case "/api/comm_message/update":
                // the body is {"msg_ids":[...]}; those messages are read from now on
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                int updated = 0;
                for (String id : body.substring(body.indexOf('[') + 1, body.lastIndexOf(']')).split(",")) {
                    for (Map<String, Object> message : messages) {
                        if (message.get("id").toString().equals(id.trim()) && message.put("read", 1).equals(0)) {
                            updated++;
                        }
                    }
                }
                reply.put("count", updated);
                break;
            default:
                send(exchange, 404, "unknown path", "text/plain");
                return;
        }
        send(exchange, 200, json(reply), "application/json");
    }

    /** Uploads (multipart part "file", type in header media-type) answer the url they are served at. */
    private synchronized void answerFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/fileupload/submit") && exchange.getRequestMethod().equals("POST")) {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int head = text.indexOf("name=\"file\"");
            int start = text.indexOf("\r\n\r\n", head) + 4;
            int end = text.indexOf("\r\n" + boundary, start);
            if (head < 0 || end < 0) {
                send(exchange, 400, "no file part", "text/plain");
                return;
            }
            String name = text.substring(head, text.indexOf("\r\n", head)).replaceAll(".*filename=\"([^\"]*)\".*", "$1");
            String stored = "/files/" + (uploadTypes.size() + 1) + "/" + new File(name).getName();
            File file = new File(folder, stored);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Arrays.copyOfRange(body, start, end));
            String mediaType = exchange.getRequestHeaders().getFirst("media-type");
            uploadTypes.put(stored, mediaType == null || mediaType.isEmpty() ? "application/octet-stream" : mediaType);
            send(exchange, 200, "https://" + exchange.getRequestHeaders().getFirst("Host") + stored, "text/plain");
        } else if (uploadTypes.containsKey(path)) {
            exchange.getResponseHeaders().set("Content-Type", uploadTypes.get(path));
            File file = new File(folder, path);
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
        } else {
            send(exchange, 404, "no such file", "text/plain");
        }
    }

    /** The messages sender_extension left for receiver_extension, oldest first. */
    private List<Map<String, Object>> thread(Map<String, String> q) {
        List<Map<String, Object>> thread = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            if (message.get("sender_extension").equals(q.get("sender_extension"))
                    && message.get("receiver_extension").equals(q.get("receiver_extension"))) {
                thread.add(message);
            }
        }
        return thread;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> q) {
        int size = Integer.parseInt(q.getOrDefault("pagesize", "20"));
        int from = Math.min(all.size(), (Integer.parseInt(q.getOrDefault("pagination", "1")) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            }
            return sb.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The server's key, made by keytool the first time; trust.p12 next to it holds only its certificate. */
    private static synchronized KeyStore keyStore(File folder) throws Exception {
        File key = new File(folder, "pbx.p12");
        File trust = new File(folder, "trust.p12");
        if (!key.exists()) {
            folder.mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pbx", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                key.delete();
                throw new IOException("keytool failed: " + output);
            }
            trust.delete();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) {
            store.load(in, PASSWORD);
        }
        if (!trust.exists()) {
            KeyStore certOnly = KeyStore.getInstance("PKCS12");
            certOnly.load(null, null);
            certOnly.setCertificateEntry("pbx", store.getCertificate("pbx"));
            try (OutputStream out = new FileOutputStream(trust)) {
                certOnly.store(out, PASSWORD);
            }
        }
        return store;
    }

    /** Makes this JVM's default trust store the one holding the server's certificate. */
    public static void trust(File folder) throws Exception {
        keyStore(folder);
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Runs the server until stopped: java -cp target/classes pbx.PbxServer [folder]. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/pbx");
        new PbxServer(folder).start();
        System.out.println("PBX stand-in on https://127.0.0.1:" + API_PORT + " and :" + FILE_PORT
                + "; trust store " + new File(folder, "trust.p12").getAbsolutePath() + ", password " + new String(PASSWORD));
    }
}
