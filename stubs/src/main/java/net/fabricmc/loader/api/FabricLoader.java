package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader: only the config folder, which is config/ inside the game folder
 * (the working folder).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // Reads user.dir at each call; Fabric Loader fixes the config folder at launch.
        return Path.of(System.getProperty("user.dir"), "config");
    }
}
