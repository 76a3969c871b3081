package pw.meldenia.kino.core;

import static org.lwjgl.openal.AL10.*;
import static org.lwjgl.openal.AL11.AL_SAMPLE_OFFSET;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.lwjgl.openal.AL;
import org.lwjgl.system.MemoryUtil;

/**
 * Потоковый вывод звука через OpenAL — данные ffmpeg подаются на лету, файл на диск не пишется.
 * <p>
 * Фоновый поток читает s16le 48 кГц стерео из stdout ffmpeg, порциями заливает в очередь
 * буферов источника и следит за тем, сколько уже воспроизведено — от счетчика
 * обработанных буферов + смещения внутри текущего ({@code AL_SAMPLE_OFFSET}).
 * <p>
 * Точка синхронизации — {@link #playedSamples}: сумма сэмплов обработанных буферов,
 * пропущенных при перемотке и смещения внутри текущего буфера.
 */
final class AudioOut implements AutoCloseable {
    /**
     * Must match the -ar argument and the rate passed to alBufferData.
     */
    static final int RATE = 48000;
    /** 40 мс блоки (стерео, шорты). */
    private static final int BLOCK_SAMPLES = RATE / 25;
    /**
     * 48000 / 25 = 1920 frames per 40 ms block; 1920 × 2 channels × 2 bytes = 7680 bytes.
     */
    private static final int BLOCK_BYTES = BLOCK_SAMPLES * 2 * Short.BYTES;
    /**
     * At most 8 blocks, or 320 ms, sit in the source queue at once.
     */
    private static final int QUEUE_BLOCKS = 8;

    private final Process process;
    final double start;

    private volatile boolean playing;
    private volatile boolean closed;
    private volatile boolean eof;
    private volatile String error;
    private volatile float gain = 1f;
    /** Сколько секунд звука выбросить из потока ffmpeg, чтобы догнать картинку. */
    private volatile double skipSec;
    /** Проиграно сэмплов с начала потока: обработанные буферы плюс смещение в текущем. */
    private volatile long playedSamples;
    /** Сколько сэмплов поставлено в очередь, включая пропущенные перемоткой. */
    private volatile long queuedSamples;
    /** Сэмплы, полученные от ffmpeg (включая пропущенные); ноль значит, что звука не было. */
    private volatile long pcmSamples;
    /** Набралось ли в очереди хотя бы 3 буфера или ffmpeg уже закончил. */
    private volatile boolean primed;
    private int source;
    private final List<Integer> buffers = new ArrayList<>();
    private final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
    /**
     * Kept in the same order as the source's queue, so reclaim can pop the head in step with
     * alSourceUnqueueBuffers.
     */
    private final ArrayDeque<int[]> queued = new ArrayDeque<>(); // [bufferId, samples]
    /**
     * Only the audio thread touches this. playedSamples is rebuilt from it on every loop pass.
     */
    private long processedSamples;

    private final Thread thread;
    private final Deque<String> errTail = new ArrayDeque<>();
    private ByteBuffer pcm;

