/*
 * Stands in for the document-management service the chats are exported to (no registry serves it) and
 * for its OAuth sign-in provider (a plain stand-in: every sign-in is granted to the one user, unless a
 * test refuses it). Serves what endpoints/IManageApi and app/export/IManageService call, over https
 * with the local self-signed certificate (stubs/prosody/start.sh; AppAuth only talks https):
 *   GET  /auth/oauth2/authorize   answers the browser with a redirect to redirect_uri (code or error)
 *   POST /auth/oauth2/token       authorization_code and refresh_token grants (client secret checked)
 *   GET  /api/v2/user, /api/v2/workspaces, .../folders, .../folders/<id>/children (X-Auth-Token)
 *   POST .../folders/<id>/documents  multipart "profile" + "file": the document is kept
 * State (workspaces, folders, documents, codes, tokens) lives in memory.
 * Start: DocumentServer.start(clientSecret); the app reaches it through the policy's imanage_host.
 */
package stubs.imanage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each HTTPS request is read whole and then routed while holding the server's own lock, so
 * handlers and test calls such as addFolder or documents work on one consistent set of maps. A
 * route returns a status and body pair that handle turns into the response; for 302 the second
 * element is the redirect target instead of a body. Workspaces, folders and documents all draw ids
 * from one shared counter, and codes and tokens are random 18-byte URL-safe strings. The key and
 * certificate are read from the directory named by a system property or environment variable, and
 * the server listens on an ephemeral loopback port.
 */
public final class DocumentServer {

    /** A document as uploaded: the profile JSON part and the file part. */
    public static final class Document {
        public final String id, folderId, fileName;
        public final JsonObject profile;
        public final byte[] content;
        Document(String id, String folderId, String fileName, JsonObject profile, byte[] content) {
            this.id = id; this.folderId = folderId; this.fileName = fileName; this.profile = profile; this.content = content;
        }
    }

    private static final class Folder {
        final String id, name, workspaceId, parentId;
        Folder(String id, String name, String workspaceId, String parentId) {
            this.id = id; this.name = name; this.workspaceId = workspaceId; this.parentId = parentId;
        }
    }

    public final int customerId = 1;
    public final String clientSecret;
    /** While true the sign-in page refuses the user (the redirect carries error=access_denied). */
    public volatile boolean refuseSignIn;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> workspaces = new LinkedHashMap<>();   // id -> name
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final List<Document> documents = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();              // code -> redirect uri
    private final List<String> accessTokens = new ArrayList<>(), refreshTokens = new ArrayList<>();
    private int next = 100;

    public static DocumentServer start(String clientSecret) throws Exception {
        String dir = System.getProperty("saltim.prosody.dir", System.getenv().getOrDefault("SALTIM_PROSODY_DIR", "/tmp/saltim-prosody"));
        return new DocumentServer(clientSecret, Paths.get(dir));
    }

