/*
 * Builds the byte arrays for client-to-server packets. Each public builder writes a type byte and
 * then its fields, big-endian, through a DataOutputStream, and build collects them in memory. The
 * constants give the channel namespace and path, the packet type codes in both directions, the
 * status codes and the SESSION flag bits that SessionInfo decodes.
 */
package pw.meldenia.kino.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Канал связи клиент↔сервер: один канал voidkino:main. Формат — байт типа,
 * затем поля, записанные через DataOutputStream.
 *
 *   клиент->сервер: HELLO, STATUS, FETCH
 *   сервер->клиент: WELCOME, SESSION, STATE, DATA, END, NODATA
 */
public final class Proto {

    public static final String NAMESPACE = "voidkino";
    public static final String PATH = "main";
    public static final int VERSION = 1;

    // клиент -> сервер
    public static final int C_HELLO = 1;
    public static final int C_STATUS = 2;
    public static final int C_FETCH = 3;

    // сервер -> клиент
    public static final int S_WELCOME = 0x81;
    public static final int S_SESSION = 0x82;
    public static final int S_STATE = 0x83;
    public static final int S_DATA = 0x84;
    public static final int S_END = 0x85;
    public static final int S_NODATA = 0x86;

    // состояние клиента в STATUS
    public static final int ST_IDLE = 0;
    public static final int ST_BUFFERING = 1;
    public static final int ST_PLAYING = 2;
    public static final int ST_FAILED = 3;

    // флаги SESSION
    public static final int FLAG_AUDIO = 1;
    public static final int FLAG_PAUSED = 2;

    private Proto() {}

    /**
     * Field order is fixed: type, VERSION as a short, two writeUTF strings (each with a 2-byte
     * length prefix), maxHeight as a short (only its low 16 bits are kept), and the decoder flag
     * as a 0/1 byte.
     */
    public static byte[] hello(String modVersion, String mcVersion, int maxHeight, boolean decoder) {
        return build(out -> {
            out.writeByte(C_HELLO);
            out.writeShort(VERSION);
            out.writeUTF(modVersion);
            out.writeUTF(mcVersion);
            out.writeShort(maxHeight);
            out.writeByte(decoder ? 1 : 0);
        });
    }

    public static byte[] status(int sessionId, int state, String detail) {
        return build(out -> {
            out.writeByte(C_STATUS);
            out.writeInt(sessionId);
            out.writeByte(state);
            // A null detail becomes an empty string. Longer text is cut to 200 chars, which keeps
            // it well under the 65535-byte limit of writeUTF.
            out.writeUTF(detail == null ? "" : clip(detail, 200));
        });
    }

    public static byte[] fetch(int mediaId, int firstChunk, int count) {
        return build(out -> {
            out.writeByte(C_FETCH);
            out.writeInt(mediaId);
            out.writeInt(firstChunk);
            // count goes out as a short, so only its low 16 bits reach the wire.
            out.writeShort(count);
        });
    }

    /**
     * Returns s unchanged when it has at most max chars. Otherwise it returns the first max UTF-16
     * chars.
     */
    static String clip(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * The writer runs inside try-with-resources, so the stream is closed, and its bytes flushed,
     * before toByteArray reads the buffer. An IOException is rethrown unchecked.
     */
    private static byte[] build(Writer w) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            w.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A custom interface is needed because a lambda passed as a java.util.function type cannot
     * throw the checked IOException.
     */
    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }
}
