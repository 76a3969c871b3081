/*
 * Serves a 1000-byte in-memory film through LocalHttp and checks the replies to raw HTTP requests:
 * a full GET, the three Range forms, and the refusals for bad ranges, paths and methods. The
 * MediaSource's fetch callback answers every request at once from the film array.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalHttpTest {
    @TempDir
    Path dir;

    private final byte[] film = new byte[1000];
    private LocalHttp http;
    private MediaSource media;

    @BeforeEach
    void serve() throws Exception {
        for (int i = 0; i < film.length; i++) film[i] = (byte) (i * 7);
        // A one-element array lets the callback reach the MediaSource that is built with it.
        MediaSource[] self = new MediaSource[1];
        media = new MediaSource(5, film.length, 300, 10, dir.resolve("m"), (mid, first, count) -> {
            for (int i = first; i < first + count; i++) {
                // Chunk i starts at byte i·300, so with 1000 bytes the fourth chunk, i = 3, holds
                // the last 100.
                self[0].onData(i, film, i * 300, self[0].chunkLength(i));
            }
        });
        self[0] = media;
        http = new LocalHttp();
        http.register(media);
    }

    @AfterEach
    void close() {
        http.close();
        media.close();
    }

    @Test
    void fullGetAndTheRangeForms() throws Exception {
        Response all = get("GET", path(5), "");
        assertEquals(200, all.status);
        assertArrayEquals(film, all.body);

        Response from = get("GET", path(5), "Range: bytes=500-\r\n");
        assertEquals(206, from.status);
        assertTrue(from.head.contains("Content-Range: bytes 500-999/1000"));
        assertArrayEquals(Arrays.copyOfRange(film, 500, 1000), from.body);

        // An end past the file is cut to the last byte, 999.
        Response past = get("GET", path(5), "Range: bytes=200-5000\r\n");
        assertTrue(past.head.contains("Content-Range: bytes 200-999/1000"));
        assertArrayEquals(Arrays.copyOfRange(film, 200, 1000), past.body);

        // A suffix range takes the last 100 bytes, 900 to 999.
        Response suffix = get("GET", path(5), "Range: bytes=-100\r\n");
        assertTrue(suffix.head.contains("Content-Range: bytes 900-999/1000"));
        assertArrayEquals(Arrays.copyOfRange(film, 900, 1000), suffix.body);
    }

    @Test
    void refusals() throws Exception {
        // A start equal to the size cannot be met: the reply is 416, with the total size in
        // Content-Range.
        Response beyond = get("GET", path(5), "Range: bytes=1000-\r\n");
        assertEquals(416, beyond.status);
        assertTrue(beyond.head.contains("Content-Range: bytes */1000"));
        // The same id under another path token must not be served.
        String other = path(5).replaceAll("/m/[0-9a-f]+/", "/m/00000000/");
        assertEquals(404, get("GET", other, "").status);
        assertEquals(404, get("GET", path(6), "").status);
        assertEquals(405, get("POST", path(5), "").status);
        Response head = get("HEAD", path(5), "");
        assertEquals(200, head.status);
        assertTrue(head.head.contains("Content-Length: 1000"));
        assertEquals(0, head.body.length);
    }

    private String path(int id) {
        return URI.create(http.url(5)).getPath().replaceAll("/5$", "/" + id);
    }

    private record Response(int status, String head, byte[] body) {}

    /**
     * Sends one request over a plain socket and reads until the server closes the connection. The
     * status code is characters 9 to 11 of "HTTP/1.1 200". ISO-8859-1 maps each byte to one char,
     * so the header end found in the text is also the body's byte offset.
     */
    private Response get(String method, String path, String headers) throws Exception {
        URI url = URI.create(http.url(5));
        try (Socket s = new Socket(url.getHost(), url.getPort())) {
            s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\n" + headers + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            in.transferTo(all);
            byte[] bytes = all.toByteArray();
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            return new Response(Integer.parseInt(text.substring(9, 12)), text.substring(0, end),
                    Arrays.copyOfRange(bytes, end + 4, bytes.length));
        }
    }
}
