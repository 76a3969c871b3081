/*
 * Connects a multiplayer server's video-screen protocol to the game. onTick runs a handshake,
 * onPayload decodes server packets, the single control thread opens and closes a show, and the
 * single io thread writes downloaded chunks. The active show is published through the volatile
 * show field. onTick reads it to set distance-based gain and report status, onFrame reads it to
 * create the frame texture, and tileFor reads it to map screen map ids to texture regions. A
 * closed show's intact download is parked for about ten minutes so that a repeat of the same media
 * can reuse it. Settings changes save the config, close the current show and restart the
 * handshake.
 */
package pw.meldenia.kino.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ядро клиента, общее для всех версий Minecraft. Платформа-адаптер передаёт события
 * (вход/выход, сетевые пакеты, кадры, тики) и выполняет то, что просит ядро (отправку
 * пакета, сообщение в чат и т. п.).
 *
 * <p>Потоки: открытие и закрытие показа идут в управляющем потоке (control), запись
 * скачанных кусков — в IO-потоке. В потоке рендеринга (onFrame) — только отрисовка
 * кадра и заливка в текстуру.
 */
public final class Kino {
    /**
     * Boolean.getBoolean is true only when the system property voidkino.dev equals "true" in any
     * case; it gates the extra debug lines in tileFor and onFrame.
     */
    public static final boolean DEV = Boolean.getBoolean("voidkino.dev");

    /**
     * Set by init and read by the static render hooks; while it is null, tileFor and textureId
     * return null.
     */
    private static volatile Kino instance;

    final Platform platform;
    final KinoConfig config;
    private final Path cacheRoot;

    private final ExecutorService control =
            Executors.newSingleThreadExecutor(r -> daemon(r, "VoidKino-control"));
    private final ExecutorService io =
            Executors.newSingleThreadExecutor(r -> daemon(r, "VoidKino-io"));

    // handshake
    private volatile boolean connected;
    private volatile boolean welcomed;
    /**
     * Used until WELCOME supplies a value; read when a new MediaSource is built and when checking
     * whether a parked download fits.
     */
    private volatile int chunkSize = 64 * 1024;
    private volatile String serverName = "";
    /**
     * HELLO attempt count and the nanoTime before which the next attempt waits; onJoin and rehello
     * reset both.
     */
    private int helloTries;
    private long nextHelloAt;
    private boolean toldNoFfmpeg;

    // показ: открывается и закрывается только в control
    private volatile Show show;
    private LocalHttp http;
    private MediaSource parked;   // скачанное, оставленное на случай повторного показа
    private long parkedAt;
    /**
     * Ten minutes in nanoseconds: 10 × 60 × 1,000,000,000 = 600,000,000,000.
     */
    private static final long PARK_NANOS = 10L * 60L * 1_000_000_000L;

    // GL-текстура с кадром, живёт и умирает в потоке рендера
    private VideoTexture texture;
    /**
     * The show the current texture was created for; a mismatch means the texture still belongs to
     * an earlier show.
     */
    private Show textureOwner;

    /**
     * Last status sent to the server; it is reset to -1 by rehello and by a repeated SESSION so
     * that the next reportStatus comparison sends again.
     */
    private int lastStatus = -1;
    private int lastStatusSession;
    /**
     * Session that has already received the failure chat message, so each session gets at most
     * one.
     */
    private int failNoticeSession = -1;
    private long tickCount;

    // фоновая работа, видимая из рендерного потока
    private volatile String ffmpegPath;
    private volatile boolean ffmpegReady;
    private volatile double uploadMs;
    private volatile long uploads;

    // только для DEV-лога: какой показ уже отмечен
    private Show devTilesShow;
    private Show devUploadShow;

    /** Состояние одного показа, все поля final. */
    static final class Show {
        final SessionInfo info;
        final MediaSource media;
        final Playback playback;
        /**
         * Keyed by map id; each Tile holds the fractional rectangle of the frame that this map
         * displays.
         */
        final Map<Integer, Tile> tiles;

        Show(SessionInfo info, MediaSource media, Playback playback, Map<Integer, Tile> tiles) {
            this.info = info;
            this.media = media;
            this.playback = playback;
            this.tiles = tiles;
        }
    }

