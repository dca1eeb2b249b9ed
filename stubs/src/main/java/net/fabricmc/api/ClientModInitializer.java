package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entrypoint type: the loader creates the class named in
 * fabric.mod.json and calls onInitializeClient once.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
