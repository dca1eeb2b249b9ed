/*
 * Persists one multiplayer volume, clamped to 0 to 1, in a properties file under the Fabric config
 * directory. The constructor resolves the file and loads it at once. A missing file is written out
 * with the default 0.75. A read failure or a bad number leaves the default in place. Each
 * setMultiplayerVolume call rewrites the whole file through saveConfig, so the file follows the
 * value in memory.
 */
package me.quaneren.sickarch.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import me.quaneren.sickarch.QuaneRen;

import net.fabricmc.loader.api.FabricLoader;

public class MultiplayerConfig {
    private static final String CONFIG_FILE_NAME = "quaneren_multiplayer.properties";
    private static final float DEFAULT_MULTIPLAYER_VOLUME = 0.75f;
    
    private float multiplayerVolume = DEFAULT_MULTIPLAYER_VOLUME;
    /**
     * Kept across loads and saves, so any other keys read from the file are written back unchanged
     * on each save.
     */
    private final Properties properties = new Properties();
    private final File configFile;
    
    public MultiplayerConfig() {
        File configDir = FabricLoader.getInstance().getConfigDir().toFile();
        this.configFile = new File(configDir, CONFIG_FILE_NAME);
        loadConfig();
    }
    
    private void loadConfig() {
        if (configFile.exists()) {
            try (FileInputStream input = new FileInputStream(configFile)) {
                properties.load(input);
                
                try {
                    String volumeStr = properties.getProperty("multiplayerVolume");
                    if (volumeStr != null) {
                        multiplayerVolume = Float.parseFloat(volumeStr);
                        // Out-of-range values are clamped rather than rejected: 1.5 becomes 1.0
                        // and -0.2 becomes 0.0, and the clamped value is what later saves write.
                        multiplayerVolume = Math.max(0.0f, Math.min(1.0f, multiplayerVolume));
                        QuaneRen.LOGGER.info("Loaded multiplayer volume: " + multiplayerVolume);
                    }
                } catch (NumberFormatException e) {
                    QuaneRen.LOGGER.warn("Invalid multiplayer volume value in config, using default: " + DEFAULT_MULTIPLAYER_VOLUME);
                    multiplayerVolume = DEFAULT_MULTIPLAYER_VOLUME;
                }
                
            } catch (IOException e) {
                QuaneRen.LOGGER.error("Failed to load multiplayer config: " + e.getMessage(), e);
            }
        } else {
            QuaneRen.LOGGER.info("Multiplayer config file not found, using defaults");
            // Writes the default out so the file exists on the next start.
            saveConfig();
        }
    }
    
    public void saveConfig() {
        try {
            File parentDir = configFile.getParentFile();
            // The result of mkdirs is not checked; if the directory is still missing, the write
            // below throws an IOException, which is logged.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            properties.setProperty("multiplayerVolume", String.valueOf(multiplayerVolume));
            
            try (FileOutputStream output = new FileOutputStream(configFile)) {
                properties.store(output, "QuaneRen Multiplayer Configuration");
                QuaneRen.LOGGER.info("Saved multiplayer config to: " + configFile.getAbsolutePath());
            }
            
        } catch (IOException e) {
            QuaneRen.LOGGER.error("Failed to save multiplayer config: " + e.getMessage(), e);
        }
    }
    
    // Volume getter/setter
    public float getMultiplayerVolume() {
        return multiplayerVolume;
    }
    
    public void setMultiplayerVolume(float volume) {
        this.multiplayerVolume = Math.max(0.0f, Math.min(1.0f, volume));
        saveConfig();
    }
}
