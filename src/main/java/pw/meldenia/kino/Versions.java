package pw.meldenia.kino;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Карта версия игры → модуль.
 */
public final class Versions {
    private Versions() {}

    /** Версия Minecraft текущего рантайма (например {@code "1.21.11"}). */
    public static String mcVersion() {
        // Falls back to "?" when there is no "minecraft" container; moduleFor returns null for it,
        // so the mod stays off.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** Имя активного модуля для текущей версии игры или {@code null}, если версия не поддержана. */
    public static String currentModule() {
        return moduleFor(mcVersion());
    }

    /**
     * Чистая карта версия→модуль: 1.21.11 — {@code v12111}; 1.21.9/1.21.10 — {@code v12110};
     * 1.21.6–1.21.8 — {@code v1218}; 1.21.5 — {@code v1215}; 1.21.2–1.21.4 — {@code v1214};
     * 1.21–1.21.1 — {@code v1211}.
     */
    static String moduleFor(String version) {
        // Matching is on exact version strings. Any unlisted release or snapshot id returns null
        // and turns the mod off.
        return switch (version) {
            case "1.21.11" -> "v12111";
            case "1.21.9", "1.21.10" -> "v12110";
            case "1.21.6", "1.21.7", "1.21.8" -> "v1218";
            case "1.21.5" -> "v1215";
            case "1.21.2", "1.21.3", "1.21.4" -> "v1214";
            case "1.21", "1.21.1" -> "v1211";
            default -> null; // версия не поддерживается
        };
    }
}
