/*
 * Serves registered media sources over HTTP on the loopback interface at a system-chosen port. One
 * daemon thread accepts connections and starts a new daemon thread for each one. Each request path
 * must carry this instance's random token, and the id after the token selects a source from the
 * registry kept by register and unregister. A request's head is read up to the blank line and a
 * single bytes Range is parsed. Headers are then sent, and the body is copied from the source
 * through a cursor in pieces of up to 64 KiB. Every response closes the connection.
 */
package pw.meldenia.kino.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Локальный http: раздаёт MediaSource на 127.0.0.1 с поддержкой диапазонов.
 * Каждое подключение обслуживается своим потоком.
 * Пути с неверным токеном или id — 404.
 */
final class LocalHttp implements AutoCloseable {

    /**
     * Used as the socket read timeout and also as the longest wait for one missing chunk inside
     * the copy loop.
     */
    private static final long READ_TIMEOUT_MS = 60_000;
    private static final int MAX_HEADER = 16 * 1024;

    private final ServerSocket server;
    private final String token;
    /**
     * Keyed by media id; concurrent because request threads look sources up while register and
     * unregister run on other threads.
     */
    private final Map<Integer, MediaSource> sources = new ConcurrentHashMap<>();
    private final AtomicInteger connections = new AtomicInteger();
    private volatile boolean closed;

    LocalHttp() throws IOException {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server
        // unreachable from other hosts.
        this.server = new ServerSocket(0, 32, InetAddress.getLoopbackAddress());
        byte[] rnd = new byte[12];
        new SecureRandom().nextBytes(rnd);
        // 12 random bytes become a 24-character hex token that every valid path must contain.
        this.token = HexFormat.of().formatHex(rnd);

        Thread t = new Thread(this::acceptLoop, "VoidKino-http");
        t.setDaemon(true);
        t.start();
    }

    String url(int mediaId) {
        // The path has the form /m/token/id, which resolve parses back.
        return "http://127.0.0.1:" + server.getLocalPort() + "/m/" + token + "/" + mediaId;
    }

    void register(MediaSource source) {
        sources.put(source.mediaId, source);
    }

    void unregister(MediaSource source) {
        // The two-argument remove drops the entry only while the id still maps to this very
        // source, so a newer source registered under the same id stays.
        sources.remove(source.mediaId, source);
    }