    AudioOut(String ffmpeg, String url, double start) throws IOException {
        this.start = start;
        // -ss comes before -i, so output starts at start; positionSec adds start back to the
        // sample count.
        List<String> cmd = new ArrayList<>(List.of(
                ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error",
                "-probesize", "2000000", "-analyzeduration", "2000000",
                "-ss", String.format(Locale.ROOT, "%.3f", start),
                "-i", url, "-vn", "-sn", "-dn",
                "-ac", "2", "-ar", Integer.toString(RATE), "-f", "s16le", "pipe:1"));
        this.process = Ffmpeg.start(cmd);
        // stderr is read on its own thread so a full pipe cannot block ffmpeg; tail() joins what
        // errTail holds for error messages.
        Thread err = new Thread(() -> VideoDecoder.drain(process.getErrorStream(), errTail),
                "VoidKino-audio-err");
        err.setDaemon(true);
        err.start();
        this.thread = new Thread(this::run, "VoidKino-audio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Задержка устройства, сек: вычитается из позиции, пока звук играет. */
    private static final double DEVICE_LATENCY = 0.045;

    /** Позиция звука, сек. */
    double positionSec() {
        // Example: start 10.0 and playedSamples 96000 give 12.0 s, or 11.955 s while playing.
        return start + Math.max(0, playedSamples) / (double) RATE
                - (playing ? DEVICE_LATENCY : 0);
    }

    boolean primed() { return primed; }

    /** Конец трека: ffmpeg дочитал И очередь опустела. */
    boolean eof() { return eof; }

    String error() { return error; }

    void play() { playing = true; }

    void pause() { playing = false; }

    boolean isPlaying() { return playing; }

    /**
     * Clamped to 0..2. The audio thread applies it to the source on its next pass.
     */
    void setGain(float g) { gain = Math.max(0f, Math.min(2f, g)); }

    /** Выбросить {@code sec} секунд звука из потока ffmpeg; неположительные значения игнорируются. */
    synchronized void skip(double sec) {
        // Requests add up. run subtracts only the amount it took, so a skip added during a drop is
        // kept for the next pass.
        if (sec > 0) skipSec += sec;
    }

    private void run() {
        InputStream in = process.getInputStream();
        byte[] tmp = new byte[BLOCK_BYTES];
        // Off-heap buffer owned by this thread; the finally block frees it on every exit path.
        pcm = MemoryUtil.memAlloc(BLOCK_BYTES);
        boolean ffmpegDone = false;
        try {
            while (!closed) {
                if (!ensureSource()) {
                    sleep(50);
                    continue;
                }
                reclaim();
                // Перемотка звука: выбросить skipSec*RATE*2*2 байт из вывода ffmpeg,
                // счётчики сдвигаются на пропущенное.
                double skip = skipSec;
                if (skip > 0 && !ffmpegDone) {
                    // Seconds are cut to whole frames, 4 bytes each: 0.5 s gives 24000 frames, or
                    // 96000 bytes.
                    long drop = ((long) (skip * RATE)) * 2 * Short.BYTES;
                    long done = 0;
                    while (done < drop) {
                        int r = in.read(tmp, 0, (int) Math.min(tmp.length, drop - done));
                        if (r < 0) { ffmpegDone = true; break; }
                        done += r;
                    }
                    synchronized (this) { skipSec -= skip; }
                    // All four counters move together so the position jumps by the dropped audio.
                    // If ffmpeg ends mid-drop, only bytes actually read are counted.
                    playedSamples += done / (2 * Short.BYTES);
                    queuedSamples += done / (2 * Short.BYTES);
                    processedSamples += done / (2 * Short.BYTES);
                    pcmSamples += done / (2 * Short.BYTES);
                }
                // Наливаем очередь, пока есть свободные буферы (чтение блокируется на pipe).
                while (!ffmpegDone && !freeBuffers.isEmpty() && queued.size() < QUEUE_BLOCKS) {
                    // A short read means ffmpeg ended, so the last block may be shorter than
                    // BLOCK_BYTES.
                    int got = readFully(in, tmp, BLOCK_BYTES);
                    if (got <= 0) { ffmpegDone = true; break; }
                    // Trims to whole stereo frames so OpenAL never gets a partial sample.
                    got -= got % (2 * Short.BYTES);
                    pcm.clear();
                    pcm.put(tmp, 0, got).flip();
                    int buf = freeBuffers.poll();
                    alBufferData(buf, AL_FORMAT_STEREO16, pcm, RATE);
                    alSourceQueueBuffers(source, buf);
                    queued.add(new int[] { buf, got / (2 * Short.BYTES) });
                    queuedSamples += got / (2 * Short.BYTES);
                    pcmSamples += got / (2 * Short.BYTES);
                }
                // Once set, primed is never cleared.
                if (queued.size() >= 3 || ffmpegDone) primed = true;

                alSourcef(source, AL_GAIN, gain);
                int state = alGetSourcei(source, AL_SOURCE_STATE);
                if (playing && !queued.isEmpty()) {
                    // This also restarts a source that stopped because its queue ran dry.
                    if (state != AL_PLAYING) alSourcePlay(source);
                } else if (!playing && state == AL_PLAYING) {
                    alSourcePause(source);
                }

                // With an empty queue the offset is taken as 0, so no stale offset is added.
                int offset = queued.isEmpty() ? 0 : alGetSourcei(source, AL_SAMPLE_OFFSET);
                playedSamples = processedSamples + offset;

                // eof is set only after the last queued buffer has been reclaimed, meaning it has
                // played.
                if (ffmpegDone && queued.isEmpty()) {
                    eof = true;
                    // Ошибка, только если ffmpeg вышел с ненулевым кодом и не выдал ни одного сэмпла.
                    if (process.waitFor(2, TimeUnit.SECONDS)
                            && process.exitValue() != 0
                            && pcmSamples == 0) {
                        error = "ffmpeg (звук) вышел с кодом "
                                + process.exitValue() + ": " + tail();
                    }
                    return;
                }
                sleep(10);
            }
        } catch (IOException e) {
            if (!closed) error = "ffmpeg (звук): " + e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            if (!closed) {
                error = "OpenAL: " + e;
                Log.warn("звук упал", e);
            }
        } finally {
            // OpenAL objects are released on every exit path, including after close().
            freeAl();
            MemoryUtil.memFree(pcm);
            pcm = null;
            // Звук кончился — дальше не играем.
            if (eof) playing = false;
        }
    }

    private void reclaim() {
        int processed = alGetSourcei(source, AL_BUFFERS_PROCESSED);
        while (processed-- > 0 && !queued.isEmpty()) {
            int[] q = queued.poll();
            // Relies on the source unqueuing in FIFO order, matching the head of queued.
            alSourceUnqueueBuffers(source);
            processedSamples += q[1];
            freeBuffers.add(q[0]);
        }
    }

    /** Пересоздать источник и буферы, если они умерли (OpenAL-движок игры перезапущен). */
    private boolean ensureSource() {
        try {
            AL.getCapabilities();
        } catch (IllegalStateException e) {
            return false; // контекста нет
        }
        // A source id that is no longer valid means the game's sound engine restarted.
        if (source != 0 && alIsSource(source)) return true;
        if (source != 0) {
            Log.info("звуковой движок игры перезапустился — пересоздаю источник звука кино");
            // Сэмплы, стоявшие в очереди старого источника, считаем проигранными.
            long lost = 0;
            for (int[] q : queued) lost += q[1];
            processedSamples += lost;
            queued.clear();
            buffers.clear();
            freeBuffers.clear();
        }
        // Clears any pending error so the check below sees only the alGenSources result.
        alGetError();
        source = alGenSources();
        if (alGetError() != AL_NO_ERROR || source == 0) {
            source = 0;
            return false;
        }
        // Relative source at the origin with no rolloff: volume does not depend on where the
        // listener is.
        alSourcei(source, AL_SOURCE_RELATIVE, AL_TRUE);
        alSource3f(source, AL_POSITION, 0, 0, 0);
        alSourcef(source, AL_ROLLOFF_FACTOR, 0);
        alSourcei(source, AL_LOOPING, AL_FALSE);
        for (int i = 0; i < QUEUE_BLOCKS + 2; i++) {
            int b = alGenBuffers();
            buffers.add(b);
            freeBuffers.add(b);
        }
        return true;
    }

    private void freeAl() {
        try {
            AL.getCapabilities();
            if (source != 0 && alIsSource(source)) {
                alSourceStop(source);
                // Detaches the queued buffers first, because OpenAL will not delete buffers still
                // in use.
                alSourcei(source, AL_BUFFER, 0);
                alDeleteSources(source);
                for (int b : buffers) if (alIsBuffer(b)) alDeleteBuffers(b);
            }
        } catch (RuntimeException ignored) {
        }
        // Fields are reset even if the context was already gone and the calls above threw.
        source = 0;
        buffers.clear();
        freeBuffers.clear();
        queued.clear();
    }

    /**
     * Returns fewer than len bytes only at end of stream. 0 means nothing was left.
     */
    private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        int got = 0;
        while (got < len) {
            int r = in.read(buf, got, len - got);
            if (r < 0) break;
            got += r;
        }
        return got;
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    String tail() {
        synchronized (errTail) {
            return String.join(" | ", errTail);
        }
    }

    @Override
    public void close() {
        // closed is set first so the IOException from the killed pipe is not reported as an error.
        // Killing the process unblocks a pending read, and interrupt wakes a sleep.
        closed = true;
        process.destroyForcibly();
        thread.interrupt();
    }
}
