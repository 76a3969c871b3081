/*
 * Holds a media file of known size as fixed-size chunks cached in segment files of 256 chunks
 * each, fills missing chunks through a Fetcher, and hands bytes to readers that block until their
 * chunk is on disk. Readers hold Cursors. A background pump thread expires lost requests and plans
 * fetches ahead of each cursor, limited by a window of chunks in flight. Arriving chunks come in
 * through onData, are written to disk outside the lock and then marked present, which wakes
 * waiting readers and feeds the round-trip time back into the window. Close stops the pump, closes
 * the files and deletes the cache directory.
 */
package pw.meldenia.kino.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Медиа, разбитое на куски. Кэш — файлы-сегменты на диске по SEG_CHUNKS кусков.
 * Отдаёт данные локальному http и планирует фоновые FETCH вперёд от читателей.
 */
final class MediaSource implements AutoCloseable {

    /** Кусков в одном файле-сегменте кэша. */
    private static final int SEG_CHUNKS = 256;

    final int mediaId;
    final long size;
    final int chunkSize;
    /**
     * Rounded up in the constructor; the last chunk may be shorter, see chunkLength.
     */
    final int chunkCount;

    private final Path dir;
    private final FileChannel[] segs;
    /**
     * Bit i set means chunk i is fully written to its segment file; bits are only ever set.
     */
    private final BitSet have = new BitSet();
    /**
     * Maps a chunk index to the System.nanoTime at which it was requested; while an entry exists
     * the chunk is not planned again.
     */
    private final Map<Integer, Long> inflight = new HashMap<>();
    private final List<Cursor> cursors = new ArrayList<>();
    /**
     * Guards have, inflight, cursors, window, the RTT state and failure, and is the monitor that
     * readers and the pump wait on.
     */
    private final Object lock = new Object();

    private final Fetcher fetcher;

    // соседние недостающие куски склеиваются в один FETCH длиной не больше MAX_RUN
    private static final int MAX_RUN = 8;
    private static final double MAX_WINDOW = 32;  // потолок окна: кусков в полёте одновременно
    private static final long TIMEOUT_NANOS = 10_000_000_000L;  // кусок в полёте дольше этого считается потерянным
    private final long aheadBytes;
    private final double bytesPerSec;
    /**
     * Fractional so that growth of 1/window per sample adds up; its floor sets the pump's budget.
     */
    private double window = 4;
    /**
     * Starts far above any real sample, so the first RTT always becomes the minimum.
     */
    private double minRttMs = 1e9;
    private long minRttAt;
    private long lastShrinkNanos;
    private volatile boolean closed;

    /**
     * Once set, readers waiting for a missing chunk throw with this text and the pump plans no new
     * fetches.
     */
    private volatile String failure;
    private final Thread pump;

    volatile long bytesReceived;
    volatile double lastRttMs;

    /** Позиция читающего http-потока; по ней планируется предзагрузка. */
    final class Cursor implements AutoCloseable {
        volatile long pos;
        /**
         * -1 while the reader is not blocked; otherwise the chunk it waits for, which plan serves
         * first.
         */
        volatile int waitingChunk = -1;

        @Override
        public void close() {
            synchronized (lock) {
                cursors.remove(this);
            }
        }
    }

    interface Fetcher {
        /** Запросить count кусков, начиная со startChunk. */
        void fetch(int mediaId, int startChunk, int count);
    }

