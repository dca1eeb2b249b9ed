package me.quaneren.sickarch.manager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import me.quaneren.sickarch.QuaneRen;
import me.quaneren.sickarch.network.NetworkHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Handles playback of music from other players in multiplayer.
 * Plays audio files with distance-based volume attenuation.
 */
public class MultiplayerMusicPlayer {
    private final UUID playerId;
    private final String playerName;
    private final String trackName;
    private final String trackFilePath;
    private final long startTime;
    // Volatile, since stop() on the game thread reads what the playback thread uses
    private volatile SourceDataLine line;
    private AudioInputStream audioInputStream;
    private Thread playbackThread;
    private volatile boolean isPlaying;
    private final float baseVolume;

    public MultiplayerMusicPlayer(UUID playerId, String playerName, String trackName, String trackFilePath) {
        this(playerId, playerName, trackName, trackFilePath, 1.0f);
    }

    public MultiplayerMusicPlayer(UUID playerId, String playerName, String trackName, String trackFilePath, float volume) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.trackName = trackName;
        this.trackFilePath = trackFilePath;
        this.startTime = System.currentTimeMillis();
        // Clamped once here to [0, 1], so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.baseVolume = Math.max(0.0f, Math.min(1.0f, volume));
        this.isPlaying = false;
    }

    /**
     * Starts playing the music from the other player
     */
    public void start() {
        // A second start() while playing would open another line and thread for the same player,
        // so it is refused.
        if (isPlaying) {
            QuaneRen.LOGGER.warn("Music from player {} is already playing.", playerName);
            return;
        }

        File trackFile = new File(trackFilePath);
        if (!trackFile.exists()) {
            QuaneRen.LOGGER.error("Cannot play music from {}: File not found at {}", playerName, trackFilePath);
            return;
        }

        try {
            audioInputStream = AudioDecoder.decodeAudio(trackFile);
            // Nothing has been opened yet at this point, so returning needs no cleanup.
            if (audioInputStream == null) {
                QuaneRen.LOGGER.error("Cannot play music from {}: failed to decode {}", playerName, trackFilePath);
                return;
            }
            AudioFormat format = audioInputStream.getFormat();
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            line = (SourceDataLine) AudioSystem.getLine(info);
            // The line buffer is 8192 bytes, the same size as the chunks playAudio reads and
            // writes.
            line.open(format, 8192);
            line.start();

            // Create and start the playback thread
            isPlaying = true;
            // isPlaying is set before the thread starts so the loop's first check passes; however
            // the loop ends, the finally block releases the line and stream.
            playbackThread = new Thread(() -> {
                try {
                    playAudio(audioInputStream, format);
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Error playing music from player {}: {}", playerName, e.getMessage());
                } finally {
                    cleanup();
                }
            });
            // The thread name carries the first 8 characters of the UUID string, e.g.
            // "MultiplayerMusicPlayer-123e4567".
            playbackThread.setName("MultiplayerMusicPlayer-" + playerId.toString().substring(0, 8));
            playbackThread.start();

            QuaneRen.LOGGER.info("Started playing music from player: {}", playerName);
        } catch (LineUnavailableException e) {
            QuaneRen.LOGGER.error("Failed to start playing music from player {}: {}", playerName, e.getMessage());
            // Releases the stream that was decoded before the line could not be obtained.
            cleanup();
        }
    }

    private void playAudio(AudioInputStream audioInputStream, AudioFormat format) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;

        // isPlaying is checked before every read, so stop() takes effect at the next chunk; -1
        // marks the end of the stream.
        while (isPlaying && (bytesRead = audioInputStream.read(buffer)) != -1) {
            // Calculate volume based on distance to other player
            float distanceVolume = calculateDistanceVolume();
            // The factors multiply, e.g. 0.8 × 0.25 × 1.0 = 0.2; applyVolume clamps the product to
            // [0, 1].
            float totalVolume = baseVolume * distanceVolume * QuaneRen.multiplayerConfig.getMultiplayerVolume();

            // Apply volume to the audio data and write to the output line
            byte[] volumeAdjustedBuffer = applyVolume(buffer, bytesRead, totalVolume);
            // Only bytesRead bytes go out, since the last read can fill the buffer partly; write
            // blocks while the line is full, which paces the loop.
            line.write(volumeAdjustedBuffer, 0, bytesRead);

            // Check if we should continue playing based on distance
            if (distanceVolume <= 0.01f) { // 1% volume is considered too far away
                QuaneRen.LOGGER.info("Player {} is too far away, stopping their music playback.", playerName);
                break;
            }
        }
    }

    private float calculateDistanceVolume() {
        class_310 client = class_310.method_1551();
        // Without a client or local player the volume is 0, which ends playback after the current
        // chunk.
        if (client == null || client.field_1724 == null) return 0.0f;
        class_746 localPlayer = client.field_1724;

        // Get the other player entity if they're in render distance
        class_1657 remotePlayer = findRemotePlayer();
        if (remotePlayer == null) {
            // Player is not in render distance, assume they're very far away
            return 0.0f;
        }

        // Calculate distance between players
        double distance = calculateDistanceBetweenPlayers(localPlayer, remotePlayer);

        // Beyond 11 blocks the music is inaudible
        if (distance > NetworkHandler.MAX_TRACK_SHARE_DISTANCE) {
            return 0.0f;
        }

        // Volume falls linearly with distance, then is squared
        float volume = (float) (1.0 - (distance / NetworkHandler.MAX_TRACK_SHARE_DISTANCE));
        // At 5.5 blocks: 1 − 5.5/11 = 0.5, squared 0.25. Distance is at most 11 here, so the
        // result stays in [0, 1].
        return volume * volume; // Square the value for more natural sounding attenuation
    }

    private class_1657 findRemotePlayer() {
        class_310 client = class_310.method_1551();
        // A missing world is handled like a player outside render distance.
        if (client == null || client.field_1687 == null) return null;

        // Look the player up among the players of the loaded world
        return client.field_1687.method_18470(playerId);
    }

    private double calculateDistanceBetweenPlayers(class_1657 entity1, class_1657 entity2) {
        class_243 pos1 = entity1.method_19538();
        class_243 pos2 = entity2.method_19538();

        double dx = pos1.field_1352 - pos2.field_1352;
        double dy = pos1.field_1351 - pos2.field_1351;
        double dz = pos1.field_1350 - pos2.field_1350;

        // 3D distance formula: sqrt(dx² + dy² + dz²)
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /**
     * Treats the data as signed 16-bit little-endian samples and returns a new array of exactly
     * length bytes; with an odd length the last byte stays 0.
     */
    private byte[] applyVolume(byte[] buffer, int length, float volume) {
        byte[] result = new byte[length];
        volume = Math.max(0.0f, Math.min(1.0f, volume)); // Clamp between 0 and 1

        // Scale each 16-bit little-endian sample as one number
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked against sign extension, the high byte carries the sign. Bytes
            // 0x00, 0x80 give -32768; at 0.5 that is -16384, written back as 0x00, 0xC0.
            int sample = Math.round((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)) * volume);
            result[i] = (byte) sample;
            result[i + 1] = (byte) (sample >> 8);
        }

        return result;
    }

    /**
     * Stops the music playback
     */
    public void stop() {
        // Cleared first so the playback loop exits at its next check even if the interrupt does
        // not wake it.
        isPlaying = false;

        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.interrupt();
            // Dropping what the line holds ends a write or drain at once; the playback thread then
            // leaves its loop and cleans up itself, so the line is not closed under it
            SourceDataLine playingLine = line;
            if (playingLine != null) {
                playingLine.flush();
            }
        } else {
            // With no live thread, either start() failed before creating it or playback already
            // ended, so the caller's thread releases the resources.
            cleanup();
        }
    }

    // Synchronized, since the game thread and the shutdown hook can both stop the player at once
    private synchronized void cleanup() {
        // Fields are nulled after closing, so a second call finds nothing to release. Drain lets
        // queued audio finish before stop; after stop() flushed the line, little is left.
        if (line != null) {
            if (line.isRunning()) {
                line.drain();
                line.stop();
            }
            line.close();
            line = null;
        }
        if (audioInputStream != null) {
            try {
                audioInputStream.close();
            } catch (IOException e) {
                QuaneRen.LOGGER.warn("Failed to close the audio of player {}: {}", playerName, e.getMessage());
            }
            audioInputStream = null;
        }

        // Also reached on failure paths, so isPlaying() reports false once the resources are gone.
        isPlaying = false;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getTrackName() {
        return trackName;
    }
}
