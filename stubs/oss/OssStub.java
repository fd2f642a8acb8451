/*
 * Stand-in for the Aliyun OSS object service, for local runs and tests. It is not Aliyun's code:
 * it serves only the path-style requests that OssUtil's calls send (/BUCKET/KEY) - PUT, GET and
 * DELETE of an object and the listing of a bucket by prefix, delimiter and marker, a page at a
 * time - keeps the objects in memory while it runs and accepts any key pair (no signature check).
 *
 * java stubs/oss/OssStub.java PORT
 */
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class OssStub {

    /** Objects by "BUCKET/KEY", in key order. */
    private final TreeMap<String, StoredObject> objects = new TreeMap<>();

    private static class StoredObject {
        final byte[] data;
        final String etag;
        final Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);

        StoredObject(byte[] data) throws NoSuchAlgorithmException {
            this.data = data;
            this.etag = String.format("\"%032X\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        }
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OssStub stub = new OssStub();
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String method = exchange.getRequestMethod();
            if (key.isEmpty() && "GET".equals(method)) {
                send(exchange, 200, list(bucket, query(exchange.getRequestURI().getRawQuery())));
            } else if ("PUT".equals(method)) {
                StoredObject stored = new StoredObject(exchange.getRequestBody().readAllBytes());
                // Any bucket name is taken and its objects stored at once; real OSS answers a
                // request to a bucket that does not exist with 404 NoSuchBucket.
                objects.put(bucket + "/" + key, stored);
                exchange.getResponseHeaders().set("ETag", stored.etag);
                send(exchange, 200, null);
            } else if ("GET".equals(method)) {
                StoredObject stored = objects.get(bucket + "/" + key);
                if (stored == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("ETag", stored.etag);
                // Every object is served as application/octet-stream, whatever Content-Type the
                // PUT sent; real OSS returns the type stored with the object.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, stored.data);
            } else if ("DELETE".equals(method)) {
                objects.remove(bucket + "/" + key);
                send(exchange, 204, null);
            } else {
                // HEAD, POST and other methods get 405 here, while real OSS serves HEAD for object
                // metadata and POST for form and multipart uploads.
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** ListBucketResult of the bucket's keys after marker that start with prefix, grouped by delimiter. */
    private byte[] list(String bucket, Map<String, String> params) {
        String prefix = params.getOrDefault("prefix", "");
        String delimiter = params.getOrDefault("delimiter", "");
        String marker = params.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(params.getOrDefault("max-keys", "100"));
        String last = "";
        StringBuilder contents = new StringBuilder();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        int count = 0;
        boolean truncated = false;
        for (Map.Entry<String, StoredObject> entry : objects.tailMap(bucket + "/" + prefix).entrySet()) {
            if (!entry.getKey().startsWith(bucket + "/" + prefix)) {
                break;
            }
            String key = entry.getKey().substring(bucket.length() + 1);
            int next = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String common = next < 0 ? null : key.substring(0, next + delimiter.length());
            if (key.compareTo(marker) <= 0 || common != null && (common.equals(marker) || commonPrefixes.contains(common))) {
                continue;
            }
            if (count++ == maxKeys) {
                truncated = true;
                break;
            }
            if (common != null) {
                commonPrefixes.add(common);
                last = common;
                continue;
            }
            last = key;
            StoredObject stored = entry.getValue();
            contents.append("<Contents><Key>").append(escape(key)).append("</Key>")
                    .append("<LastModified>").append(stored.lastModified).append("</LastModified>")
                    .append("<ETag>").append(escape(stored.etag)).append("</ETag>")
                    .append("<Type>Normal</Type><Size>").append(stored.data.length).append("</Size>")
                    .append("<StorageClass>Standard</StorageClass>")
                    .append("<Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
                .append("<Name>").append(escape(bucket)).append("</Name>")
                .append("<Prefix>").append(escape(prefix)).append("</Prefix>")
                .append("<Marker>").append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append("<Delimiter>").append(escape(delimiter)).append("</Delimiter>")
                .append("<IsTruncated>").append(truncated).append("</IsTruncated>")
                .append(truncated ? "<NextMarker>" + escape(last) + "</NextMarker>" : "")
                .append(contents);
        for (String common : commonPrefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(escape(common)).append("</Prefix></CommonPrefixes>");
        }
        return xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
