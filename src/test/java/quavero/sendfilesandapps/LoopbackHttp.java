package quavero.sendfilesandapps;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A raw-socket HTTP GET to the browser servers on 127.0.0.1:8777 (HttpURLConnection would retry a
 * GET the server closes without a reply).
 */
final class LoopbackHttp {

    static final int PORT = 8777;

    /** A response; status is null when the server closed the connection without replying. */
    static final class Response {
        String status;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
    }

    /**
     * The caller owns the returned socket and must close it. The 20-second read timeout makes a
     * silent server fail the read instead of blocking forever.
     */
    static Socket send(String path) throws IOException {
        Socket socket = new Socket("127.0.0.1", PORT);
        socket.setSoTimeout(20000);
        // Only a Host header is sent, with no Connection header, so a reply without length or
        // chunking is read until the server closes.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("US-ASCII"));
        socket.getOutputStream().flush();
        return socket;
    }

    static Response get(String path) throws IOException {
        try (Socket socket = send(path)) {
            return read(socket.getInputStream());
        }
    }

    /** Reads one response: by Content-Length, chunked, or up to the end of the stream. */
    static Response read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Response response = new Response();
        // The status is null only when the stream ends before any byte arrives; callers test for
        // that.
        response.status = line(in);
        if (response.status == null) return response;
        // Headers end at the blank line or at end of stream. Names are lower-cased so the lookups
        // below match any case, and a repeated name keeps its last value.
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            response.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), header.substring(colon + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (response.headers.containsKey("content-length")) {
            // readFully throws EOFException if the server closes before Content-Length bytes
            // arrive.
            byte[] bytes = new byte[Integer.parseInt(response.headers.get("content-length"))];
            in.readFully(bytes);
            body.write(bytes);
        } else if ("chunked".equals(response.headers.get("transfer-encoding"))) {
            // Each size line is hex, so "1a" means 26 bytes. A size of 0 ends the loop, and no
            // trailer lines after it are read.
            for (int size; (size = Integer.parseInt(required(line(in)), 16)) > 0; ) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                body.write(chunk);
                // Consumes the line break that follows each chunk's data.
                required(line(in));
            }
        } else {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        }
        response.body = body.toByteArray();
        return response;
    }

    /**
     * A successful connect means something listens. Only a refused connection maps to false; other
     * IOExceptions propagate.
     */
    static boolean listening() throws IOException {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (ConnectException refused) {
            return false;
        }
    }

    private static String required(String line) throws EOFException {
        if (line == null) throw new EOFException("connection closed inside the body");
        return line;
    }

    /**
     * Reads one byte at a time so nothing past the line is taken from the stream before the body
     * reads. Each byte becomes one char, and every CR is dropped. It returns null only when the
     * stream ends before any byte of the line; a last line without '\n' is still returned.
     */
    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return line.length() == 0 ? null : line.toString();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
