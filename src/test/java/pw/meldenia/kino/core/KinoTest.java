/*
 * Drives Kino directly with a Platform whose network and chat calls only record what is sent, and
 * feeds it server packets built byte by byte. onTick is called in a loop so that time-driven work,
 * such as HELLO retries and status reports, can run. The recorded packets are then picked out by
 * their first byte, the packet type. Each test starts from Kino.init and onJoin in @BeforeEach.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core as a module joins it: Kino.init with a Platform, packets in, ticks. */
class KinoTest {
    @TempDir
    Path dir;

    /**
     * Copy-on-write lists can be read while the callbacks add to them from any thread.
     */
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final List<String> chats = new CopyOnWriteArrayList<>();
    private Kino kino;

    @BeforeEach
    void init() {
        kino = Kino.init(new Platform() {
            @Override public String mcVersion() { return "1.21.4"; }
            @Override public String modVersion() { return "1.0"; }
            @Override public Path gameDir() { return dir; }
            @Override public void install(Kino kino) { }
            @Override public void sendToServer(byte[] data) { sent.add(data); }
            @Override public void chat(String text) { chats.add(text); }
            @Override public double[] eyePos() { return new double[] {0, 0, 0}; }
            @Override public float recordsVolume() { return 1; }
            @Override public void ensureMapData(int[] mapIds) { }
            @Override public VideoTexture createVideoTexture(int width, int height) { throw new UnsupportedOperationException(); }
            // Runs the task at once on the calling thread.
            @Override public void runOnRenderThread(Runnable task) { task.run(); }
            @Override public int fps() { return 60; }
        });
        kino.onJoin();
    }

    private List<byte[]> sent(int type) {
        return sent.stream().filter(p -> p[0] == type).toList();
    }

