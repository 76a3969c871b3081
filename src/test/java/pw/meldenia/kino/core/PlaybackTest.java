/*
 * Checks Playback.outputSize for several screen and source shapes, building each session from
 * ProtoTest.session and overwriting its video width and height in place.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PlaybackTest {
    private static int[] size(int cols, int rows, int w, int h, int quality) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(ProtoTest.session(1, cols, rows, 1, 10, false, 0));
        // Offset of the width short: 8 for session id, cols and rows, then 4 per map id, three
        // doubles, a float, the media id int, and the size and duration longs; 4x2 maps gives 8 +
        // 32 + 24 + 4 + 4 + 8 + 8 = 88.
        int at = 8 + cols * rows * 4 + 8 * 3 + 4 + 4 + 8 + 8;
        b.putShort(at, (short) w).putShort(at + 2, (short) h);
        return Playback.outputSize(SessionInfo.read(new DataInputStream(new ByteArrayInputStream(b.array())), 0), quality);
    }

    @Test
    void outputSizeFollowsTheScreenWithinTheCaps() throws IOException {
        // the screen's aspect, capped by 720p
        assertArrayEquals(new int[] {1280, 640}, size(4, 2, 1920, 1080, 720));
        // 1080p caps
        assertArrayEquals(new int[] {1080, 1080}, size(1, 1, 4000, 4000, 1080));
        // never larger than the source
        assertArrayEquals(new int[] {300, 300}, size(1, 1, 100, 300, 1080));
        // even sides
        assertArrayEquals(new int[] {1000, 332}, size(3, 1, 1000, 100, 1080));
        // at least 64
        assertArrayEquals(new int[] {64, 64}, size(1, 1, 40, 40, 720));
    }
}
