package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Fabric Loader: the mods' versions and the game folder, set by the stand-in game. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, String> versions;

    public FabricLoader(Path gameDir, Map<String, String> versions) {
        this.gameDir = gameDir;
        this.versions = versions;
        instance = this;
    }

    public static FabricLoader getInstance() { return instance; }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(versions.get(id)).map(ModContainer::new);
    }

    public Path getGameDir() { return gameDir; }
}
