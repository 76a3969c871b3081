package pw.meldenia.kino.core;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

/**
 * Воспроизведение одного просмотра. Два потока: фоновый планировщик решает,
 * где мы и что делать, и кормит декодеры; рендер-поток берёт готовые кадры
 * в ритме монитора. Часы показа — аудио, если оно есть;
 * без звука время считается от системных часов.
 *
 *   запуск фрагмента -> ожидание, пока сервер не дойдёт до нашего старта
 *   -> играем, корректируя дрейф -> при сильном расхождении перезапускаем
 *   со скорректированной позицией -> пауза по серверу или короткое
 *   локальное удержание -> конец.
 */
final class Playback {

    /**
     * STARTING and WAITING are re-entered on every segment restart; FAILED and STOPPED are
     * terminal, and step does nothing in them.
     */
    enum State { STARTING, WAITING, PLAYING, PAUSED, ENDED, FAILED, STOPPED }

    private static final double DRIFT_SMALL = 0.35;    // до — не корректируем
    private static final double DRIFT_RESTART = 3.0;   // дальше — перечитываем фрагмент
    private static final long FAIL_TIMEOUT_NANOS = 30_000_000_000L; // нет кадров 30 с -> сдаёмся
    private static final long AUDIO_GIVEUP_NANOS = 8_000_000_000L;  // нет звука 8 с -> без звука
    private static final long KEEP_FRAME_NANOS = 6_000_000_000L;    // держим кадр при перезапуске
    private static final int RING = 6;

    final SessionInfo info;
    final int outWidth, outHeight;
    final double fps;

    private final String ffmpeg;
    private final String url;
    private final boolean wantAudio;
    private final BlockingQueue<VideoDecoder.Frame> pool;
    private final Thread thread;

    // ----- состояние показа: пишет loop, читает render -----
    private volatile State state = State.STARTING;
    private volatile String failure;
    private volatile VideoDecoder video;
    private volatile AudioOut audio;

    // серверная позиция
    private volatile double basePos;     // позиция на момент получения (с)
    private volatile long baseNanos;
    private volatile boolean serverPaused;
    private volatile boolean serverChanged;  // пришло новое состояние

    // локальные часы (главные, когда звука нет)
    private volatile double wallPos;     // позиция локальных часов (с)
    private volatile long wallNanos;
    private volatile boolean wallRunning;

    // начало текущего фрагмента в серверной шкале и момент его запуска
    private volatile double segStart;
    private volatile long segStartedNanos;

    // удержание: сами встали ждать, пока сервер догонит
    private volatile long holdUntilNanos;

    // был ли показан кадр — чтобы держать его во время перезапуска
    private volatile boolean everShown;
    private volatile long lastShownNanos;

    // --- служебное ---
    private double lead = 2.0;
    private long lastDriftCheck;
    private volatile boolean stopRequested;
    volatile long restarts;
    volatile double lastDrift;
    private State devLastState;

    /**
     * @param cfg клиентские настройки: качество и предел частоты кадров.
     */
    Playback(SessionInfo info, String ffmpeg, String url, KinoConfig cfg) {
        this.info = info;
        this.ffmpeg = ffmpeg;
        this.url = url;
        this.wantAudio = info.hasAudio;
        // A source rate outside 1..241 is treated as 30, then capped by the client limit: 60 fps
        // with maxFps 30 gives 30.
        double srcFps = info.fps > 1 && info.fps < 241 ? info.fps : 30.0;
        this.fps = Math.min(srcFps, cfg.maxFps);
        int[] size = outputSize(info, cfg.quality);
        this.outWidth = size[0];
        this.outHeight = size[1];
        this.pool = VideoDecoder.newPool(outWidth, outHeight, RING);
        this.basePos = info.positionMs / 1000.0;
        this.baseNanos = info.receivedNanos;
        this.serverPaused = info.paused;
        this.thread = new Thread(this::loop, "VoidKino-playback-" + info.sessionId);
        this.thread.setDaemon(true);
    }

