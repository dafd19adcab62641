package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader: the game folder the host was started in, and its config folder. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Called once by the host before any entrypoint is created. */
    public static void init(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize());
    }

    /**
     * This gives null until init runs; Fabric Loader's instance is always set.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
