/*
 * Checks MediaSource's chunk handling: a read waits for its chunk through onData and stops at that
 * chunk's end, onNoData fails a waiting read, and opening a source drives the fetch callback in
 * ordered batches. The first two tests use a callback that requests nothing, so data comes only
 * from what the test feeds in.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaSourceTest {
    @TempDir
    Path dir;

    private final List<int[]> fetches = new CopyOnWriteArrayList<>();

    private MediaSource media(long size, int chunk) throws IOException {
        return new MediaSource(1, size, chunk, 10, dir.resolve("m"), (mid, first, count) -> { });
    }

    @Test
    void readsWaitForTheirChunkAndStopAtItsEnd() throws Exception {
        try (MediaSource m = media(2500, 1000)) {
            // 2500 bytes in 1000-byte chunks leaves 2500 - 2000 = 500 bytes for chunk 2.
            assertEquals(500, m.chunkLength(2));
            MediaSource.Cursor c = m.open(900);
            byte[] buf = new byte[500];
            CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> {
                try {
                    return m.read(c, 900, buf, 0, 500, 5000);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            Thread.sleep(200);
            assertFalse(read.isDone());
            // One byte short of chunk 0's 1000, so the reader must keep waiting.
            m.onData(0, new byte[999], 0, 999);
            Thread.sleep(100);
            assertFalse(read.isDone(), "a chunk of the wrong size is stored");
            byte[] chunk = new byte[1000];
            chunk[950] = 42;
            m.onData(0, chunk, 0, 1000);
            // From offset 900, chunk 0 holds only 1000 - 900 = 100 bytes, and source byte 950
            // lands in buf[950 - 900] = buf[50].
            assertEquals(100, read.get(2, TimeUnit.SECONDS));
            assertEquals(42, buf[50]);
        }
    }

    @Test
    void noDataFailsAWaitingReaderWithItsReason() throws Exception {
        try (MediaSource m = media(2500, 1000)) {
            MediaSource.Cursor c = m.open(0);
            CompletableFuture<String> read = CompletableFuture.supplyAsync(() -> {
                // Asserting on the reader thread lets the blocked read's own exception be checked
                // there, so only its message crosses back.
                IOException e = assertThrows(IOException.class, () -> m.read(c, 0, new byte[10], 0, 10, 5000));
                return e.getMessage();
            });
            Thread.sleep(100);
            m.onNoData(0);
            assertEquals("сервер не отдал кусок 0", read.get(2, TimeUnit.SECONDS));
        }
    }

    @Test
    void missingNeighboursGoOutAsFetchesOfAtMostEight() throws Exception {
        // Lets the callback reach the source that is built after it; each fetched chunk is fed
        // straight back through onData.
        MediaSource[] self = new MediaSource[1];
        MediaSource m = new MediaSource(1, 200_000, 1000, 10, dir.resolve("m"), (mid, first, count) -> {
            fetches.add(new int[] {first, count});
            for (int i = first; i < first + count; i++) self[0].onData(i, new byte[1000], 0, 1000);
        });
        self[0] = m;
        m.open(0);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (fetches.stream().mapToInt(f -> f[1]).sum() < 200 && System.nanoTime() < deadline) Thread.sleep(20);
        int next = 0;
        int longest = 0;
        for (int[] f : fetches) {
            // Each batch starts where the last one ended: in order, with no gaps and no repeats.
            assertEquals(next, f[0], "chunks asked in order, each once");
            next += f[1];
            longest = Math.max(longest, f[1]);
        }
        assertEquals(200, next);
        assertEquals(8, longest);
        m.close();
        // Closing removes the backing file.
        assertFalse(Files.exists(dir.resolve("m")));
    }
}