    MediaSource(int mediaId, long size, int chunkSize, double durationSec, Path dir, Fetcher fetcher)
        throws IOException {
        this.mediaId = mediaId;
        this.size = size;
        this.chunkSize = chunkSize;
        // Example: size 1000 and chunkSize 300 give 4 chunks, the last holding 100 bytes.
        this.chunkCount = (int) ((size + chunkSize - 1) / chunkSize);
        this.dir = dir;
        this.fetcher = fetcher;
        // Example: 600 chunks need 3 segment files, which seg opens lazily.
        this.segs = new FileChannel[(chunkCount + SEG_CHUNKS - 1) / SEG_CHUNKS];
        // средний битрейт по длине ролика; без длины считаем 1 МБ/с
        this.bytesPerSec = durationSec > 1 ? size / durationSec : 1_000_000;
        // держим вперёд 20 секунд ролика, не меньше 4 МБ и не больше 64 МБ
        this.aheadBytes = (long) Math.min(64 << 20, Math.max(4 << 20, bytesPerSec * 20));
        Files.createDirectories(dir);

        // The pump starts at once but plans nothing until a cursor is open.
        pump = new Thread(this::pumpLoop, "VoidKino-fetch-" + mediaId);
        pump.setDaemon(true);
        pump.start();
    }

    Cursor open(long pos) {
        Cursor c = new Cursor();
        c.pos = pos;
        synchronized (lock) {
            cursors.add(c);
            // Wakes the pump so prefetching for the new reader starts without waiting out its 40
            // ms sleep.
            lock.notifyAll();
        }
        return c;
    }

