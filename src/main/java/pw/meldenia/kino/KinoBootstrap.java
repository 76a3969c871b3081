package pw.meldenia.kino;

import net.fabricmc.api.ClientModInitializer;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Log;
import pw.meldenia.kino.core.Platform;

/**
 * Точка входа. По версии игры выбирает модуль {@code vXXXX}, создаёт его {@code Glue}
 * через {@link Class#forName} и отдаёт ему управление.
 */
public final class KinoBootstrap implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        String module = Versions.currentModule();
        if (module == null) {
            Log.warn("VoidKino: версия игры " + Versions.mcVersion()
                    + " не поддерживается — мод выключен");
            return;
        }
        // Throwable is caught, not only Exception, so a linkage error from a module built for
        // another game version turns the mod off instead of crashing the client.
        try {
            // The class name is built from the module string, so each vXXXX package needs a Glue
            // class with a no-arg constructor that implements Platform.
            Platform platform = (Platform) Class.forName("pw.meldenia.kino." + module + ".Glue")
                    .getDeclaredConstructor()
                    .newInstance();
            Kino kino = Kino.init(platform);
            platform.install(kino);
        } catch (Throwable t) {
            Log.error("VoidKino не запустился — экран кино будет обычным", t);
        }
    }
}
