package me.quaneren.sickarch.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.quaneren.sickarch.QuaneRen;
import me.quaneren.sickarch.manager.MusicTrack;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Handles multiplayer music sharing between players
 * with client-side handling for distance-based volume attenuation
 */
public class NetworkHandler {
    private static final NetworkHandler INSTANCE = new NetworkHandler();

    // Map to track music info from other players for proper cleanup
    private final Map<UUID, PlayerMusicInfo> playerMusicInfo = new ConcurrentHashMap<>();

    /**
     * In blocks; MultiplayerMusicPlayer uses it as its silence cutoff too, so changing it moves
     * both limits.
     */
    public static final int MAX_TRACK_SHARE_DISTANCE = 11;

    private NetworkHandler() {
        // Private constructor for singleton pattern
    }

    public static NetworkHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the network handler
     */
    public void initialize() {
        QuaneRen.LOGGER.info("Multiplayer music network handler initialized");
        QuaneRen.LOGGER.info("Ready to handle music sharing between players within {} blocks", MAX_TRACK_SHARE_DISTANCE);
    }

    /**
     * Records the local player's music playback information
     * @param track The current music track being played
     */
    public void sendMusicPlaybackUpdate(MusicTrack track) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            QuaneRen.LOGGER.warn("Cannot send music update: no client player");
            return;
        }

        UUID playerId = player.method_5667();
        String playerName = player.method_5477().getString();
        String trackName = track.getName();
        String trackFilePath = track.getFilePath();

        QuaneRen.LOGGER.info("Sending music update to nearby players: {} is playing {}", playerName, trackName);

        // Store our own track info for tracking purposes
        playerMusicInfo.put(playerId, new PlayerMusicInfo(playerName, trackName, trackFilePath));
    }

    /**
     * Receives music playback information from other players
     * @param playerId The UUID of the player sending the music info
     * @param playerName The name of the player
     * @param trackName The name of the track being played
     * @param trackFilePath The file path of the track being played
     */
    public void handleMusicPlaybackUpdate(UUID playerId, String playerName, String trackName, String trackFilePath) {
        // Store the track information for this player
        playerMusicInfo.put(playerId, new PlayerMusicInfo(playerName, trackName, trackFilePath));

        // Check if we're in a valid world
        class_746 localPlayer = class_310.method_1551().field_1724;
        // The entry is already stored before this return, so a later disconnect still finds the
        // player even when no playback was started.
        if (localPlayer == null || class_310.method_1551().field_1687 == null) return;

        QuaneRen.LOGGER.info("Received music update from {}: playing {}", playerName, trackName);

        // Get the other player entity if they're in render distance
        class_1657 remotePlayer = class_310.method_1551().field_1687.method_18470(playerId);
        // isPlayerWithinRange looks the player up again; both checks need the player loaded within
        // render distance.
        if (remotePlayer != null) {
            // Check if the player is within the share radius
            if (isPlayerWithinRange(playerId)) {
                // Calculate volume based on distance between players
                double distance = calculateDistanceBetweenPlayers(localPlayer, remotePlayer);
                // This becomes the player's base volume, fixed at this update;
                // MultiplayerMusicPlayer multiplies it by its own squared falloff each chunk. At
                // 5.5 blocks: 0.8 × 0.25 = 0.2.
                float volume = calculateAttenuatedVolume(distance);

                QuaneRen.LOGGER.info("Player {} is at distance {}/{} blocks, volume adjusted to {}",
                                       playerName, Math.round(distance * 10.0) / 10.0, MAX_TRACK_SHARE_DISTANCE, volume);

                // Start playing the music from the other player with calculated volume
                QuaneRen.musicManager.addMultiplayerMusicPlayer(playerId, playerName, trackName, trackFilePath, volume);
            }
        }
    }

    /**
     * Calculates a volume reduction based on distance between players, using a mathematical formula
     */
    private float calculateAttenuatedVolume(double distance) {
        // Inverse-square reduction (1/x²) as the distance increases, clamped to [0, 1]
        // Below 1 block: full volume
        // At 11 blocks: 20% volume
        if (distance < 1.0) return 1.0f;

        // Distances below 1 returned early, so d is never 0 here.
        double attenuation = 1.0 / (distance * distance);

        // Scaled by the squared share distance, so the result is 0.2 at 11 blocks
        double normalizedAttenuation = attenuation * (MAX_TRACK_SHARE_DISTANCE * MAX_TRACK_SHARE_DISTANCE) * 0.2;

        // 0.2 × 121 / d² reaches 1 at d ≈ 4.92, so the clamp keeps full volume out to about 4.9
        // blocks; at 7 blocks it is 24.2 / 49 ≈ 0.49. The value is never negative, so only the
        // upper bound acts.
        return (float) Math.max(0.0, Math.min(1.0, normalizedAttenuation));
    }

    /**
     * Checks if a player with the given UUID is within the sharing range of the local player
     */
    private boolean isPlayerWithinRange(UUID playerId) {
        class_746 localPlayer = class_310.method_1551().field_1724;
        if (localPlayer == null || class_310.method_1551().field_1687 == null) return false;

        // Try to find the other player entity in the world
        class_1657 remotePlayer = class_310.method_1551().field_1687.method_18470(playerId);
        if (remotePlayer == null) {
            return false; // Player is not in render distance
        }

        // Calculate the distance between players
        double distance = calculateDistanceBetweenPlayers(localPlayer, remotePlayer);

        // Inclusive: exactly 11 blocks counts as in range, though the playback's own factor is 0
        // there and it stops after the first chunk.
        return distance <= MAX_TRACK_SHARE_DISTANCE;
    }

    /**
     * Calculates the actual distance between two players based on their world positions
     */
    private double calculateDistanceBetweenPlayers(class_1657 player1, class_1657 player2) {
        class_243 pos1 = player1.method_19538();
        class_243 pos2 = player2.method_19538();

        double dx = pos1.field_1352 - pos2.field_1352;
        double dy = pos1.field_1351 - pos2.field_1351;
        double dz = pos1.field_1350 - pos2.field_1350;

        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /**
     * Handles when a player disconnects
     */
    public void handlePlayerDisconnect(UUID playerId) {
        // remove() yields null for unknown or already removed players, so repeated disconnects do
        // nothing.
        PlayerMusicInfo info = playerMusicInfo.remove(playerId);
        if (info != null) {
            QuaneRen.LOGGER.info("Player {} disconnected, stopping their music", info.playerName);
            // Stop the music from this player
            QuaneRen.musicManager.removeMultiplayerMusicPlayer(playerId);
        }
    }

    /**
     * timestamp is set when the entry is created, so it holds the time of the latest update for
     * that player.
     */
    private static class PlayerMusicInfo {
        public final String playerName;
        public final String trackName;
        public final String trackFilePath;
        public final long timestamp;

        public PlayerMusicInfo(String playerName, String trackName, String trackFilePath) {
            this.playerName = playerName;
            this.trackName = trackName;
            this.trackFilePath = trackFilePath;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
