package pw.meldenia.kino.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Поиск бинаря ffmpeg на машине игрока: путь из конфига, встроенный в jar бинарь (Windows x64),
 * PATH и стандартные каталоги.
 */
public final class Ffmpeg {
    /** Каталог встроенного бинаря (Windows x64) внутри jar. */
    private static final String BUNDLE_DIR = "/voidkino/ffmpeg/windows-x64/";

    private static volatile boolean searched;
    private static volatile String found;
    /** Запущенные процессы ffmpeg; убиваются при выходе из JVM. */
    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();

    static {
        // Kills only processes started through start(). The works() probes are not tracked.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Process p : RUNNING) p.destroyForcibly();
        }, "VoidKino-ffmpeg-cleanup"));
    }

    private Ffmpeg() {}

    /** Путь к бинарю или {@code null}, если ничего не подошло. Кэшируется до {@link #forget()}. */
    public static synchronized String find(Path gameDir, KinoConfig cfg) {
        if (!searched) {
            // searched is set before locate, so a null result is cached as well until forget().
            searched = true;
            found = locate(gameDir, cfg);
            Log.info(found != null ? "ffmpeg: " + found : "ffmpeg не найден — HD-кино недоступно");
        }
        return found;
    }

    /** Забыть результат — следующий {@link #find} ищет заново. */
    public static synchronized void forget() {
        searched = false;
        found = null;
    }

    static Process start(List<String> command) throws IOException {
        Process p = new ProcessBuilder(command).start();
        RUNNING.add(p);
        // Finished processes remove themselves, so the set holds only live ones.
        p.onExit().thenRun(() -> RUNNING.remove(p));
        return p;
    }

    private static String locate(Path gameDir, KinoConfig cfg) {
        // Search order is config path, bundled binary, PATH, then fixed directories; the first
        // that passes works() wins. A config path that fails is only logged.
        if (cfg.ffmpegPath != null && !cfg.ffmpegPath.isBlank()) {
            if (works(cfg.ffmpegPath)) return cfg.ffmpegPath;
            Log.warn("ffmpegPath из config/voidkino.json не запускается: " + cfg.ffmpegPath);
        }
        // Встроенный: на Windows x64 бинарь вшит в jar и распаковывается рядом с игрой один раз.
        String bundled = extractBundled(gameDir);
        if (bundled != null && works(bundled)) return bundled;
        List<Path> candidates = new ArrayList<>();
        String name = isWindows() ? "ffmpeg.exe" : "ffmpeg";
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isBlank()) {
                    try {
                        // Quotes are stripped because PATH entries can be quoted. Path.of throws
                        // on invalid characters, and that entry is skipped.
                        candidates.add(Path.of(dir.trim().replace("\"", ""), name));
                    } catch (Exception ignored) {
                        // битый PATH-сегмент
                    }
                }
            }
        }
        if (!isWindows()) {
            // Стандартные каталоги, даже если их нет в PATH.
            for (String p : List.of("/usr/bin/ffmpeg", "/usr/local/bin/ffmpeg",
                    "/opt/homebrew/bin/ffmpeg", "/snap/bin/ffmpeg")) candidates.add(Path.of(p));
        }
        for (Path p : candidates) {
            // The isRegularFile check comes first so no process is spawned for PATH entries that
            // lack the binary.
            if (Files.isRegularFile(p) && works(p.toString())) return p.toString();
        }
        return null;
    }

    /** True, если бинарь запускается и возвращает ноль по {@code -version}. Тайм-аут, чтобы повисший экзешник не заморозил запуск клиента. */
    static boolean works(String exe) {
        try {
            Process p = new ProcessBuilder(exe, "-hide_banner", "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Output is discarded, so the child cannot stall on a full pipe and waitFor's timeout
            // always applies.
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Вытаскивает gzip'нутый ffmpeg.exe из jar в {@code gameDir/voidkino/bin/ffmpeg-<VERSION>.exe}.
     * Версию берем из VERSION в бандле; уже распакованный .exe переиспользуется. Возвращает
     * {@code null}, если бандл отсутствует (не-Windows/не-x64) или распаковка упала — тогда
     * поиск продолжается по PATH.
     */
    private static String extractBundled(Path gameDir) {
        if (!isWindows() || !isX64()) return null;
        try (InputStream verIn =
                     Ffmpeg.class.getResourceAsStream(BUNDLE_DIR + "VERSION")) {
            if (verIn == null) return null;
            String ver = new String(verIn.readAllBytes(), StandardCharsets.UTF_8)
                    .trim().replaceAll("[^A-Za-z0-9._-]", "");
            Path dir = gameDir.resolve("voidkino").resolve("bin");
            Path exe = dir.resolve("ffmpeg-" + ver + ".exe");
            // Any non-empty file is reused without checking its contents. The version in the name
            // keeps different bundles apart.
            if (Files.isRegularFile(exe) && Files.size(exe) > 0) return exe.toString();

            Files.createDirectories(dir);
            // The file is written to .part and then moved, so an interrupted unpack never leaves a
            // partial file under the final name that the size check would accept.
            Path tmp = dir.resolve("ffmpeg-" + ver + ".exe.part");
            try (InputStream gz = Ffmpeg.class.getResourceAsStream(BUNDLE_DIR + "ffmpeg.exe.gz")) {
                if (gz == null) return null;
                try (InputStream in = new GZIPInputStream(gz, 1 << 16)) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.move(tmp, exe, StandardCopyOption.REPLACE_EXISTING);
            Log.info("распаковал встроенный ffmpeg: " + exe);
            return exe.toString();
        } catch (IOException e) {
            Log.warn("не смог распаковать встроенный ffmpeg: " + e);
            return null;
        }
    }

    static boolean isWindows() {
        // Lowercased with Locale.ROOT so the "win" match does not depend on the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean isX64() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("amd64") || arch.equals("x86_64");
    }
}