    /**
     * Loads and clamps the config, deletes the cache from a previous run, and starts the ffmpeg
     * search on the control thread so construction does not wait for it.
     */
    private Kino(Platform platform) {
        this.platform = platform;
        Path gameDir = platform.gameDir();
        this.config = KinoConfig.load(gameDir.resolve("config"));
        this.cacheRoot = gameDir.resolve("voidkino").resolve("cache");
        MediaSource.deleteDir(cacheRoot); // остатки прошлого запуска

        control.execute(() -> {
            ffmpegPath = Ffmpeg.find(gameDir, config);
            // Written after ffmpegPath. Both fields are volatile, so a thread that sees ready as
            // true also sees the search result, where null means not found.
            ffmpegReady = true;
        });
    }

    /**
     * Publishes the new object as the instance; a later call replaces the reference.
     */
    public static Kino init(Platform platform) {
        Kino k = new Kino(platform);
        instance = k;
        Log.info("VoidKino " + platform.modVersion()
                + " для Minecraft " + platform.mcVersion() + " готов");
        return k;
    }

    public static Kino get() {
        return instance;
    }

    public KinoConfig config() {
        return config;
    }

    // --- отрисовка ---

    /** Тайл для id карты, если показ идёт и кадр уже есть, иначе null. */
    public static Tile tileFor(int mapId) {
        Kino k = instance;
        if (k == null) return null;
        Show s = k.show;
        VideoTexture t = k.texture;
        // The texture must exist and belong to this same show, and playback must be showing;
        // otherwise the plain map is drawn.
        if (s == null || t == null || k.textureOwner != s || !s.playback.showing()) return null;
        Tile tile = s.tiles.get(mapId);
        // dev: в лог пишем только смену показа
        if (DEV && tile != null && k.devTilesShow != s) {
            k.devTilesShow = s;
            Log.debug("карты экрана подменяются кадром "
                    + "(показ " + s.info.sessionId + ")");
        }
        return tile;
    }

    /** Идентификатор текстуры кадра или null, если её нет. */
    public static Object textureId() {
        Kino k = instance;
        // Reads the texture field once so that a concurrent close in onFrame cannot null it
        // between the check and the call.
        VideoTexture t = k != null ? k.texture : null;
        return t != null ? t.id() : null;
    }

    // --- жизненный цикл соединения ---

    public void onJoin() {
        connected = true;
        welcomed = false;
        helloTries = 0;
        // The first HELLO goes out 1.5 s after joining; any show left from before is closed on
        // control.
        nextHelloAt = System.nanoTime() + 1_500_000_000L;
        control.execute(this::closeShow);
    }

    public void onDisconnect() {
        connected = false;
        welcomed = false;
        // On disconnect, both the show and the parked download are discarded, so nothing is reused
        // across connections.
        control.execute(() -> {
            closeShow();
            dropParked();
        });
    }

    /** Игровой тик: рукопожатие, громкость и статус показа. */
    public void onTick() {
        final long now = System.nanoTime();
        // HELLO повторяется, пока сервер не ответит WELCOME (не больше 4 попыток)
        if (connected && !welcomed && helloTries < 4 && now >= nextHelloAt && ffmpegReady) {
            helloTries++;
            nextHelloAt = now + 4_000_000_000L;
            sendHello();
        }

        // раз в 200 тиков — проверить, не пора ли выбросить отложенное скачанное
        if (++tickCount % 200 == 0) control.execute(this::expireParked);

        Show s = show;
        if (s == null) return;

        // громкость: полная ближе половины audioDistance (но не меньше 8 блоков),
        // дальше линейно спадает до нуля
        float gain = 0f;
        double[] eye = platform.eyePos();
        if (eye != null) {
            double dx = eye[0] - s.info.cx, dy = eye[1] - s.info.cy, dz = eye[2] - s.info.cz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double far = Math.max(8.0, s.info.audioDistance);
            double near = far * 0.5;
            // Example: audioDistance 32 gives far 32 and near 16, and an eye 24 blocks away gives
            // k = 1 − 8/16 = 0.5. The record volume and config.volume/100 then scale k, so volume
            // 200 doubles it.
            double k = d <= near ? 1.0 : (d >= far ? 0.0 : 1.0 - (d - near) / (far - near));
            gain = (float) (k * platform.recordsVolume() * config.volume / 100.0);
        }
        // Called every tick; without an eye position the gain stays 0.
        s.playback.setGain(gain);

        reportStatus(s);
    }

    // --- рендер: поток отрисовки (onFrame) ---

