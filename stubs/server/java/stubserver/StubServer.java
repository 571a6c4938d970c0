/*
 * Stand-in, not the real service: a small local replacement of the app's backend (REST API, OAuth token,
 * file server, recommended-video server) and plain stand-ins for the outside services the app calls
 * (translation, image safety check, ad configuration, the SMS gateway of phone certification, the store page). Written from the app's calls; state lives in memory, staff settings
 * in data.json beside this folder. This file is the HTTP side: a minimal HTTP/1.1 server that parses
 * requests (query, url-encoded form, multipart) and writes the answers that Backend gives; a WebSocket Upgrade on
 * /signal it hands to the signaling server (Signal).
 * Alone: java -cp <classes>:<gson jar> stubserver.StubServer [port] [data file]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Backend backend;
    private final Signal signal;

    private StubServer(int port, Path dataFile) throws IOException {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        backend = new Backend(dataFile, HOST, socket.getLocalPort());
        JsonArray regions = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("regions");
        try {
            signal = new Signal(HOST, regions, backend::hostsWithVideos).begin();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    /** Port 0 takes a free one. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    /** The value for -Dvcl.server. */
    public String url() {
        return "http://" + HOST + ":" + socket.getLocalPort();
    }

    public Backend backend() {
        return backend;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        try {
            signal.stop(1000);
        } catch (InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        StubServer server = start(port, data);
        System.out.println("stub backend on " + server.url() + " (run the app with -Dvcl.server=" + server.url() + ")");
        Thread.currentThread().join();
    }

    /** One parsed request: path without query, every query/form/multipart text field, and the uploaded files. */
    public static final class Request {
        final String method;
        final String path;
        final String authorization;
        final String contentType;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();

        Request(String method, String path, String authorization, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.contentType = contentType;
            this.body = body;
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    public static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, String json) {
            return new Response(status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One HTTP/1.1 exchange per connection (RFC 9112): request line, headers, a sized or chunked body; answered with Connection: close. */
    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            // Header names are lowercased and a repeated header keeps only its last value, unlike
            // HTTP/1.1, where repeated fields are combined into one comma-separated value; the
            // /signal relay also forwards the headers in this reduced form.
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && requestLine[1].startsWith("/signal")) {
                toSignal(c, in, requestLine, headers);
                return;
            }
            // A request with Expect: 100-continue gets no interim 100 answer here, so such a
            // client either sends its body anyway or waits for its own timeout.
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                    : readBytes(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Response rs;
            try {
                rs = backend.handle(parse(requestLine[0], requestLine[1], headers, body));
            } catch (Exception e) {
                e.printStackTrace();
                rs = Response.json(500, "{\"error\":\"server_error\"}");
            }
            // The reason phrase is only " OK" for statuses below 300 and " Error" for all others,
            // rather than the standard phrases such as Not Found; HTTP/1.1 clients go by the
            // status code.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(rs.status).append(rs.status < 300 ? " OK" : " Error").append("\r\n");
            head.append("Content-Type: ").append(rs.contentType).append("\r\n");
            head.append("Content-Length: ").append(rs.body.length).append("\r\n");
            for (Map.Entry<String, String> h : rs.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(rs.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken or malformed connection: nothing to answer
        }
    }

    /** Passes the connection on to the signaling server as it is, both ways, until either side closes. */
    private void toSignal(Socket c, InputStream in, String[] requestLine, Map<String, String> headers) throws IOException {
        try (Socket s = new Socket(HOST, signal.getPort())) {
            c.setSoTimeout(0);
            StringBuilder head = new StringBuilder(String.join(" ", requestLine)).append("\r\n");
            headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            s.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> pipe(s, c));
            in.transferTo(s.getOutputStream());
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (Socket t = to) {
            from.getInputStream().transferTo(t.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int off = 0, n; off < length; off += n) {
            if ((n = in.read(data, off, length - off)) < 0) {
                throw new IOException("body cut short");
            }
        }
        return data;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = chunkSize(readLine(in)); size > 0; size = chunkSize(readLine(in))) {
            body.write(readBytes(in, size));
            readLine(in);
        }
        for (String trailer = readLine(in); !trailer.isEmpty(); trailer = readLine(in)) {
            // trailers are not used
        }
        return body.toByteArray();
    }

    private static int chunkSize(String line) {
        int semicolon = line.indexOf(';');
        return Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
    }

    private static Request parse(String method, String target, Map<String, String> headers, byte[] body)
            throws IOException, URISyntaxException {
        URI uri = new URI(target);
        String path = uri.getPath().replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String type = headers.getOrDefault("content-type", "");
        Request rq = new Request(method, path, headers.get("authorization"), type, body);
        parseForm(uri.getRawQuery(), rq);
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), rq);
        } else if (lower.startsWith("multipart/form-data")) {
            parseMultipart(rq);
        }
        return rq;
    }

    private static void parseForm(String form, Request rq) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            rq.add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * multipart/form-data (RFC 7578): parts between "--boundary" lines, each with its headers, a blank line
     * and its bytes. The body is read as ISO-8859-1 so that indexes are byte offsets.
     */
    private static void parseMultipart(Request rq) {
        String boundary = headerParam(rq.contentType, "boundary");
        if (boundary == null) {
            return;
        }
        String body = new String(rq.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (body.startsWith("--", start)) {
                break;
            }
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : body.substring(start, headersEnd).split("\r\n")) {
                String lowerLine = line.toLowerCase();
                if (lowerLine.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lowerLine.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            byte[] data = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name != null) {
                if (fileName != null) {
                    // A second file part under the same field name replaces the first one,
                    // although RFC 7578 allows several files under one name.
                    rq.files.put(name, new Part(fileName, partType, data));
                } else {
                    rq.add(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    /** The value of name=value or name="value" in a header such as Content-Disposition. */
    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String value = p.substring(name.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
