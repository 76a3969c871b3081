package pw.meldenia.kino.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Настройки игрока, файл config/voidkino.json. */
public final class KinoConfig {
    public boolean enabled = true;
    /** Качество: 720 или 1080. */
    public int quality = 720;
    /** Предел кадров в секунду, 10..60. */
    public int maxFps = 60;
    /** Громкость HD-звука, 0..200 %. */
    public int volume = 100;
    /** Ручной путь к ffmpeg; пусто — искать автоматически. */
    public String ffmpegPath = "";

    /**
     * transient, so Gson neither writes the path to JSON nor reads it from there.
     */
    private transient Path file;

    public static KinoConfig load(Path configDir) {
        Path file = configDir.resolve("voidkino.json");
        KinoConfig cfg = null;
        boolean broken = false;
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                cfg = new Gson().fromJson(r, KinoConfig.class);
            } catch (Exception e) {
                broken = true;
                Log.warn("config/voidkino.json не читается, беру настройки по умолчанию: " + e);
            }
        }
        // Gson returns null for an empty file, and then the defaults are used.
        if (cfg == null) cfg = new KinoConfig();
        cfg.file = file;
        cfg.sanitize();
        // Saving right after sanitize writes clamped values and any missing fields back to disk;
        // a file that did not read is left as it is for the player to mend.
        if (!broken) cfg.save(); // перепишет файл целиком — добавятся новые поля, поправятся кривые
        return cfg;
    }

    void sanitize() {
        quality = quality >= 1000 ? 1080 : 720;
        maxFps = Math.max(10, Math.min(60, maxFps));
        volume = Math.max(0, Math.min(200, volume));
        // A JSON null for the path becomes an empty string, so callers never see null.
        if (ffmpegPath == null) ffmpegPath = "";
    }

    public void save() {
        // Only an instance made by load knows its file, so any other instance never saves.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(this, w);
            }
        } catch (IOException e) {
            Log.warn("не смог сохранить config/voidkino.json: " + e);
        }
    }
}
