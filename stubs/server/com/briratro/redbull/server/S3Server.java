/*
 * Answers only signed PUTs, for any bucket under s3.amazonaws.com, and writes each body to disk.
 * Unlike Amazon S3, it has no GET or other operations. It creates a bucket on first write instead
 * of answering NoSuchBucket, and it does not check how far the request date is from the current
 * time.
 */
package com.briratro.redbull.server;

import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for Amazon S3, where LogUploadService puts the app's log files and a copy of its
 * database (aws-android-sdk's AmazonS3Client, virtual-host style
 * https://&lt;bucket&gt;.s3.amazonaws.com/&lt;key&gt;), which cannot be had here. The app reaches it as
 * its HTTPS proxy (https.proxyHost/https.proxyPort, on 127.0.0.1 only): it accepts
 * CONNECT &lt;bucket&gt;.s3.amazonaws.com:443, ends TLS with the certificate for *.s3.amazonaws.com in
 * stubs/server/s3-stand-in.p12, answers Expect: 100-continue, and checks each PUT's S3 signature
 * (version 2, "Authorization: AWS &lt;access key&gt;:&lt;signature&gt;") with the secret key of the data
 * file. A matching PUT is stored as {@code <storeDir>/<bucket>/<key>} and answered 200 with
 * {@code ETag: "<hex MD5 of the body>"}, and a "STORED s3 bucket/key" line is printed; a signature
 * that does not match gets 403 SignatureDoesNotMatch and nothing is stored.
 *
 * <p>The keystore (password "stand-in") was made with the JDK's keytool:
 * {@code keytool -genkeypair -keystore stubs/server/s3-stand-in.p12 -storetype PKCS12 -storepass stand-in
 * -alias s3 -keyalg EC -groupname secp256r1 -validity 36500 -dname "CN=*.s3.amazonaws.com"
 * -ext "SAN=dns:*.s3.amazonaws.com"}
 *
 * <p>Run: {@code java -cp ... com.briratro.redbull.server.S3Server [port] [storeDir] [dataFile]}
 * (port 0 = a free port; dataFile defaults to stubs/server/logbook-server-data.json).
 */
public class S3Server {

    private static final String KEYSTORE = "stubs/server/s3-stand-in.p12";
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    private static final String HOST_SUFFIX = ".s3.amazonaws.com";

    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    private final File storeDir;
    private final String secretKey;

    public S3Server(int port, File storeDir, String secretKey) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        this.storeDir = storeDir;
        this.secretKey = secretKey;
        storeDir.mkdirs();
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "S3Server");
        accept.setDaemon(true);
        accept.start();
    }

    /** The stand-in's key and certificate; clients trust the certificate from it. */
    public static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        return store;
    }

    /** The S3 secret key of a data file (its "aws" entry), the one the server stand-in signs with. */
    public static String secretKey(File dataFile) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("aws").get("secretKey").getAsString();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Objects are stored as {@code <storeDir>/<bucket>/<key>}. */
    public File getStoreDir() {
        return storeDir;
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File storeDir = new File(args.length > 1 ? args[1] : "target/s3-store");
        File dataFile = new File(args.length > 2 ? args[2] : LogbookServer.DEFAULT_DATA_FILE);
        S3Server s = new S3Server(port, storeDir, secretKey(dataFile));
        System.out.println("S3Server: HTTPS proxy for *" + HOST_SUFFIX + " on 127.0.0.1:" + s.getPort()
                + ", storing in " + storeDir.getAbsolutePath());
        Thread.currentThread().join(); // serves until killed (its threads are daemons)
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "S3Server connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One proxy connection: CONNECT, then TLS, then the requests sent through the tunnel. */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            if (connect.length < 2 || !connect[0].equals("CONNECT") || !connect[1].endsWith(HOST_SUFFIX + ":443")) {
                plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false);
            ssl.setUseClientMode(false);
            InputStream tin = new BufferedInputStream(ssl.getInputStream());
            OutputStream tout = ssl.getOutputStream();
            String line;
            while ((line = readLine(tin)) != null && !line.isEmpty()) {
                handle(line.split(" "), readHeaders(tin), tin, tout);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private void handle(String[] request, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        // A request without Content-Length has its body taken as empty and stored, where Amazon S3
        // answers 411 MissingContentLength. A Content-MD5 header is signed but never compared with
        // the body, where S3 answers BadDigest on a mismatch.
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
        String rawPath = request[1];
        if (!request[0].equals("PUT") || !host.endsWith(HOST_SUFFIX) || rawPath.length() < 2) {
            respond(out, "405 Method Not Allowed", null, error("MethodNotAllowed"));
            return;
        }
        String bucket = host.substring(0, host.length() - HOST_SUFFIX.length());
        if (!signatureMatches(request[0], "/" + bucket + rawPath, headers)) {
            respond(out, "403 Forbidden", null, error("SignatureDoesNotMatch"));
            return;
        }
        String key = new URI(rawPath).getPath().substring(1);
        File file = new File(new File(storeDir, bucket), key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        System.out.println("STORED s3 " + bucket + "/" + key);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02x", b));
        }
        respond(out, "200 OK", "ETag: \"" + md5 + "\"\r\n", new byte[0]);
    }

    /** S3 signature version 2: HMAC-SHA1 of the canonical string with the secret key. */
    private boolean signatureMatches(String method, String resource, Map<String, String> headers) throws Exception {
        StringBuilder canonical = new StringBuilder(method).append('\n')
                .append(headers.getOrDefault("content-md5", "")).append('\n')
                .append(headers.getOrDefault("content-type", "")).append('\n')
                .append(headers.containsKey("x-amz-date") ? "" : headers.getOrDefault("date", "")).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getKey().startsWith("x-amz-")) {
                // A repeated x-amz- header keeps only its last value here, where S3 signs all its
                // values joined by commas.
                canonical.append(h.getKey()).append(':').append(h.getValue()).append('\n');
            }
        }
        // The whole raw path is signed here, query included, while the S3 version 2 canonical
        // resource keeps only its listed subresources, such as ?acl.
        canonical.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        String auth = headers.getOrDefault("authorization", "");
        // The access key before the colon is never looked up, so any key id passes, where S3
        // answers InvalidAccessKeyId for an unknown one.
        return auth.startsWith("AWS ") && auth.substring(auth.indexOf(':') + 1).equals(expected);
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + (headers == null ? "" : headers)
                + (body.length > 0 ? "Content-Type: application/xml\r\n" : "")
                + "Content-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Header names in lower case, sorted (as the x-amz- headers are signed). */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** A CRLF-ended line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }
}