    /**
     * Ticks about every 50 ms until the given seconds pass or until returns true, whichever comes
     * first.
     */
    private void tick(double seconds, BooleanSupplier until) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end && !until.getAsBoolean()) {
            kino.onTick();
            Thread.sleep(50);
        }
    }

    private static byte[] packet(int type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        body.write(out);
        return bytes.toByteArray();
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * WELCOME body: the protocol as a short, the chunk size as an int, and the server name in
     * modified UTF-8.
     */
    private static byte[] welcome(int proto, int chunk) throws IOException {
        return packet(Proto.S_WELCOME, out -> {
            out.writeShort(proto);
            out.writeInt(chunk);
            out.writeUTF("srv");
        });
    }

    private static byte[] session(int sid, int mediaId, long size) throws IOException {
        return packet(Proto.S_SESSION, out -> out.write(ProtoTest.session(sid, 1, 1, mediaId, size, false, 0)));
    }

    /** The first FETCH for a film: {mediaId, first chunk, count}. */
    private int[] fetch(int mediaId) throws Exception {
        // p[4] is the last byte of the big-endian mediaId that follows the type byte, which is
        // enough for the small ids used here.
        tick(3, () -> sent(Proto.C_FETCH).stream().anyMatch(p -> p[4] == mediaId));
        for (byte[] p : sent(Proto.C_FETCH)) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(p, 1, p.length - 1));
            // FETCH body: the mediaId as an int, the first chunk as an int, and the chunk count as
            // an unsigned short.
            int[] f = {in.readInt(), in.readInt(), in.readUnsignedShort()};
            if (f[0] == mediaId) return f;
        }
        throw new AssertionError("no FETCH for film " + mediaId);
    }

    @Test
    void helloAtMostFourTimesThenWelcomeSetsTheChunkSize() throws Exception {
        // 18.5 s of ticks leave room for exactly four HELLO packets.
        tick(18.5, () -> false);
        assertEquals(4, sent(Proto.C_HELLO).size());
        // chunk sizes outside 4 KiB..1 MiB are clamped: the chunk count of the first FETCH shows it
        kino.onPayload(welcome(1, 1));
        // A chunk size of 1 is raised to 4 KiB, so 10 000 bytes need ceil(10000/4096) = 3 chunks
        // and the FETCH is {1, 0, 3}.
        kino.onPayload(session(1, 1, 10_000));
        assertArrayEquals(new int[] {1, 0, 3}, fetch(1));
        // 2 MiB is lowered to 1 MiB, so a 3 MiB film then needs 3 chunks.
        kino.onPayload(welcome(1, 2 << 20));
        kino.onPayload(session(2, 2, 3 << 20));
        assertArrayEquals(new int[] {2, 0, 3}, fetch(2));
        assertTrue(kino.statusLines().get(2).contains("поддерживает HD (srv)"));
    }

    @Test
    void anotherProtocolGivesOneNoticeAndNoMoreHello() throws Exception {
        tick(3, () -> !sent(Proto.C_HELLO).isEmpty());
        // A welcome for protocol 2 must produce one chat notice and stop the HELLO retries.
        kino.onPayload(welcome(2, 65536));
        tick(5, () -> false);
        assertEquals(1, sent(Proto.C_HELLO).size());
        assertEquals(1, chats.size());
    }

    @Test
    void aShowsPackets() throws Exception {
        kino.onPayload(session(5, 7, 200_000));
        tick(1.5, () -> false);
        // STATUS only on a change
        assertEquals(1, sent(Proto.C_STATUS).size());
        // A SESSION packet too short to hold its body must be ignored without an exception.
        assertDoesNotThrow(() -> kino.onPayload(new byte[] {(byte) Proto.S_SESSION, 0, 1}));

        // STATE for session 6 does not match the current session 5 and must change nothing. The
        // same packet for session 5 shows the position 50 000 as 50.0 s.
        kino.onPayload(packet(Proto.S_STATE, out -> {
            out.writeInt(6);
            out.writeByte(Proto.FLAG_PAUSED);
            out.writeLong(50_000);
        }));
        assertFalse(kino.statusLines().get(3).contains("(сервер 50.0)"));
        kino.onPayload(packet(Proto.S_STATE, out -> {
            out.writeInt(5);
            out.writeByte(Proto.FLAG_PAUSED);
            out.writeLong(50_000);
        }));
        assertTrue(kino.statusLines().get(3).contains("(сервер 50.0)"));

        // DATA for media 8 must not be counted. 65 536 bytes for media 7 must show as 0.1 MB after
        // a 300 ms pause.
        kino.onPayload(packet(Proto.S_DATA, out -> {
            out.writeInt(8);
            out.writeInt(1);
            out.write(new byte[65536]);
        }));
        Thread.sleep(300);
        assertTrue(kino.statusLines().get(5).contains("скачано 0.0 МБ"));
        kino.onPayload(packet(Proto.S_DATA, out -> {
            out.writeInt(7);
            out.writeInt(1);
            out.write(new byte[65536]);
        }));
        Thread.sleep(300);
        assertTrue(kino.statusLines().get(5).contains("скачано 0.1 МБ"));

        // NODATA fails the show: STATUS 3 and one chat notice for the session
        kino.onPayload(packet(Proto.S_NODATA, out -> {
            out.writeInt(7);
            out.writeInt(0);
        }));
        // Waits for the second STATUS, then one more second to make sure no second chat notice
        // follows.
        tick(15, () -> sent(Proto.C_STATUS).size() > 1);
        tick(1, () -> false);
        byte[] failed = sent(Proto.C_STATUS).get(1);
        // Byte 5 is the state, after the type byte and the first int.
        assertEquals(Proto.ST_FAILED, failed[5]);
        assertEquals(1, chats.size());
    }

    @Test
    void anFfmpegThatClosesItsOutputThenExitsWithAnErrorFailsTheShow() throws Exception {
        // answers -version; else closes its output at once and exits with code 1 a second later
        Path ff = dir.resolve("ffmpeg");
        Files.writeString(ff, "#!/bin/sh\ncase \"$*\" in *-version) exit 0;; esac\n"
                + "exec >&-\nsleep 1\necho broken >&2\nexit 1\n");
        assertTrue(ff.toFile().setExecutable(true));
        Files.writeString(dir.resolve("config/voidkino.json"), "{\"ffmpegPath\": \"" + ff + "\"}");
        // Waits until the first ffmpeg search is over before clearing it, so that the second init
        // reads the new config.
        tick(5, () -> !kino.statusLines().get(1).contains("ищу"));
        Ffmpeg.forget();
        try {
            // A second init reads the config that names the script.
            init();
            kino.onPayload(session(9, 9, 200_000));
            tick(10, () -> sent(Proto.C_STATUS).size() > 1);
            byte[] failed = sent(Proto.C_STATUS).get(1);
            assertEquals(Proto.ST_FAILED, failed[5]);
            // The failure reason sent to the server must carry the exit code.
            assertTrue(new String(failed, StandardCharsets.UTF_8).contains("вышел с кодом 1"));
            assertEquals(1, chats.size());
        } finally {
            Ffmpeg.forget();
        }
    }
}