    private DocumentServer(String clientSecret, Path certDir) throws Exception {
        this.clientSecret = clientSecret;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certDir.resolve("cert.pem"))));
        String keyPem = new String(Files.readAllBytes(certDir.resolve("key.pem")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyPem))), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service's address, as the policy hands it out (imanage_host). */
    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String addWorkspace(String name) {
        String id = "ACTIVE!" + (next++);
        workspaces.put(id, name);
        return id;
    }

    /** A folder of [workspaceId]; [parentId] is null for a top folder of the workspace. */
    public synchronized String addFolder(String workspaceId, String parentId, String name) {
        String id = "ACTIVE!" + (next++);
        // A top folder stores its workspace id as its parent, which is how a folder listing with
        // parent_id set to a workspace id finds the top folders.
        folders.put(id, new Folder(id, name, workspaceId, parentId == null ? workspaceId : parentId));
        return id;
    }

    public synchronized List<Document> documents(String folderId) {
        List<Document> out = new ArrayList<>();
        for (Document d : documents) if (d.folderId.equals(folderId)) out.add(d);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        String location = null;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Object[] reply;
            synchronized (this) {
                reply = route(ex, in);
            }
            code = (Integer) reply[0];
            if (code == 302) {
                location = (String) reply[1];
                body = new byte[0];
            } else {
                body = reply[1] == null ? new byte[0] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (location != null) ex.getResponseHeaders().add("Location", location);
        if (body.length > 0) ex.getResponseHeaders().add("Content-Type", "application/json");
        // A length of -1 tells HttpServer the response has no body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body.length > 0) out.write(body);
        }
    }

    private Object[] route(HttpExchange ex, byte[] in) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/auth/oauth2/authorize") && method.equals("GET")) {
            String redirect = q.get("redirect_uri");
            if (redirect == null) return new Object[]{400, null};
            String state = q.containsKey("state") ? "&state=" + enc(q.get("state")) : "";
            if (refuseSignIn) return new Object[]{302, redirect + "?error=access_denied" + state};
            String c = token();
            codes.put(c, redirect);
            return new Object[]{302, redirect + "?code=" + c + state};
        }
        if (path.equals("/auth/oauth2/token") && method.equals("POST")) return tokens(ex, form(new String(in, StandardCharsets.UTF_8)));

        String auth = ex.getRequestHeaders().getFirst("X-Auth-Token");
        // Every /api call needs a token the token endpoint issued; tokens are never removed, so
        // they stay valid whatever expires_in says.
        if (auth == null || !accessTokens.contains(auth)) return new Object[]{401, null};
        // For example, /api/v2/workspaces/W/folders/F/documents splits into seven segments, with
        // the folder id in p[5].
        String[] p = path.substring(1).split("/");
        if (p.length < 3 || !p[0].equals("api") || !p[1].equals("v2")) return new Object[]{404, null};
        if (p.length == 3 && p[2].equals("user") && method.equals("GET")) return ok(data(userInfo()));
        if (p.length == 3 && p[2].equals("workspaces") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> w : workspaces.entrySet()) list.add(workspaceJson(w.getKey(), w.getValue()));
            JsonObject results = new JsonObject();
            results.add("results", list);
            return ok(data(results));
        }
        if (p.length >= 5 && p[2].equals("workspaces") && p[4].equals("folders")) {
            if (p.length == 5 && method.equals("GET")) return ok(data(folderList(q.getOrDefault("parent_id", ""))));
            if (p.length == 7 && p[6].equals("children") && method.equals("GET")) return ok(data(folderList(p[5])));
            if (p.length == 7 && p[6].equals("documents") && method.equals("POST")) {
                Folder f = folders.get(p[5]);
                if (f == null) return new Object[]{404, null};
                return upload(ex, f, in);
            }
        }
        return new Object[]{404, null};
    }

    private Object[] tokens(HttpExchange ex, Map<String, String> f) {
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        String secret = f.get("client_secret");
        if (basic != null && basic.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
            // A Basic header overrides any client_secret in the form; the secret is the part after
            // the first colon, URL-decoded.
            secret = URLDecoder.decode(pair.substring(pair.indexOf(':') + 1), StandardCharsets.UTF_8);
        }
        if (!clientSecret.equals(secret)) return new Object[]{401, error("invalid_client")};
        String grant = f.getOrDefault("grant_type", "");
        // A code is removed when used, so it works once; a refresh token stays listed and is
        // handed back unchanged.
        boolean valid = grant.equals("authorization_code") ? f.get("code") != null && codes.remove(f.get("code")) != null
                : grant.equals("refresh_token") && refreshTokens.contains(f.get("refresh_token"));
        if (!valid) return new Object[]{400, error("invalid_grant")};
        JsonObject t = new JsonObject();
        String access = token(), refresh = grant.equals("refresh_token") ? f.get("refresh_token") : token();
        accessTokens.add(access);
        if (!refreshTokens.contains(refresh)) refreshTokens.add(refresh);
        t.addProperty("access_token", access);
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", 3600);
        t.addProperty("refresh_token", refresh);
        return new Object[]{200, t};
    }

    private Object[] upload(HttpExchange ex, Folder f, byte[] in) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return new Object[]{400, error("not multipart")};
        JsonObject profile = null;
        String fileName = null;
        byte[] content = null;
        // The boundary starts 9 characters past the index of "boundary=", and any quotes around it
        // are stripped.
        for (Object[] part : multipart(in, type.substring(b + 9).replace("\"", ""))) {
            String headers = (String) part[0];
            if (headers.contains("name=\"profile\"")) {
                profile = JsonParser.parseString(new String((byte[]) part[1], StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (headers.contains("name=\"file\"")) {
                int fn = headers.indexOf("filename=\"");
                fileName = fn < 0 ? "" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                content = (byte[]) part[1];
            }
        }
        if (profile == null || content == null) return new Object[]{400, error("profile and file are required")};
        // The id and document_number share the counter value, e.g. next at 104 gives ACTIVE!104.1
        // and document_number 104.
        Document d = new Document("ACTIVE!" + (next++) + ".1", f.id, fileName, profile, content);
        documents.add(d);
        JsonObject doc = profile.has("doc_profile") ? profile.getAsJsonObject("doc_profile").deepCopy() : new JsonObject();
        doc.addProperty("id", d.id);
        doc.addProperty("document_number", next - 1);
        doc.addProperty("version", 1);
        doc.addProperty("database", "ACTIVE");
        doc.addProperty("workspace_id", f.workspaceId);
        doc.addProperty("workspace_name", workspaces.get(f.workspaceId));
        doc.addProperty("size", content.length);
        doc.addProperty("create_date", Instant.now().toString());
        doc.addProperty("author", "user");
        return ok(data(doc));
    }

    private JsonArray folderList(String parentId) {
        JsonArray list = new JsonArray();
        for (Folder f : folders.values()) {
            if (!f.parentId.equals(parentId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("name", f.name);
            o.addProperty("parent_id", f.parentId);
            o.addProperty("workspace_id", f.workspaceId);
            o.addProperty("workspace_name", workspaces.get(f.workspaceId));
            o.addProperty("database", "ACTIVE");
            o.addProperty("folder_type", "regular");
            o.addProperty("wstype", "folder");
            o.addProperty("owner", "user");
            o.addProperty("edit_date", Instant.now().toString());
            boolean sub = folders.values().stream().anyMatch(x -> x.parentId.equals(f.id));
            o.addProperty("has_subfolders", sub);
            o.addProperty("has_documents", documents.stream().anyMatch(d -> d.folderId.equals(f.id)));
            list.add(o);
        }
        return list;
    }

    private JsonObject workspaceJson(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("description", name);
        o.addProperty("database", "ACTIVE");
        o.addProperty("wstype", "workspace");
        o.addProperty("owner", "user");
        o.addProperty("owner_description", "User");
        o.addProperty("create_date", Instant.now().toString());
        o.addProperty("edit_date", Instant.now().toString());
        o.addProperty("has_subfolders", folders.values().stream().anyMatch(f -> f.parentId.equals(id)));
        return o;
    }

    private JsonObject userInfo() {
        JsonObject user = new JsonObject();
        user.addProperty("customer_id", customerId);
        user.addProperty("id", "user");
        user.addProperty("email", "user@example.org");
        user.addProperty("name", "User");
        user.addProperty("ssid", "user");
        user.addProperty("user_type", "regular");
        JsonObject app = new JsonObject();
        app.addProperty("id", "export");
        JsonObject work = new JsonObject();
        work.add("libraries", new JsonArray());
        work.addProperty("preferred_library", "ACTIVE");
        JsonObject info = new JsonObject();
        info.add("app", app);
        info.addProperty("auth_status", "authenticated");
        info.add("capabilities", new JsonArray());
        info.addProperty("dms_version", "1");
        info.add("user", user);
        info.add("versions", new JsonArray());
        info.add("work", work);
        return info;
    }

    /** Parts of a multipart body: {headers text, content bytes}. */
    private static List<Object[]> multipart(byte[] in, String boundary) {
        List<Object[]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(in, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // A delimiter followed directly by "--" ends the body, so the parts found so far are
            // returned.
            if (start + 1 < in.length && in[start] == '-' && in[start + 1] == '-') break;
            int headersEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int nextAt = indexOf(in, delimiter, start);
            if (headersEnd < 0 || nextAt < 0) break;
            String headers = new String(in, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = nextAt - 2; // the CRLF before the next delimiter
            // Math.max keeps the range from going negative when a part's content is empty.
            byte[] content = java.util.Arrays.copyOfRange(in, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            parts.add(new Object[]{headers, content});
            at = nextAt;
        }
        return parts;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=" are skipped; a repeated key keeps its last value.
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static JsonObject data(Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonArray) o.add("data", (JsonArray) value);
        else o.add("data", (JsonObject) value);
        return o;
    }

    private static JsonObject error(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", reason);
        return o;
    }

    private static Object[] ok(JsonObject body) { return new Object[]{200, body}; }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