    /**
     * Размер выходного кадра. Пропорция — под экран из cols x rows карт,
     * предел задаёт «Качество»: от 1000 — до 1920x1080, иначе до 1280x720.
     * Больше исходного размера видео кадр не делается; стороны чётные, не меньше 64.
     */
    static int[] outputSize(SessionInfo info, int quality) {
        // The frame aspect always follows the screen, not the source. Example: 4x2 maps give 2.0;
        // with quality below 1000 and a 1920x1080 source (1.78), h = min(1080, 720, 1280/2.0 =
        // 640) = 640 and w = 1280, so the result is 1280x640.
        double screenAspect = (double) info.cols / info.rows;
        int maxH = quality >= 1000 ? 1080 : 720;
        int maxW = quality >= 1000 ? 1920 : 1280;
        int srcW = info.videoWidth > 0 ? info.videoWidth : maxW;
        int srcH = info.videoHeight > 0 ? info.videoHeight : maxH;
        double srcAspect = (double) srcW / srcH;
        int w, h;
        if (srcAspect >= screenAspect) { // источник шире экрана: ширина упирается
            w = Math.min(Math.min(srcW, maxW), (int) (maxH * screenAspect));
            h = (int) Math.round(w / screenAspect);
        } else { // уже: высота упирается
            h = Math.min(Math.min(srcH, maxH), (int) (maxW / screenAspect));
            w = (int) Math.round(h * screenAspect);
        }
        // Clearing the low bit rounds down to even; the floor of 64 is applied afterwards and is
        // itself even.
        w = Math.max(64, w & ~1);
        h = Math.max(64, h & ~1);
        return new int[] {w, h};
    }

    void start() { thread.start(); }

    // ====================================================================
    //  Для рендер-потока и команд
    // ====================================================================

    State state() { return state; }

    String failure() { return failure; }

    /** Есть что показать на мониторе (в том числе недолго во время перезапуска). */
    boolean showing() {
        State s = state;
        if (s == State.PLAYING || s == State.PAUSED || s == State.ENDED) return everShown;
        // при перезапуске держим последний кадр, а потом умолкаем
        return (s == State.STARTING || s == State.WAITING) && everShown
                && System.nanoTime() - segStartedNanos < KEEP_FRAME_NANOS;
    }

    /** Новое состояние сессии / ответ STATE — переносит серверную шкалу. */
    void onServerState(boolean paused, long positionMs, long receivedNanos) {
        // serverChanged is written last, so once the loop sees the flag it also reads the new base
        // through these volatile fields.
        this.basePos = positionMs / 1000.0;
        this.baseNanos = receivedNanos;
        this.serverPaused = paused;
        this.serverChanged = true;
    }

    double serverPos(long now) {
        double p = basePos;
        // Extrapolates from the moment of receipt: base 10 s received 2 s ago gives 12 s; on pause
        // the base does not move.
        return serverPaused ? p : p + (now - baseNanos) / 1e9;
    }

    double clock(long now) {
        AudioOut a = audio;
        // Audio position is the clock whenever audio exists; the local clock is only a fallback.
        if (a != null) return a.positionSec();
        double p = wallPos;
        return wallRunning ? p + (now - wallNanos) / 1e9 : p;
    }

    /** Загружает в текстуру кадр, которому пора; true, если загрузил (вызов из рендер-потока). */
    boolean renderFrame(VideoTexture tex) {
        State s = state;
        VideoDecoder v = video;
        if (v == null || (s != State.PLAYING && s != State.PAUSED && s != State.ENDED)) return false;
        VideoDecoder.Frame f = v.latestDue(clock(System.nanoTime()));
        if (f == null) return false;
        try {
            tex.upload(f.pixels);
        } finally {
            // The frame goes back to the pool even if the upload throws; otherwise the ring of
            // RING frames would run dry.
            v.release(f);
        }
        everShown = true;
        lastShownNanos = System.nanoTime();
        return true;
    }

