/*
 * Runs an external ffmpeg process that seeks to the start time, fits and pads the picture into a
 * fixed width and height, forces a constant frame rate and writes raw RGBA frames to its stdout. A
 * daemon reader thread fills frames taken from a shared pool, stamps each with index and pts, and
 * appends it to the ready queue, while a second daemon thread keeps the last six stderr lines for
 * error messages. The render side calls latestDue with its clock and returns each frame with
 * release, so frames circulate between the pool and the ready queue. The pool comes from newPool
 * before construction, and close stops reading and returns queued frames.
 */
package pw.meldenia.kino.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Декодер кадров экрана: процесс ffmpeg, читающий URL и отдающий сырые RGBA
 * фиксированного размера и фпс. Кадры идут в пул direct-буферов, фоновый поток
 * раскладывает их по таймстемпам, рендер забирает текущий по часам, догоняя
 * отставание дропом.
 */
final class VideoDecoder implements AutoCloseable {

    /** Кадр: пул direct-буфер + позиция во времени фильма. */
    static final class Frame {
        /**
         * Direct, so a native address can be taken from it for upload; after a fill it is flipped,
         * leaving position 0 and limit equal to the frame size.
         */
        final ByteBuffer pixels;
        long index;
        /**
         * Seconds on the film timeline, start + index / fps: start 10.0, fps 25 and index 50 give
         * 12.0.
         */
        double pts;

        Frame(int bytes) {
            this.pixels = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
    }

    final int width;
    final int height;
    final double fps;
    final double start;

    private final int frameBytes;
    private final Process process;
    /**
     * Every buffer in it must hold at least frameBytes, which newPool guarantees when given the
     * same width and height.
     */
    private final BlockingQueue<Frame> free;
    /**
     * Guarded by its own monitor; frames are appended in decode order, so pts rises from head to
     * tail.
     */
    private final Deque<Frame> ready = new ArrayDeque<>();
    /**
     * Newest six stderr lines, guarded by its own monitor.
     */
    private final Deque<String> errTail = new ArrayDeque<>();
    /**
     * Set only as the last step of readLoop, after error has its final value.
     */
    private volatile boolean eof;
    private volatile boolean closed;
    private volatile String error;
    private volatile long decoded;
    private volatile long dropped;

    /** Пул direct-буферов под ring кадров; создаётся до декодера. */
    static BlockingQueue<Frame> newPool(int width, int height, int ring) {
        // Capacity equals ring, so offering back only frames from this pool always fits; a ring
        // below 1 throws IllegalArgumentException.
        BlockingQueue<Frame> pool = new ArrayBlockingQueue<>(ring);
        for (int i = 0; i < ring; i++) {
            pool.add(new Frame(width * height * 4));
        }
        return pool;
    }

    VideoDecoder(String ffmpeg, String url, double start, int width, int height, double fps,
                 BlockingQueue<Frame> pool) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.start = start;
        this.frameBytes = width * height * 4;
        this.free = pool;

        // A 1920x800 source fitted into 1280x720 is scaled to about 1280x533 and centred with
        // black bars above and below, so every frame has exactly width*height*4 bytes.
        String vf = "scale=" + width + ":" + height
                + ":force_original_aspect_ratio=decrease:flags=bicubic,pad="
                + width + ":" + height + ":-1:-1:color=black,format=rgba";
        // Locale.ROOT keeps a dot as the decimal separator, and cfr with -r makes frame n sit at n
        // / fps after start, which readLoop relies on for pts.
        List<String> cmd = new ArrayList<>(List.of(ffmpeg, "-hide_banner", "-nostdin",
                "-loglevel", "error", "-probesize", "2000000", "-analyzeduration", "2000000",
                "-threads", "4", "-ss", String.format(Locale.ROOT, "%.3f", start), "-i", url,
                "-an", "-sn", "-dn", "-vf", vf, "-fps_mode", "cfr",
                "-r", String.format(Locale.ROOT, "%.3f", fps),
                "-f", "rawvideo", "-pix_fmt", "rgba", "pipe:1"));
        this.process = Ffmpeg.start(cmd);

        Thread reader = new Thread(this::readLoop, "VoidKino-video");
        reader.setDaemon(true);
        reader.start();
        // Draining stderr keeps ffmpeg from stalling once that pipe's buffer fills.
        Thread err = new Thread(() -> drain(process.getErrorStream(), errTail),
                "VoidKino-video-err");
        err.setDaemon(true);
        err.start();
    }