    /** Освежить текстуру и залить в неё кадр. */
    public void onFrame() {
        Show s = show;
        if (s == null) {
            // With no show, the texture is released on the render thread, which created it.
            if (texture != null) {
                texture.close();
                texture = null;
                textureOwner = null;
            }
            return;
        }
        Playback p = s.playback;
        // A new show needs a fresh texture sized to its output frame; the old one is closed first.
        if (texture == null || textureOwner != s) {
            if (texture != null) texture.close();
            texture = platform.createVideoTexture(p.outWidth, p.outHeight);
            textureOwner = s;
        }
        long t0 = System.nanoTime();
        // renderFrame reports whether a frame was uploaded; only uploads enter the timing average.
        boolean up = p.renderFrame(texture);
        if (up) {
            double ms = (System.nanoTime() - t0) / 1e6;
            // The first sample seeds the average, and each later one moves it 5%: average 2.0 with
            // a 4.0 sample gives 2.1.
            uploadMs = uploadMs == 0 ? ms : uploadMs * 0.95 + ms * 0.05;
            uploads++;
        }
        if (DEV && up && devUploadShow != s) {
            devUploadShow = s;
            Log.debug("первый кадр залит в текстуру "
                    + "(показ " + s.info.sessionId + ", " + p.describe() + ")");
        }
    }

    // --- пакеты сервера: разбор на месте, долгое уходит в control и io ---

