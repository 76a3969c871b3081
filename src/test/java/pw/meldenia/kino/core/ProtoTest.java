/*
 * Pins the byte layouts of protocol 1: session writes a SESSION body with DataOutputStream in the
 * order SessionInfo.read consumes it, and the tests read it back field by field and feed it bad
 * values. Proto's client packets are parsed back with DataInputStream. PlaybackTest reuses session
 * and patches it at fixed offsets, so changing the field order here breaks both tests.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** SessionInfo and Proto: the layouts of protocol 1. */
class ProtoTest {
    /** SESSION as the server writes it, without its type byte. */
    static byte[] session(int sid, int cols, int rows, int mediaId, long size, boolean paused, long posMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(sid);
        out.writeShort(cols);
        out.writeShort(rows);
        // Ids are 100 + i in slot order, so a 3 x 2 screen reads back as 100 to 105.
        for (int i = 0; i < cols * rows; i++) out.writeInt(100 + i);
        out.writeDouble(1.5);
        out.writeDouble(64);
        out.writeDouble(-3);
        out.writeFloat(24f);
        out.writeInt(mediaId);
        out.writeLong(size);
        // The duration is in milliseconds: 90_000 reads back as 90.0 seconds.
        out.writeLong(90_000);
        out.writeShort(1920);
        out.writeShort(1080);
        out.writeFloat(25f);
        // Audio is always flagged; paused only when asked for.
        out.writeByte(Proto.FLAG_AUDIO | (paused ? Proto.FLAG_PAUSED : 0));
        out.writeLong(posMs);
        return bytes.toByteArray();
    }

    private static SessionInfo read(byte[] b) throws IOException {
        // The receipt time 7 is passed through so the test can see it stored.
        return SessionInfo.read(new DataInputStream(new ByteArrayInputStream(b)), 7);
    }

    @Test
    void sessionReadsBackFieldForField() throws IOException {
        SessionInfo s = read(session(9, 3, 2, 4, 123_456, true, 5000));
        assertEquals(9, s.sessionId);
        assertEquals(3, s.cols);
        assertEquals(2, s.rows);
        assertArrayEquals(new int[] {100, 101, 102, 103, 104, 105}, s.mapIds);
        assertEquals(1.5, s.cx);
        assertEquals(64, s.cy);
        assertEquals(-3, s.cz);
        assertEquals(24f, s.audioDistance);
        assertEquals(4, s.mediaId);
        assertEquals(123_456, s.mediaSize);
        assertEquals(90.0, s.durationSec());
        assertEquals(1920, s.videoWidth);
        assertEquals(1080, s.videoHeight);
        assertEquals(25f, s.fps);
        assertTrue(s.hasAudio && s.paused);
        assertEquals(5000, s.positionMs);
        assertEquals(7, s.receivedNanos);
    }

    @Test
    void oddScreensAndEmptyFilmsAreRefused() {
        // Each call alters one value of an otherwise valid session: zero columns, 65 columns, then
        // a zero-byte film.
        assertThrows(IOException.class, () -> read(session(1, 0, 1, 1, 10, false, 0)));
        assertThrows(IOException.class, () -> read(session(1, 65, 1, 1, 10, false, 0)));
        assertThrows(IOException.class, () -> read(session(1, 1, 1, 1, 0, false, 0)));
    }

    @Test
    void clientPacketLayouts() throws IOException {
        // HELLO is laid out as a type byte, a short 1 that hello adds on its own, the two strings
        // as modified UTF-8, 1080 as a short, and true as byte 1, with nothing after.
        DataInputStream hello = new DataInputStream(new ByteArrayInputStream(Proto.hello("1.0", "1.21.4", 1080, true)));
        assertEquals(Proto.C_HELLO, hello.readUnsignedByte());
        assertEquals(1, hello.readUnsignedShort());
        assertEquals("1.0", hello.readUTF());
        assertEquals("1.21.4", hello.readUTF());
        assertEquals(1080, hello.readUnsignedShort());
        assertEquals(1, hello.readUnsignedByte());
        assertEquals(0, hello.available());

        // STATUS carries the id as an int and ST_FAILED as byte 3; the 300-character text comes
        // back cut to 200.
        DataInputStream status = new DataInputStream(new ByteArrayInputStream(Proto.status(3, Proto.ST_FAILED, "x".repeat(300))));
        assertEquals(Proto.C_STATUS, status.readUnsignedByte());
        assertEquals(3, status.readInt());
        assertEquals(3, status.readUnsignedByte());
        assertEquals("x".repeat(200), status.readUTF());

        // FETCH is two ints followed by the count as an unsigned short, with nothing trailing.
        DataInputStream fetch = new DataInputStream(new ByteArrayInputStream(Proto.fetch(4, 17, 8)));
        assertEquals(Proto.C_FETCH, fetch.readUnsignedByte());
        assertEquals(4, fetch.readInt());
        assertEquals(17, fetch.readInt());
        assertEquals(8, fetch.readUnsignedShort());
        assertEquals(0, fetch.available());
    }
}