    // ====================================================================
    //  Фоновый цикл
    // ====================================================================

    private void loop() {
        try {
            // The first segment starts lead seconds ahead (2 s at first) so the server reaches
            // segStart while the decoders warm up; on pause it starts exactly at the server
            // position.
            startSegment(serverPos(System.nanoTime()) + (serverPaused ? 0 : lead));
            while (!stopRequested) {
                step(System.nanoTime());
                Thread.sleep(10);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            fail("сбой показа: " + t);
            Log.warn("сбой показа", t);
        } finally {
            closeDecoders();
            // FAILED is kept so that failure() stays consistent with the state.
            if (state != State.FAILED) state = State.STOPPED;
        }
    }

    private void step(long now) throws IOException {
        State s = state;
        if (Kino.DEV && s != devLastState) {
            devLastState = s;
            Log.debug("состояние " + s
                    + String.format(Locale.ROOT, " (часы %.2f, сервер %.2f%s)",
                    clock(now), serverPos(now), serverPaused ? ", сервер на паузе" : ""));
        }
        if (s == State.FAILED || s == State.STOPPED) return;

        VideoDecoder v = video;
        AudioOut a = audio;
        // A decoder error after ENDED is ignored: the film has already been played out.
        if (v != null && v.error() != null && s != State.ENDED) { fail(v.error()); return; }

        // аудио отпало: доигрываем на локальных часах, не теряя место
        if (a != null && a.error() != null) {
            Log.warn("звук кино отключён: " + a.error());
            dropAudio(now);
            a = null;
        }

        // The flag is consumed once per step, so each server update triggers exactly one immediate
        // check.
        boolean changed = serverChanged;
        serverChanged = false;

        switch (s) {
            case STARTING -> {
                boolean videoReady = v != null && v.readyCount() > 0;
                // Audio is given up only once video is ready; if nothing arrives at all,
                // FAIL_TIMEOUT applies instead.
                if (a != null && !a.primed() && now - segStartedNanos > AUDIO_GIVEUP_NANOS && videoReady) {
                    Log.warn("звук кино не пошёл за 8 с — показываю без звука");
                    dropAudio(now);
                    a = null;
                }
                boolean audioReady = a == null || a.primed() || a.eof(); // пустой звук не блокирует
                if (v != null && v.eof() && v.readyCount() == 0) { state = State.ENDED; return; }
                if (videoReady && audioReady) {
                    double took = (now - segStartedNanos) / 1e9;
                    // Example: startup took 2 s, so lead = 2.0 * 1.25 + 0.3 = 2.8 s, kept within
                    // 0.6..8 s.
                    lead = clamp(took * 1.25 + 0.3, 0.6, 8.0); // запас для следующих перезапусков
                    if (serverPaused) {
                        // сервер встал, не дойдя до начала фрагмента — перечитываем с его позиции
                        if (segStart - serverPos(now) > 0.5) { restart(serverPos(now), now); return; }
                        wallPos = segStart;
                        wallRunning = false;
                        state = State.PAUSED;
                    } else {
                        double target = serverPos(now);
                        if (target < segStart) {
                            state = State.WAITING; // сервер ещё не дошёл до начала фрагмента
                        } else if (target - segStart > DRIFT_RESTART) {
                            // The server is already more than DRIFT_RESTART past segment start, so
                            // skipping would take too long.
                            restart(target + lead, now); // не догнали даже за время старта
                        } else {
                            begin(target - segStart, now);
                        }
                    }
                } else if (now - segStartedNanos > FAIL_TIMEOUT_NANOS) {
                    fail("видео не пришло за " + (FAIL_TIMEOUT_NANOS / 1_000_000_000L) + " с (медленная связь?)");
                }
            }
            case WAITING -> {
                if (serverPaused) {
                    // сервер встал, не дойдя до начала фрагмента — перечитываем с его позиции
                    if (segStart - serverPos(now) > 0.5) { restart(serverPos(now), now); return; }
                    wallPos = segStart;
                    wallRunning = false;
                    state = State.PAUSED;
                } else {
                    double target = serverPos(now);
                    if (target >= segStart) {
                        if (target - segStart > DRIFT_RESTART) restart(target + lead, now);
                        else begin(target - segStart, now);
                    } else if (segStart - target > 10) {
                        // сервер ощутимо позади фрагмента — перечитываем
                        restart(target + lead, now);
                    }
                }
            }
            case PLAYING -> {
                if (serverPaused) { pauseLocal(now); state = State.PAUSED; return; }
                // End of the local hold set by checkDrift.
                if (holdUntilNanos != 0 && now >= holdUntilNanos) {
                    holdUntilNanos = 0;
                    resumeLocal(now);
                }
                // The end comes only when both video and audio are exhausted; with no audio, video
                // alone decides.
                if (v != null && v.eof() && v.readyCount() == 0 && (a == null || a.eof())) {
                    state = State.ENDED; // фильм доигран
                    return;
                }
                // свежее состояние от сервера — сверяемся сразу; иначе раз в секунду
                if (changed || now - lastDriftCheck > 1_000_000_000L) {
                    lastDriftCheck = now;
                    checkDrift(now, changed);
                }
            }
            case PAUSED -> {
                if (!serverPaused) {
                    // позиция рядом — просто продолжаем, иначе перечитываем
                    double target = serverPos(now);
                    double d = target - clock(now);
                    // Within 0.5 s the pause is simply released, without reopening the decoders.
                    if (Math.abs(d) < 0.5) {
                        resumeLocal(now);
                        state = State.PLAYING;
                    } else {
                        restart(target + lead, now);
                    }
                } else if (changed && Math.abs(serverPos(now) - clock(now)) > 0.5) {
                    // перемотка на паузе: перечитываем с новой позиции
                    restart(serverPos(now), now);
                }
            }
            case ENDED -> {
                // перемотали назад — поехали дальше
                if (changed && !serverPaused && serverPos(now) < clock(now) - 3) {
                    restart(serverPos(now) + lead, now);
                }
            }
            default -> {}
        }
    }

    /** В режиме PLAYING: компенсируем лёгкий дрейф, при сильном — перезапускаем фрагмент. */
    private void checkDrift(long now, boolean serverJump) throws IOException {
        // During a hold the clock stands still on purpose, so the measurement would be skewed.
        if (holdUntilNanos != 0) return;
        double d = serverPos(now) - clock(now); // >0 мы отстали от сервера
        lastDrift = d;
        if (Math.abs(d) > DRIFT_RESTART) {
            Log.debug(String.format(Locale.ROOT, "расхождение %.2f с — перезапуск", d));
            restart(serverPos(now) + lead, now);
        } else if (d > DRIFT_SMALL) {
            AudioOut a = audio;
            // We are behind: audio skips forward by d, or the local clock jumps by d; frames
            // follow the clock.
            if (a != null) a.skip(d); else wallPos += d;
        } else if (d < -DRIFT_SMALL) {
            // мы впереди — короткое удержание, пока сервер не догонит
            pauseLocal(now);
            // The hold lasts exactly as long as the lead: d = -1.2 gives 1.2 s.
            holdUntilNanos = now + (long) (-d * 1e9);
        }
    }

    /** Начать воспроизведение, пропустив late секунд от начала фрагмента. */
    private void begin(double late, long now) {
        AudioOut a = audio;
        if (a != null) {
            // Skips under 20 ms are not worth doing.
            if (late > 0.02) a.skip(late);
            a.play();
        }
        wallPos = segStart + Math.max(0, late);
        wallNanos = now;
        wallRunning = true;
        holdUntilNanos = 0;
        lastDriftCheck = now;
        state = State.PLAYING;
    }

    private void pauseLocal(long now) {
        AudioOut a = audio;
        if (a != null) a.pause();
        if (wallRunning) {
            // Elapsed time is folded into wallPos before stopping, so the position is not lost.
            wallPos += (now - wallNanos) / 1e9;
            wallRunning = false;
        }
    }

    private void resumeLocal(long now) {
        AudioOut a = audio;
        if (a != null) a.play();
        // Only the reference point moves; wallPos already holds the position reached at the pause.
        wallNanos = now;
        wallRunning = true;
    }

    private void dropAudio(long now) {
        AudioOut a = audio;
        if (a == null) return;
        // Position and play state are read before close; the local clock continues from the same
        // place, no earlier than segment start.
        double pos = a.positionSec();
        boolean wasPlaying = a.isPlaying();
        audio = null;
        a.close();
        wallPos = Math.max(segStart, pos);
        wallNanos = now;
        wallRunning = wasPlaying;
    }

    /** Перезапустить декодеры с новой серверной позиции. Гарантированно в STARTING. */
    private void restart(double pos, long now) throws IOException {
        // The counter is shown in describe().
        restarts++;
        startSegment(pos);
    }

    void setGain(float g) {
        // The gain is kept so that audio in the next segment starts at the same volume.
        gain = g;
        AudioOut a = audio;
        if (a != null) a.setGain(g);
    }

    private volatile float gain = 1f;

    private void startSegment(double pos) throws IOException {
        // The old decoders are closed before new ones are created in their place.
        closeDecoders();
        double dur = info.durationSec();
        // With a known duration over 1 s the start lies in 0..dur-0.5: duration 100, request 105
        // gives 99.5. Otherwise only negative values are cut off.
        double start = dur > 1 ? clamp(pos, 0, Math.max(0, dur - 0.5)) : Math.max(0, pos);
        this.segStart = start;
        // The start and failure timeouts and the previous frame's hold in showing() are all
        // measured from here.
        this.segStartedNanos = System.nanoTime();
        this.holdUntilNanos = 0;
        this.wallPos = start;
        this.wallRunning = false;
        this.state = State.STARTING;
        this.video = new VideoDecoder(ffmpeg, url, start, outWidth, outHeight, fps, pool);
        if (wantAudio) {
            try {
                AudioOut a = new AudioOut(ffmpeg, url, start);
                a.setGain(gain);
                audio = a;
            } catch (IOException e) {
                Log.warn("звук кино не запустился: " + e);
                audio = null;
            }
        }
        Log.debug(String.format(Locale.ROOT,
                "фрагмент с %.2f с (%dx%d, %.2f к/с, звук %s)",
                start, outWidth, outHeight, fps, audio != null ? "да" : "нет"));
    }

    private void closeDecoders() {
        VideoDecoder v = video;
        AudioOut a = audio;
        // Fields are cleared before close, so the render thread sees null rather than a closed
        // decoder.
        video = null;
        audio = null;
        if (v != null) v.close();
        if (a != null) a.close();
    }

    private void fail(String why) {
        // Only the first reason is kept; later failures do not overwrite it.
        if (failure == null) failure = why;
        state = State.FAILED;
        Log.warn("показ не удался: " + why);
        closeDecoders();
    }

    void stop() {
        stopRequested = true;
        // interrupt wakes the loop from sleep without waiting out its 10 ms.
        thread.interrupt();
    }

    String describe() {
        long now = System.nanoTime();
        VideoDecoder v = video;
        AudioOut a = audio;
        return String.format(Locale.ROOT,
                "%s, %dx%d %.0f к/с, позиция %.1f с (сервер %.1f), расхождение %.2f с, "
                        + "кадров %d (пропущено %d), звук %s, перезапусков %d",
                state, outWidth, outHeight, fps, clock(now), serverPos(now), lastDrift,
                v != null ? v.decoded() : 0L, v != null ? v.dropped() : 0L,
                a != null ? (a.isPlaying() ? "играет" : "стоит") : "нет",
                restarts);
    }

    /**
     * If lo > hi, lo wins.
     */
    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
