/*
 * Decodes a SESSION payload from a DataInputStream in one fixed field order, and read is the only
 * way to construct it. Screen size and media size are checked, and an IOException is thrown when
 * either is out of range. The caller passes receivedNanos, the moment the packet arrived, which
 * anchors positionMs to local time.
 */
package pw.meldenia.kino.core;

import java.io.DataInputStream;
import java.io.IOException;

/** Что сервер просит показать: раскладка экрана, куда грузить картинку и время. */
public final class SessionInfo {
    public final int sessionId;
    public final int cols, rows;
    public final int[] mapIds;
    public final double cx, cy, cz;
    public final float audioDistance;

    public final int mediaId;
    public final long mediaSize;

    public final long durationMs;
    public final int videoWidth, videoHeight;
    public final float fps;
    public final boolean hasAudio;
    public final boolean paused;
    public final long positionMs;

    /** когда пришёл пакет — чтобы перевести серверную позицию в локальные часы */
    public final long receivedNanos;

    private SessionInfo(DataInputStream in, long receivedNanos) throws IOException {
        this.sessionId = in.readInt();
        this.cols = in.readUnsignedShort();
        this.rows = in.readUnsignedShort();
        // The check runs before mapIds is allocated, so the array never exceeds 64*64 = 4096 ints.
        if (cols < 1 || rows < 1 || cols > 64 || rows > 64) {
            throw new IOException("странный размер экрана " + cols + "x" + rows);
        }
        this.mapIds = new int[cols * rows];
        // Reads cols*rows ints in stream order, for example 6 for a 3x2 screen.
        for (int i = 0; i < mapIds.length; i++) mapIds[i] = in.readInt();
        this.cx = in.readDouble();
        this.cy = in.readDouble();
        this.cz = in.readDouble();
        this.audioDistance = in.readFloat();
        this.mediaId = in.readInt();
        this.mediaSize = in.readLong();
        this.durationMs = in.readLong();
        this.videoWidth = in.readUnsignedShort();
        this.videoHeight = in.readUnsignedShort();
        this.fps = in.readFloat();
        // Bit 1 means audio and bit 2 means paused. For example, flags = 3 sets both.
        int flags = in.readUnsignedByte();
        this.hasAudio = (flags & Proto.FLAG_AUDIO) != 0;
        this.paused = (flags & Proto.FLAG_PAUSED) != 0;
        this.positionMs = in.readLong();
        this.receivedNanos = receivedNanos;
        // 64L << 30 is 64 GiB. This check runs only after every field has been read.
        if (mediaSize <= 0 || mediaSize > 64L << 30) throw new IOException("странный размер файла " + mediaSize);
    }

    static SessionInfo read(DataInputStream in, long receivedNanos) throws IOException {
        return new SessionInfo(in, receivedNanos);
    }

    /**
     * For example, 90500 ms gives 90.5 s.
     */
    public double durationSec() { return durationMs / 1000.0; }
}
