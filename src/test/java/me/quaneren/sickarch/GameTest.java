package me.quaneren.sickarch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInClient;

/**
 * Each test gets its own game folder and a stand-in client that loads the mod from
 * fabric.mod.json, and plays it by the client's commands. The stand-in sound device writes to
 * audio-out.raw in the working folder, faster than real time.
 */
abstract class GameTest {
    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards.
     */
    @TempDir
    Path gameDir;
    StandInClient game;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int outputRead;
    private String startDir;

    @BeforeEach
    void startGame() throws Exception {
        // Kept so stopGame can put the working folder back once the test ends.
        startDir = System.getProperty("user.dir");
        // FabricLoader.getConfigDir reads user.dir, so the config file lands in this test's own
        // folder.
        System.setProperty("user.dir", gameDir.toString());
        // Autoflush, so each line the client prints is in output before run reads it.
        game = new StandInClient(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopGame() throws Exception {
        // Quit comes first, so the client's stopping handlers can end playback before the threads
        // are joined.
        game.run("quit");
        QuaneRen.musicManager.stopAllMultiplayerMusicPlayers();
        // Each join waits at most 5 s, so a thread that never ends delays the test but does not
        // fail it.
        joinThreads("Music.*|Multiplayer.*|AudioTestThread|MP3Decoder|OGGDecoder");
        System.setProperty("user.dir", startDir);
    }

    /** Waits for the threads whose names match to end. */
    static void joinThreads(String namePattern) throws InterruptedException {
        // Only threads alive at this moment are joined; one started later is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches(namePattern)) {
                thread.join(5000);
            }
        }
    }

    /** Runs the commands and gives what the client printed since the last call. */
    String run(String... commands) throws Exception {
        for (String command : commands) {
            game.run(command);
        }
        // The lock keeps two callers from returning the same text twice; outputRead counts chars,
        // not bytes.
        synchronized (output) {
            String all = output.toString(StandardCharsets.UTF_8);
            String printed = all.substring(outputRead);
            outputRead = all.length();
            return printed;
        }
    }

    /** The texts of the current screen, one "x,y text" a line, after its class name. */
    List<String> screen() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : run("screen").split("\n")) {
            // Keeps the class-name header and the indented text lines; chat and other output are
            // dropped.
            if (line.startsWith("[screen]") || line.startsWith("  ")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** Whether the current screen draws this text. */
    boolean shows(String text) throws Exception {
        // The space keeps a longer word that merely ends in the text from matching.
        return screen().stream().anyMatch(line -> line.endsWith(" " + text));
    }

    Properties config() throws IOException {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(gameDir.resolve("config/quaneren_multiplayer.properties"))) {
            config.load(in);
        }
        return config;
    }

    /** Runs a command on another thread, as when the game is busy with a click, and gives the thread. */
    Thread inBackground(String command) {
        Thread thread = new Thread(() -> {
            try {
                game.run(command);
            } catch (Exception e) {
                // This shows only on this thread; the test fails only through its own checks.
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Gives up after 10 s, polling every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Checks once more, so a condition that turns true right at the deadline still passes.
        assertTrue(condition.getAsBoolean(), what);
    }

    File musicFile(String name) {
        return gameDir.resolve("quaneren").resolve(name).toFile();
    }

    /** Copies a test resource into the music folder. */
    File addTrack(String resource, String name) throws IOException {
        // A missing resource gives null, and Files.copy then throws NullPointerException.
        try (InputStream in = GameTest.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, musicFile(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return musicFile(name);
    }

    /** Writes a 16-bit mono WAV of a 440 Hz tone into the music folder. */
    File addWav(String name, double seconds, int sampleRate) throws IOException {
        // 65 s at 8000 Hz is 520000 frames, 1040000 bytes.
        int frames = (int) (seconds * sampleRate);
        byte[] data = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // Amplitude 8000 keeps the peaks well past the ±1000 thresholds that frequency counts.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
            // Low byte first, as the little-endian format below declares.
            data[i * 2] = (byte) sample;
            data[i * 2 + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, musicFile(name));
        return musicFile(name);
    }

    /** The samples of one channel of 16-bit little-endian PCM. */
    static short[] channel(byte[] pcm, int channels, int channel) {
        // An odd trailing byte or a partial frame is dropped.
        short[] samples = new short[pcm.length / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            int at = (i * channels + channel) * 2;
            // The low byte is masked; the high byte keeps its sign.
            samples[i] = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
        }
        return samples;
    }

    /** The frequency of a tone from its rises from below -1000 to above 1000, between the first and the last. */
    static double frequency(short[] samples, float sampleRate) {
        int first = -1;
        int last = -1;
        int rises = 0;
        boolean low = false;
        // A rise counts only after a dip below -1000, so noise near zero adds no rises.
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] < -1000) {
                low = true;
            } else if (low && samples[i] > 1000) {
                low = false;
                first = first < 0 ? i : first;
                last = i;
                rises++;
            }
        }
        // rises - 1 periods lie between first and last: 221 rises across 22050 samples at 44100 Hz
        // give 440. Fewer than two rises give NaN or -Infinity, not an exception.
        return (rises - 1) * sampleRate / (last - first);
    }

    static double rms(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += sample * (double) sample;
        }
        // An empty array gives NaN.
        return Math.sqrt(sum / samples.length);
    }
}
