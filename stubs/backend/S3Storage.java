/*
 * Stands in for the cloud object storage the backups go to (S3-compatible; the app talks to it with the
 * AWS Android SDK at https://<PORTAL_HOST>, path-style, bucket "app-backups"). Keeps each object in
 * memory with its user metadata and answers the calls the SDK makes for the backup jobs: PUT object
 * (ETag = MD5, which the SDK checks), GET object (bytes, Content-Length, ETag, x-amz-meta-*), HEAD
 * object and bucket, and NoSuchKey for a missing object. A request must carry an access key that the
 * backup-details endpoint issued, and may only touch the object named by that user's UUID.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class S3Storage {
    static final String BUCKET = "app-backups";
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private static final class StoredObject {
        final byte[] content;
        final String etag, contentType;
        final Map<String, String> userMetadata;
        final long lastModified = System.currentTimeMillis();
        StoredObject(byte[] content, String etag, String contentType, Map<String, String> userMetadata) {
            this.content = content; this.etag = etag; this.contentType = contentType; this.userMetadata = userMetadata;
        }
    }

    private final Map<String, StoredObject> objects = new HashMap<>();
    /** Access key id -> the UUID of the user it was issued to (null: not issued). */
    private final Function<String, String> ownerOfKey;

    S3Storage(Function<String, String> ownerOfKey) {
        this.ownerOfKey = ownerOfKey;
    }

    /** The payload of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<bytes>\r\n", the last of size 0. */
    private static byte[] unchunk(byte[] body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(body, i, eol - i, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    /** The stored bytes of [key], or null (for a test to look at). */
    public synchronized byte[] content(String key) {
        StoredObject o = objects.get(key);
        return o == null ? null : o.content;
    }

    void handle(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String key = p.length > 1 ? p[1] : "";
        Matcher m = CREDENTIAL.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String owner = m.find() ? ownerOfKey.apply(m.group(1)) : null;
        if (owner == null) {
            error(ex, 403, "InvalidAccessKeyId", "The access key was not issued here");
            return;
        }
        if (key.isEmpty()) { // the bucket itself: the SDK may ask for its region
            ex.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
            send(ex, 200, new byte[0], method.equals("HEAD"));
            return;
        }
        if (!key.equals(owner)) {
            error(ex, 403, "AccessDenied", "Access Denied");
            return;
        }
        StoredObject o;
        switch (method) {
            case "PUT": {
                Map<String, String> meta = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    String name = h.getKey().toLowerCase(Locale.ROOT);
                    if (name.startsWith("x-amz-meta-")) meta.put(name, h.getValue().get(0));
                }
                // the SDK streams a signed upload as aws-chunked; the object is its payload
                byte[] content = ex.getRequestHeaders().containsKey("x-amz-decoded-content-length") ? unchunk(body) : body;
                String etag = "\"" + md5Hex(content) + "\"";
                synchronized (this) {
                    objects.put(key, new StoredObject(content, etag, ex.getRequestHeaders().getFirst("Content-Type"), meta));
                }
                ex.getResponseHeaders().add("ETag", etag);
                send(ex, 200, new byte[0], false);
                return;
            }
            case "GET":
            case "HEAD": {
                synchronized (this) {
                    o = objects.get(key);
                }
                if (o == null) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                ex.getResponseHeaders().add("ETag", o.etag);
                ex.getResponseHeaders().add("Content-Type", o.contentType == null ? "application/octet-stream" : o.contentType);
                SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                http.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().add("Last-Modified", http.format(new Date(o.lastModified)));
                for (Map.Entry<String, String> e : o.userMetadata.entrySet()) ex.getResponseHeaders().add(e.getKey(), e.getValue());
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().add("Content-Length", String.valueOf(o.content.length));
                }
                send(ex, 200, o.content, method.equals("HEAD"));
                return;
            }
            case "DELETE":
                synchronized (this) {
                    objects.remove(key);
                }
                send(ex, 204, new byte[0], true);
                return;
            default:
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed");
        }
    }

    private static void error(HttpExchange ex, int code, String s3Code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml");
        send(ex, code, xml, ex.getRequestMethod().equals("HEAD"));
    }

    private static void send(HttpExchange ex, int code, byte[] body, boolean headersOnly) throws IOException {
        ex.getResponseHeaders().add("x-amz-request-id", "0");
        ex.sendResponseHeaders(code, headersOnly || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!headersOnly && body.length > 0) out.write(body);
        }
    }

    private static String md5Hex(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