    /** Чтение из диапазона источника. Блокирует ожидание куска, но не вечно. */
    int read(Cursor c, long pos, byte[] buf, int off, int len, long timeoutMs) throws IOException {
        // -1 tells the http copy loop that the source has ended.
        if (pos >= size) return -1;
        int chunk = (int) (pos / chunkSize);
        synchronized (lock) {
            c.pos = pos;
            // One deadline covers the whole wait for this chunk, however many times the loop
            // wakes.
            long deadline = System.nanoTime() + timeoutMs * 1_000_000;
            while (!have.get(chunk)) {
                if (closed) throw new IOException("показ закончился");
                if (failure != null) throw new IOException(failure);
                // The pump is woken only when the awaited chunk changes, not on every retry.
                if (c.waitingChunk != chunk) {
                    c.waitingChunk = chunk;
                    lock.notifyAll();   // пинок качальщику: этот кусок нужен первым
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new IOException("кусок " + chunk + " не пришёл за " + (timeoutMs / 1000) + " с");
                try {
                    // ждём не дольше 200 мс, чтобы снова проверить закрытие и ошибку
                    lock.wait(Math.max(1, Math.min(left / 1_000_000, 200)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("прервано");
                }
            }
            c.waitingChunk = -1;
        }
        // чтение из кэша вне замка: готовый кусок больше не перезаписывается
        long inChunk = pos - (long) chunk * chunkSize;
        // A read never crosses a chunk boundary, since the next chunk may be missing. Example:
        // chunkSize 1000, pos 2500 and len 65536 give chunk 2, offset 500 and n 500.
        int n = (int) Math.min(len, chunkLength(chunk) - inChunk);
        // Chunk k lives in segment k/256 at offset (k mod 256) times chunkSize.
        long filePos = (long) (chunk % SEG_CHUNKS) * chunkSize + inChunk;
        ByteBuffer bb = ByteBuffer.wrap(buf, off, n);
        FileChannel fc = seg(chunk / SEG_CHUNKS);
        while (bb.hasRemaining()) {
            // Positional reads leave the channel position unchanged, so readers and writers can
            // share one channel.
            int r = fc.read(bb, filePos + (n - bb.remaining()));
            if (r < 0) throw new IOException("кэш обрезан");
        }
        // Keeps the cursor at the next byte this reader needs, which is where plan prefetches
        // from.
        c.pos = pos + n;
        return n;
    }

    /** Пришли данные куска. */
    void onData(int chunk, byte[] data, int off, int len) {
        if (closed || chunk < 0 || chunk >= chunkCount) return;
        // Only a chunk of exactly the expected length is accepted, so the last chunk must carry
        // its shorter length.
        if (len != chunkLength(chunk)) {
            // кусок не того размера не пишем
            Log.warn("кусок " + chunk + " не того размера: " + len + " вместо " + chunkLength(chunk));
            return;
        }
        synchronized (lock) {
            if (have.get(chunk)) {     // дубль: кусок уже есть
                inflight.remove(chunk);
                return;
            }
        }
        // The write runs outside the lock so disk I/O does not block readers or the pump; the
        // chunk is marked present only afterwards, so no reader sees a partly written chunk.
        try {
            FileChannel fc = seg(chunk / SEG_CHUNKS);
            ByteBuffer bb = ByteBuffer.wrap(data, off, len);
            long filePos = (long) (chunk % SEG_CHUNKS) * chunkSize;
            while (bb.hasRemaining()) {
                fc.write(bb, filePos + (len - bb.remaining()));
            }
        } catch (IOException e) {
            if (!closed) fail("не могу записать кэш на диск: " + e.getMessage());
            return;
        }
        synchronized (lock) {
            have.set(chunk);
            Long sent = inflight.remove(chunk);
            long now = System.nanoTime();
            // The RTT sample is the time since the chunk was planned; a chunk no longer in flight,
            // such as one already expired, gives none.
            if (sent != null) adapt((now - sent) / 1_000_000.0, now);
            bytesReceived += len;
            // Wakes readers waiting on this chunk and the pump, whose budget just grew.
            lock.notifyAll();
        }
    }

    /** Сервер не отдал кусок: показ дальше невозможен. */
    void onNoData(int chunk) {
        fail("сервер не отдал кусок " + chunk);
    }

    private void fail(String why) {
        synchronized (lock) {
            // Only the first reason is kept; later calls just wake the waiters again.
            if (failure == null) {
                failure = why;
                Log.warn("медиа " + mediaId + ": " + why);
            }
            lock.notifyAll();
        }
    }

    String failure() {
        return failure;
    }

    /** Подстройка окна по rtt: рост при спокойном отклике, срез при задержке. minRtt обновляется не реже раза в 30 с. */
    private void adapt(double rttMs, long now) {
        lastRttMs = rttMs;
        // The minimum is also replaced once it is older than 30 s, so it can rise when responses
        // get slower.
        if (rttMs < minRttMs || now - minRttAt > 30_000_000_000L) {
            minRttMs = rttMs;
            minRttAt = now;
        }
        // срезаем не чаще раза в 1,5 с
        if (rttMs > minRttMs + 800) {
            if (now - lastShrinkNanos > 1_500_000_000L) {
                window = Math.max(2, window * 0.7);
                lastShrinkNanos = now;
            }
        } else if (rttMs < minRttMs + 350) {
            window = Math.min(MAX_WINDOW, window + 1.0 / window);
        }
    }

    private void pumpLoop() {
        List<int[]> runs = new ArrayList<>();
        while (!closed) {
            runs.clear();
            synchronized (lock) {
                long now = System.nanoTime();
                boolean timedOut = false;
                Iterator<Map.Entry<Integer, Long>> it = inflight.entrySet().iterator();
                while (it.hasNext()) {
                    if (now - it.next().getValue() > TIMEOUT_NANOS) {
                        it.remove();
                        timedOut = true;
                    }
                }
                // Any expiry halves the window once per pass, never below 2.
                if (timedOut) window = Math.max(2, window / 2);

                // Example: window 6.8 with 4 chunks in flight gives a budget of 2.
                int budget = (int) window - inflight.size();
                if (budget > 0 && failure == null && !cursors.isEmpty()) {
                    // plan marks the chunks as in flight under the lock; the fetch calls run only
                    // after the lock is released.
                    plan(now, budget, runs);
                }
                if (runs.isEmpty()) {
                    try {
                        lock.wait(40);     // проснуться по таймауту, даже если некому постучаться
                    } catch (InterruptedException e) {
                        // close interrupts the pump, which ends the thread here.
                        return;
                    }
                    continue;
                }
            }
            for (int[] r : runs) {
                try {
                    fetcher.fetch(mediaId, r[0], r[1]);
                } catch (RuntimeException e) {
                    Log.warn("FETCH не ушёл: " + e);
                }
            }
        }
    }

    /** Сначала читатели, ждущие кусок, затем по позиции; от каждого — вперёд на aheadBytes. */
    private void plan(long now, int budget, List<int[]> runs) {
        List<Cursor> order = new ArrayList<>(cursors);
        order.sort(Comparator
            .comparingInt((Cursor c) -> c.waitingChunk >= 0 ? 0 : 1)
            .thenComparingLong(c -> c.pos));

        // At least 4 chunks ahead, even when aheadBytes covers fewer.
        int aheadChunks = (int) Math.max(4, aheadBytes / chunkSize);
        for (Cursor c : order) {
            // A cursor that is not waiting and sits past the end is clamped to the last chunk.
            int start = c.waitingChunk >= 0 ? c.waitingChunk : (int) Math.min(chunkCount - 1, c.pos / chunkSize);
            int end = Math.min(chunkCount, start + aheadChunks);

            int runStart = -1;     // идущий блок: склеиваем соседние запросы в один FETCH
            int runLen = 0;
            for (int i = start; i < end && budget > 0; i++) {
                // Present or in-flight chunks break the current run. Example: start 10, chunk 12
                // present, budget 10 give runs (10,2) and (13,8).
                if (have.get(i) || inflight.containsKey(i)) {
                    if (runLen > 0) { runs.add(new int[]{runStart, runLen}); runLen = 0; }
                    continue;
                }
                if (runLen == 0) runStart = i;
                inflight.put(i, now);
                runLen++;
                budget--;
                if (runLen == MAX_RUN) { runs.add(new int[]{runStart, runLen}); runLen = 0; }
            }
            if (runLen > 0) runs.add(new int[]{runStart, runLen});
            if (budget <= 0) break;
        }
    }

    int chunkLength(int chunk) {
        long start = (long) chunk * chunkSize;
        return (int) Math.min(chunkSize, size - start);
    }

    private FileChannel seg(int index) throws IOException {
        // A monitor separate from lock, so readers and writers working outside lock wait on each
        // other only while a file is opened or closed.
        synchronized (segs) {
            // After close this throws instead of reopening a file in the removed directory.
            if (closed) throw new IOException("показ закончился");
            FileChannel fc = segs[index];
            if (fc == null) {
                fc = FileChannel.open(dir.resolve("seg_" + index + ".bin"),
                    StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                segs[index] = fc;
            }
            return fc;
        }
    }

    /** Сколько секунд подряд уже скачано вперёд от курсора, у которого этого больше всего. */
    double bufferedAheadSec() {
        synchronized (lock) {
            long best = 0;
            for (Cursor c : cursors) {
                // Counts whole chunks from the cursor's current chunk, including its already-read
                // part, up to the first missing one.
                int i = (int) (c.pos / chunkSize);
                int j = i;
                while (j < chunkCount && have.get(j)) j++;
                best = Math.max(best, (long) (j - i) * chunkSize);
            }
            return best / Math.max(1.0, bytesPerSec);
        }
    }

    String describe() {
        synchronized (lock) {
            return String.format(Locale.ROOT, "скачано %.1f МБ из %.1f, окно %.1f, отклик %.0f мс, читателей %d",
                bytesReceived / 1048576.0, size / 1048576.0, window, lastRttMs, cursors.size());
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Later calls return at once.
            if (closed) return;
            closed = true;
            // Wakes blocked readers, which then throw, and the pump, which leaves its loop.
            lock.notifyAll();
        }
        pump.interrupt();
        synchronized (segs) {
            for (int i = 0; i < segs.length; i++) {
                if (segs[i] != null) {
                    try { segs[i].close(); } catch (IOException ignored) { }
                    segs[i] = null;
                }
            }
        }
        // Failures while deleting are only logged, and the directory stays if it is not empty.
        deleteDir(dir);
    }

    static void deleteDir(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path p : files) {
                if (Files.isDirectory(p)) deleteDir(p);
                else Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            Log.warn("не смог почистить " + dir + ": " + e);
        }
        try {
            Files.deleteIfExists(dir);
        } catch (IOException ignored) { }
    }
}