    private void acceptLoop() {
        // After close, the closed server socket makes accept throw; the flag then ends the loop
        // and suppresses the warning.
        while (!closed) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s),
                    "VoidKino-http-" + connections.incrementAndGet());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) Log.warn("локальный http: " + e);
            }
        }
    }

    private void serve(Socket s) {
        MediaSource.Cursor cursor = null;
        try (Socket socket = s) {
            s.setTcpNoDelay(true);
            s.setSoTimeout((int) READ_TIMEOUT_MS);
            InputStream in = s.getInputStream();

            String head = readHead(in);
            // Null means the client ended the stream, or sent 16 KiB without finishing the head;
            // the connection is dropped with no response.
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] req = lines[0].split(" ");
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 64 * 1024);

            if (req.length < 2 || !(req[0].equals("GET") || req[0].equals("HEAD"))) {
                simple(out, "405 Method Not Allowed");
                return;
            }
            MediaSource src = resolve(req[1]);
            if (src == null) {
                simple(out, "404 Not Found");
                return;
            }

            long start = 0;
            long end = src.size - 1;
            boolean ranged = false;
            // Only a header named Range, in any letter case, holding a single bytes= range is
            // honoured; a comma list is skipped, which leaves the whole body and a 200 status.
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                if (!line.substring(0, colon).trim().equalsIgnoreCase("range")) continue;
                String v = line.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
                if (!v.startsWith("bytes=") || v.contains(",")) continue;
                String[] ab = v.substring(6).split("-", 2);
                try {
                    if (!ab[0].isBlank()) {
                        start = Long.parseLong(ab[0].trim());
                        if (ab.length > 1 && !ab[1].isBlank()) {
                            // Example: size 1000 and bytes=100-2000 give start 100 and end 999,
                            // because the end is clamped to the last byte.
                            end = Math.min(end, Long.parseLong(ab[1].trim()));
                        }
                    } else if (ab.length > 1 && !ab[1].isBlank()) {
                        // суффикс: последние N байт
                        long suffix = Long.parseLong(ab[1].trim());
                        // Example: size 1000 and bytes=-200 give start 800 and end 999; a suffix
                        // larger than the size starts at 0.
                        start = Math.max(0, src.size - suffix);
                    }
                    ranged = true;
                } catch (NumberFormatException ignored) {
                }
            }
            if (start >= src.size || start > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + src.size
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            // Both range ends are inclusive, so bytes 100-999 make 900 bytes.
            long length = end - start + 1;
            StringBuilder h = new StringBuilder();
            h.append(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            h.append("Content-Type: application/octet-stream\r\n");
            h.append("Accept-Ranges: bytes\r\n");
            if (ranged) {
                h.append("Content-Range: bytes ").append(start).append('-').append(end)
                    .append('/').append(src.size).append("\r\n");
            }
            h.append("Content-Length: ").append(length).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
            if (req[0].equals("HEAD")) {
                out.flush();
                return;
            }

            // Headers go out before the cursor opens and the first chunk is awaited, so the client
            // gets the status without waiting on the download.
            out.flush();
            cursor = src.open(start);
            byte[] buf = new byte[64 * 1024];
            long pos = start;
            while (pos <= end) {
                int want = (int) Math.min(buf.length, end - pos + 1);
                int n = src.read(cursor, pos, buf, 0, want, READ_TIMEOUT_MS);
                if (n < 0) break;   // конец источника
                out.write(buf, 0, n);
                pos += n;
                // A short read means a chunk boundary was reached; flushing here passes the data
                // on at once instead of waiting for the 64 KiB buffer to fill.
                if (n < want) out.flush();
            }
            out.flush();
        } catch (IOException e) {
            // Chunk timeouts, source failure, source close and client disconnects all end the
            // connection here.
            Log.debug("http: " + e.getMessage());
        } finally {
            // Closing the cursor removes it from the source's reader list, so prefetching for this
            // reader stops.
            if (cursor != null) cursor.close();
        }
    }

    private MediaSource resolve(String path) {
        // /m/<token>/<mediaId>
        String[] parts = path.split("/");
        // Example: /m/token/7.mp4?x=1 splits into "", "m", token and "7.mp4?x=1"; the query and
        // then the extension are stripped, leaving 7.
        if (parts.length < 4 || !parts[1].equals("m") || !parts[2].equals(token)) return null;
        try {
            String id = parts[3];
            int q = id.indexOf('?');
            if (q >= 0) id = id.substring(0, q);
            int dot = id.indexOf('.');
            if (dot >= 0) id = id.substring(0, dot);
            // An unknown id yields null and therefore 404, the same answer as a wrong token.
            return sources.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readHead(InputStream in) throws IOException {
        byte[] buf = new byte[MAX_HEADER];
        int n = 0;
        while (n < buf.length) {
            // The head is read one byte at a time so nothing past the blank line is taken from the
            // stream.
            int b = in.read();
            if (b < 0) return null;
            buf[n++] = (byte) b;
            if (n >= 4 && buf[n - 4] == '\r' && buf[n - 3] == '\n'
                && buf[n - 2] == '\r' && buf[n - 1] == '\n') {
                // The terminator is excluded; ISO-8859-1 maps every byte to one char, so no header
                // bytes can fail to decode.
                return new String(buf, 0, n - 4, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void simple(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() {
        // The flag is set before the socket closes, so the accept loop treats the resulting
        // exception as shutdown.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
