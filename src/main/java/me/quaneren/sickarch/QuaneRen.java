/*
 * Client entry point that creates the shared music manager and multiplayer config, starts the
 * network handler, registers the keybind and hooks two client events. The static fields set here
 * are read by other classes, and the settings screen falls back to defaults while
 * multiplayerConfig is still null. Keybinds are registered before the tick handler is added, so
 * openMusicGui is assigned before it is polled.
 */
package me.quaneren.sickarch;

import me.quaneren.sickarch.config.ModKeybinds;
import me.quaneren.sickarch.config.MultiplayerConfig;
import me.quaneren.sickarch.gui.MusicPlayerScreen;
import me.quaneren.sickarch.manager.MusicManager;
import me.quaneren.sickarch.network.NetworkHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuaneRen implements ClientModInitializer {
    public static final String MOD_ID = "quaneren";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Assigned once in onInitializeClient and null before then, which is why the stopping hook
     * checks it before calling stopMusic.
     */
    public static MusicManager musicManager;
    public static MultiplayerConfig multiplayerConfig;
    
    @Override
    public void onInitializeClient() {
        // Initialize music manager and multiplayer config
        musicManager = new MusicManager();
        multiplayerConfig = new MultiplayerConfig();
        
        // Initialize network handler (singleton pattern)
        NetworkHandler.getInstance().initialize();
        
        // Register keybinds
        ModKeybinds.registerKeybinds();
        
        // Register client tick event for keybind handling
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Open music player GUI when key is pressed
            while (ModKeybinds.openMusicGui.method_1434()) {
                if (client.field_1724 != null) {
                    client.method_1507(new MusicPlayerScreen());
                }
            }
        });
        
        // Stop music when the client shuts down
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (musicManager != null) {
                musicManager.stopMusic();
            }
        });
        
        LOGGER.info("QuaneRen mod initialized!");
    }
}