    public void onPayload(byte[] data) {
        if (data == null || data.length == 0) return;
        final long now = System.nanoTime();
        // The first byte is the unsigned packet type; the stream covers the remaining bytes.
        final int type = data[0] & 0xFF;
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, 1, data.length - 1))) {
            switch (type) {
                case Proto.S_WELCOME -> {
                    int proto = in.readUnsignedShort();
                    int cs = in.readInt();
                    String name = in.readUTF();
                    if (proto != Proto.VERSION) {
                        // сервер на другом протоколе — HD не будет
                        helloTries = 4; // хватит стучаться — ответ пришёл, толку не будет
                        Log.warn("сервер говорит на протоколе " + proto + ", мод — на 1");
                        platform.chat("§6[Кино] §eМод VoidKino устарел для этого сервера"
                                + " — обнови его на сайте. Пока экран обычный.");
                        break;
                    }
                    // Clamped to 4 KB..1 MB. A request of 2,000,000 becomes 1,048,576, and 1,000
                    // becomes 4,096.
                    chunkSize = Math.max(4096, Math.min(1 << 20, cs));
                    serverName = name;
                    welcomed = true;
                    Log.info("сервер «" + name + "» поддерживает HD-кино "
                            + "(кусок " + (chunkSize / 1024) + " КБ)");
                }
                case Proto.S_SESSION -> {
                    // Stamped with the receive time now; opening happens later on control.
                    SessionInfo info = SessionInfo.read(in, now);
                    control.execute(() -> openShow(info));
                }
                case Proto.S_STATE -> {
                    int sid = in.readInt();
                    int flags = in.readUnsignedByte();
                    long posMs = in.readLong();
                    Show s = show;
                    // State for any session other than the current show is ignored.
                    if (s != null && s.info.sessionId == sid) {
                        s.playback.onServerState((flags & Proto.FLAG_PAUSED) != 0, posMs, now);
                    }
                }
                case Proto.S_DATA -> {
                    int mid = in.readInt();
                    int idx = in.readInt();
                    Show s = show;
                    if (s != null && s.media.mediaId == mid) {
                        MediaSource m = s.media;
                        // запись куска — в io, чтобы не держать поток пакетов
                        io.execute(() -> m.onData(idx, data, 9, data.length - 9));
                    }
                }
                case Proto.S_END -> {
                    int sid = in.readInt();
                    // The session check runs on control at execution time, so an END for an old
                    // session cannot close a newer show opened in between.
                    control.execute(() -> {
                        Show s = show;
                        if (s != null && s.info.sessionId == sid) closeShow();
                    });
                }
                case Proto.S_NODATA -> {
                    int mid = in.readInt();
                    int idx = in.readInt();
                    Show s = show;
                    // Like DATA, a NODATA packet is matched by media id, not session id.
                    if (s != null && s.media.mediaId == mid) s.media.onNoData(idx);
                }
                default -> Log.debug("неизвестный пакет " + type);
            }
        } catch (IOException | RuntimeException e) {
            // кривой пакет — только в лог, соединение не трогаем
            Log.warn("кривой пакет кино от сервера (тип " + type + "): " + e);
        }
    }

    /**
     * Runs only on control, which is the only thread that assigns show, http and parked.
     */
    private void openShow(SessionInfo info) {
        Show cur = show;
        // Same session and media, and not failed: only the clock is resynced instead of reopening.
        if (cur != null && cur.info.sessionId == info.sessionId
                && cur.info.mediaId == info.mediaId
                && cur.playback.state() != Playback.State.FAILED) {
            // тот же показ пришёл повторно — только синхронизировать время
            cur.playback.onServerState(info.paused, info.positionMs, info.receivedNanos);
            // статус отправится серверу заново
            platform.runOnRenderThread(() -> { lastStatus = -1; });
            return;
        }
        // Closing first parks the previous intact download, which the reuse check below can pick
        // up when the same media returns.
        closeShow();
        if (!config.enabled) {
            platform.sendToServer(Proto.status(info.sessionId, Proto.ST_IDLE, "выключено игроком"));
            return;
        }
        String ff = ffmpegPath;
        // A missing ffmpeg is reported as FAILED; a player who turned the feature off gets IDLE
        // above.
        if (ff == null) {
            platform.sendToServer(Proto.status(info.sessionId, Proto.ST_FAILED, "нет ffmpeg"));
            return;
        }
        try {
            // Created on first use and kept for every later show; each media is registered and
            // unregistered on it.
            if (http == null) http = new LocalHttp();

            MediaSource media;
            // Reuse requires the same media id, file size and chunk size and no recorded failure,
            // so chunk indices line up with what is already on disk.
            if (parked != null && parked.mediaId == info.mediaId
                    && parked.size == info.mediaSize && parked.chunkSize == chunkSize
                    && parked.failure() == null) {
                media = parked;
                parked = null;
                Log.debug("беру уже скачанное: " + media.describe());
            } else {
                dropParked();
                Path disk = cacheRoot.resolve(
                        "m" + info.mediaId + "-" + Long.toHexString(System.nanoTime()));
                media = new MediaSource(info.mediaId, info.mediaSize, chunkSize,
                        info.durationSec(), disk,
                        (mid, first, count) -> platform.sendToServer(
                                Proto.fetch(mid, first, count)));
            }
            // Registered before the Playback is given its URL.
            http.register(media);

            Playback pb = new Playback(info, ff, http.url(info.mediaId), config);

            Map<Integer, Tile> tiles = new HashMap<>();
            for (int r = 0; r < info.rows; r++) {
                for (int c = 0; c < info.cols; c++) {
                    // Row-major layout. With 3 columns and 2 rows, r=1, c=2 takes mapIds[5] and
                    // covers (2/3, 1/2)..(1, 1).
                    tiles.put(info.mapIds[r * info.cols + c],
                            new Tile((float) c / info.cols, (float) r / info.rows,
                                    (float) (c + 1) / info.cols, (float) (r + 1) / info.rows));
                }
            }
            // show ставится до старта плеера
            show = new Show(info, media, pb, tiles);
            // A copy of the ids goes to the render thread.
            int[] ids = info.mapIds.clone();
            platform.runOnRenderThread(() -> platform.ensureMapData(ids));
            pb.start();

            Log.info(String.format(
                    Locale.ROOT,
                    "показ %d: экран %dx%d, файл %.1f МБ, %.0f с, %dx%d -> кадр %dx%d",
                    info.sessionId, info.cols, info.rows,
                    info.mediaSize / 1048576.0,
                    info.durationSec(), info.videoWidth, info.videoHeight,
                    pb.outWidth, pb.outHeight));
        } catch (IOException e) {
            // The exception text is logged and sent to the server as the FAILED detail.
            Log.warn("не смог начать показ: " + e);
            platform.sendToServer(Proto.status(info.sessionId, Proto.ST_FAILED, e.toString()));
        }
    }

    /** Закрыть текущий показ; исправное скачанное откладывается для повторного показа. */
    private void closeShow() {
        Show s = show;
        if (s == null) return;
        // Cleared before stopping so that packet and render paths no longer route to this show.
        show = null;
        s.playback.stop();
        if (http != null) http.unregister(s.media);
        // Only media with no failure is parked; failed media is closed at once.
        if (s.media.failure() == null) {
            // откладывается только одно скачанное — прежнее выбрасывается
            dropParked();
            parked = s.media;
            parkedAt = System.nanoTime();
        } else {
            s.media.close();
        }
    }

    /** Забыть отложенное скачанное. */
    private void dropParked() {
        if (parked == null) return;
        parked.close();
        parked = null;
    }

    /** Отложенное скачанное не лежит дольше 10 минут. */
    private void expireParked() {
        // Checked every 200 ticks, so the actual lifetime is ten minutes plus up to one check
        // interval.
        if (parked != null && System.nanoTime() - parkedAt > PARK_NANOS) dropParked();
    }

    /** Сообщить серверу о смене состояния; при первой ошибке показа — одно сообщение в чат. */
    private void reportStatus(Show s) {
        Playback p = s.playback;
        int st;
        String detail = "";
        // FAILED takes precedence, then PLAYING while showing, otherwise BUFFERING. The detail
        // prefers the playback failure over the media failure.
        if (p.state() == Playback.State.FAILED) {
            st = Proto.ST_FAILED;
            detail = p.failure() != null ? p.failure() : s.media.failure();
        } else if (p.showing()) {
            st = Proto.ST_PLAYING;
        } else {
            st = Proto.ST_BUFFERING;
        }
        // A status is sent only when it changes or the session changes, not on every tick.
        if (st != lastStatus || s.info.sessionId != lastStatusSession) {
            lastStatus = st;
            lastStatusSession = s.info.sessionId;
            platform.sendToServer(Proto.status(s.info.sessionId, st, detail));
            Log.debug("статус " + st + " " + detail);

            // The chat notice appears once per session, even if the status later leaves FAILED and
            // returns.
            if (st == Proto.ST_FAILED && failNoticeSession != s.info.sessionId) {
                failNoticeSession = s.info.sessionId;
                platform.chat("§6[Кино] §eHD не запустилось — показываю обычный экран. §7("
                        + detail + ")");
            }
        }
    }

    private void sendHello() {
        Log.debug("HELLO, попытка " + helloTries);
        String ff = ffmpegPath;
        // The missing-ffmpeg warning is logged once, but every HELLO still carries the flag.
        if (ff == null && !toldNoFfmpeg) {
            toldNoFfmpeg = true;
            Log.warn("ffmpeg не найден — сообщаю серверу, что HD недоступно");
        }
        platform.sendToServer(Proto.hello(platform.modVersion(), platform.mcVersion(),
                config.quality, ff != null));
    }

    /** Сводка состояния для вывода игроку. */
    public List<String> statusLines() {
        List<String> out = new ArrayList<>();
        out.add("§6[Кино] §fVoidKino " + platform.modVersion() + ": "
                + (config.enabled ? "§aвключён" : "§cвыключен") + "§f"
                + ", качество " + config.quality + "p, громкость " + config.volume + "%");
        // Shows "searching" until the background search finishes, then the path or "not found".
        out.add("§7ffmpeg: " + (ffmpegPath != null ? ffmpegPath
                : (ffmpegReady ? "§cне найден" : "ищу…")));
        out.add("§7сервер: "
                + (welcomed ? "§aподдерживает HD (" + serverName + ")" : (connected ? "без HD-кино" : "нет"))
                + "§7, кадров игры в секунду: " + platform.fps());

        Show s = show;
        if (s == null) {
            out.add("§7сейчас: ничего не показывают");
        } else {
            out.add("§7показ " + s.info.sessionId + ": " + s.playback.describe());
            out.add(String.format(Locale.ROOT,
                    "§7заливка кадра в видеокарту: %.2f мс (в среднем), всего %d",
                    uploadMs, uploads));
            out.add(String.format(Locale.ROOT,
                    "§7загрузка: %s, запас впереди %.0f с",
                    s.media.describe(), s.media.bufferedAheadSec()));
            if (s.playback.failure() != null) out.add("§cошибка: " + s.playback.failure());
        }
        return out;
    }

    public void setEnabled(boolean on) {
        config.enabled = on;
        config.save();
        // The show is captured before closing so that IDLE can name its session; IDLE is sent only
        // when turning the feature off.
        control.execute(() -> {
            Show s = show;
            closeShow();
            if (s != null && !on) platform.sendToServer(Proto.status(s.info.sessionId, Proto.ST_IDLE,
                    "выключено игроком"));
        });
        rehello();
    }

    public void setQuality(int q) {
        // Any value of 1000 or more becomes 1080 and anything else 720, so 900 gives 720.
        config.quality = q >= 1000 ? 1080 : 720;
        config.save();
        control.execute(this::closeShow); // текущий показ закрывается
        rehello();
    }

    public void setVolume(int v) {
        // Clamped to 0..200: 250 gives 200 and −5 gives 0.
        config.volume = Math.max(0, Math.min(200, v));
        config.save();
    }

    private void rehello() {
        if (connected) {
            welcomed = false;
            helloTries = 0;
            // After a settings change, HELLO is retried after 0.3 s with a fresh attempt count,
            // and lastStatus is reset so the status is resent.
            nextHelloAt = System.nanoTime() + 300_000_000L;
            lastStatus = -1;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    }
}