    private void readLoop() {
        InputStream in = process.getInputStream();
        byte[] tmp = new byte[65536];
        long n = 0;
        Frame f = null;
        try {
            while (!closed) {
                // When every frame is held elsewhere, decoding pauses; the 200 ms timeout lets the
                // loop recheck closed while it waits.
                f = free.poll(200, TimeUnit.MILLISECONDS);
                if (f == null) continue;
                f.pixels.clear();
                int got = 0;
                while (got < frameBytes) {
                    int r = in.read(tmp, 0, Math.min(tmp.length, frameBytes - got));
                    if (r < 0) break;
                    f.pixels.put(tmp, 0, r);
                    got += r;
                }
                // A partial frame at end of stream is discarded and reading stops.
                if (got < frameBytes) break;
                f.pixels.flip();
                f.index = n;
                f.pts = start + n / fps;
                n++;
                decoded = n;
                synchronized (ready) {
                    // Rechecked under the lock so no frame is queued after close has emptied
                    // ready; the frame stays in f and finally returns it to the pool.
                    if (closed) break;
                    ready.addLast(f);
                    f = null;
                }
            }
        } catch (IOException e) {
            // Read failures after close are expected, because close kills the process, and are not
            // reported.
            if (!closed) error = "ffmpeg (картинка): " + e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (f != null) free.offer(f);
        }
        // The exit code is checked only on a natural end, before eof is set, so whoever sees eof
        // also sees its error. The wait is bounded so this thread cannot hang. An earlier read
        // error is kept.
        if (!closed) {
            try {
                if (process.waitFor(3, TimeUnit.SECONDS)
                        && process.exitValue() != 0 && error == null) {
                    error = "ffmpeg (картинка) вышел с кодом "
                            + process.exitValue() + ": " + tail();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        eof = true;
    }

    /**
     * Догоняющий дроп: возвращает самый свежий кадр, чей pts уже наступил
     * (pts <= clock), остальные старше — выкидываются в пул. null — ready пуст
     * или ещё не дошли до первого.
     */
    Frame latestDue(double clock) {
        // With ready pts 1.00, 1.04, 1.08, 1.12 and clock 1.09, the first three are taken, 1.00
        // and 1.04 go back to the pool, dropped grows by 2, 1.08 is returned and 1.12 stays
        // queued; the 2 ms slack counts a frame due that soon as due.
        Frame best = null;
        synchronized (ready) {
            while (!ready.isEmpty() && ready.peekFirst().pts <= clock + 0.002) {
                Frame f = ready.pollFirst();
                if (best != null) {
                    free.offer(best);
                    dropped++;
                }
                best = f;
            }
        }
        return best;
    }

    /** pts ближайшего готового кадра без изъятия. */
    double firstReadyPts() {
        synchronized (ready) {
            // NaN when empty, so callers must test with Double.isNaN because every comparison with
            // NaN is false.
            return ready.isEmpty() ? Double.NaN : ready.peekFirst().pts;
        }
    }

    int readyCount() {
        synchronized (ready) {
            return ready.size();
        }
    }

    /** Отдаёт вытащенный кадр (из latestDue) обратно в пул. */
    void release(Frame f) {
        // Ignores null, so the result of latestDue can be passed straight in.
        if (f != null) free.offer(f);
    }

    boolean eof() {
        return eof;
    }

    String error() {
        return error;
    }

    long decoded() {
        return decoded;
    }

    long dropped() {
        return dropped;
    }

    String tail() {
        synchronized (errTail) {
            return String.join(" | ", errTail);
        }
    }

    static void drain(InputStream err, Deque<String> tail) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(err, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                synchronized (tail) {
                    tail.addLast(line);
                    // Keeps only the newest six lines; the loop ends silently at end of stream or
                    // on an IOException.
                    if (tail.size() > 6) tail.removeFirst();
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        // Setting closed first stops readLoop from queueing and from reporting the read error that
        // killing the process causes; frames already handed out by latestDue must still be
        // released by their holder.
        closed = true;
        process.destroyForcibly();
        synchronized (ready) {
            while (!ready.isEmpty()) free.offer(ready.pollFirst());
        }
    }
}
