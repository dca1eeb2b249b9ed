/*
 * Finds audio files in a quaneren folder under the process working directory and plays one of them
 * at a time through the Java Sound API. It also keeps a UUID-keyed map of MultiplayerMusicPlayer
 * objects. reloadTracks has to run before getAvailableTracks returns anything: it scans the
 * folder, measures each file's duration and stores MusicTrack entries. playMusic stops any current
 * track, checks the file and then hands decoding, format conversion, line setup, volume and the
 * read-write loop to a new thread. That thread and the callers of stopMusic, setVolumeLevel and
 * the getters share isPlaying, currentlyPlaying, audioThread and currentLine, mostly under the
 * MusicManager's own monitor.
 */
package me.quaneren.sickarch.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import me.quaneren.sickarch.QuaneRen;
import me.quaneren.sickarch.network.NetworkHandler;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Single-track playback state is guarded by synchronizing on this instance, both in the public
 * methods and inside the playback thread's lambda, where this still means the MusicManager. The
 * multiplayer map needs no lock because it is a ConcurrentHashMap.
 */
public class MusicManager {
    /**
     * Fixed once in the constructor and never reassigned, so reloadTracks always rescans the same
     * folder even if it was deleted or recreated later.
     */
    private final File musicDirectory;
    /**
     * Filled only by reloadTracks and read only through getAvailableTracks, both under the
     * instance lock; callers get copies, never this list.
     */
    private final List<MusicTrack> availableTracks = new ArrayList<>();
    private class_310 minecraft;
    private class_1144 soundManager;
    /**
     * Identifies the thread that owns the current playback attempt. playMusic sets it before
     * starting the thread, and stopMusic sets it to null. The thread compares itself with it
     * before marking itself as playing.
     */
    private Thread audioThread = null;
    /**
     * Set together with isPlaying only by the playback thread once its line has started. The read
     * loop checks both on every pass and ends as soon as either no longer matches its own track.
     */
    private MusicTrack currentlyPlaying = null;
    private boolean isPlaying = false;
    /**
     * Published by the playback thread right after it obtains a line, before the line is opened,
     * so that stopMusic can close it and updateVolume can adjust it. The thread clears it in its
     * cleanup only if it still holds that same line.
     */
    private SourceDataLine currentLine = null;
    /**
     * The playback loop reads into a buffer four times this size, 16384 bytes. For 44.1 kHz,
     * 16-bit stereo (176400 bytes per second) that is about 93 ms of audio per read.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Stays null when neither the default mixer nor any mixer with a SourceDataLine was found;
     * playback then asks AudioSystem directly for a line.
     */
    private Mixer selectedMixer = null;
    /**
     * Read by the playback thread when it opens a line and by updateVolume; setVolumeLevel keeps
     * it inside 0.0 to 1.0.
     */
    private float volumeLevel = 1.0f; // 0.0 to 1.0
    // Map to track multiplayer music players by player UUID
    private final Map<UUID, MultiplayerMusicPlayer> multiplayerMusicPlayers = new ConcurrentHashMap<>();

    /**
     * The steps run in a fixed order: resolve the client object, make sure the folder exists, log
     * audio capabilities, pick a mixer, and register a shutdown hook. None of them throws out of
     * the constructor; failures are only logged.
     */
    public MusicManager() {
        this.minecraft = class_310.method_1551();
        
        QuaneRen.LOGGER.info("MusicManager initialized with Minecraft client: " + (minecraft != null ? "available" : "null"));
        
        // user.dir is the JVM's working directory, so the folder moves with wherever the process
        // was launched from. For example, a launch directory of /game gives /game/quaneren.
        String minecraftDir = System.getProperty("user.dir");
        QuaneRen.LOGGER.info("Minecraft run directory: " + minecraftDir);
        
        this.musicDirectory = new File(minecraftDir, "quaneren");
        QuaneRen.LOGGER.info("Music directory path: " + musicDirectory.getAbsolutePath());
        
        // If mkdirs returns false the constructor still finishes. reloadTracks later finds the
        // folder missing and leaves the track list empty.
        if (!this.musicDirectory.exists()) {
            QuaneRen.LOGGER.info("Music directory does not exist, creating...");
            if (this.musicDirectory.mkdirs()) {
                QuaneRen.LOGGER.info("Created music directory: " + musicDirectory.getAbsolutePath());
            } else {
                QuaneRen.LOGGER.error("Failed to create music directory: " + musicDirectory.getAbsolutePath());
            }
        }
        
        // Check audio system capabilities
        checkAudioSystemCapabilities();
        
        // Select a reliable mixer
        selectReliableMixer();
        
        // Add shutdown hook to properly clean up all multiplayer music players
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook stops only the multiplayer players; the single-track playback thread is not
            // touched by it.
            stopAllMultiplayerMusicPlayers();
        }));
    }
    
    /**
     * Check audio system capabilities to ensure we can play audio
     */
    private void checkAudioSystemCapabilities() {
        // Only writes to the log; no field is changed. The inner try lets one mixer that throws
        // during inspection be skipped without ending the listing of the others.
        QuaneRen.LOGGER.info("===== Audio System Capabilities Check =====");
        
        try {
            // Get available mixers
            Mixer.Info[] mixers = AudioSystem.getMixerInfo();
            QuaneRen.LOGGER.info("Available audio mixers: " + mixers.length);
            
            for (Mixer.Info mixerInfo : mixers) {
                try {
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);
                    QuaneRen.LOGGER.info("Mixer: " + mixerInfo.getName() + ", Description: " + mixerInfo.getDescription());
                    
                    // Check source lines (for playback)
                    Line.Info[] sourceLineInfos = mixer.getSourceLineInfo();
                    QuaneRen.LOGGER.info("  Supported source lines: " + sourceLineInfos.length);
                    for (Line.Info lineInfo : sourceLineInfos) {
                        QuaneRen.LOGGER.info("    " + lineInfo.toString());
                    }
                } catch (Exception e) {
                    QuaneRen.LOGGER.warn("Error checking mixer: " + mixerInfo.getName(), e);
                }
            }
            
            // Check supported audio formats
            AudioFileFormat.Type[] fileTypes = AudioSystem.getAudioFileTypes();
            // Lists the file types AudioSystem can read through its installed providers; MP3 and
            // OGG are handled separately by AudioDecoder during playback.
            QuaneRen.LOGGER.info("Supported audio file formats: " + fileTypes.length);
            for (AudioFileFormat.Type type : fileTypes) {
                QuaneRen.LOGGER.info("  " + type.toString());
            }
            
            // Check encoding support
            AudioFormat.Encoding[] encodings = AudioSystem.getTargetEncodings(AudioFormat.Encoding.PCM_SIGNED);
            // Lists the encodings that a signed-PCM stream can be converted to, which bounds what
            // the later format conversion can reach.
            QuaneRen.LOGGER.info("Available target encodings: " + encodings.length);
            for (AudioFormat.Encoding encoding : encodings) {
                QuaneRen.LOGGER.info("  " + encoding.toString());
            }
            
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Failed to check audio system capabilities: " + e.getMessage(), e);
        }
        
        QuaneRen.LOGGER.info("===== Audio System Check Complete =====");
    }
    
    /**
     * Select a reliable mixer for audio playback
     */
    private void selectReliableMixer() {
        // Passing null to AudioSystem.getMixer requests the system default mixer. The loop below
        // therefore runs only when no default mixer exists.
        try {
            // Get available mixers
            Mixer.Info[] mixers = AudioSystem.getMixerInfo();
            
            // Try to get default system mixer first
            selectedMixer = AudioSystem.getMixer(null);
            
            if (selectedMixer != null) {
                QuaneRen.LOGGER.info("Selected default system mixer: " + selectedMixer.getMixerInfo().getName());
                return;
            }
            
            // If default is not available, find a suitable mixer
            for (Mixer.Info mixerInfo : mixers) {
                // A mixer that throws while being inspected is logged and skipped, and the search
                // continues with the next one.
                try {
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);
                    
                    // Check if this mixer supports source lines (for playback)
                    Line.Info[] sourceLineInfos = mixer.getSourceLineInfo();
                    for (Line.Info lineInfo : sourceLineInfos) {
                        // Only DataLine.Info entries carry a line class that can be checked. The
                        // first mixer offering any SourceDataLine is chosen, whatever formats that
                        // line supports.
                        if (lineInfo instanceof DataLine.Info dataLineInfo) {
                            if (SourceDataLine.class.isAssignableFrom(dataLineInfo.getLineClass())) {
                                selectedMixer = mixer;
                                QuaneRen.LOGGER.info("Selected fallback mixer: " + mixerInfo.getName());
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    QuaneRen.LOGGER.warn("Error checking mixer: " + mixerInfo.getName(), e);
                }
            }
            
            // When this point is reached selectedMixer is still null, because the default lookup
            // returned null and no fallback matched.
            QuaneRen.LOGGER.warn("No suitable mixer found, will use system default");
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Error selecting mixer: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get a supported audio format for the current system
     */
    private AudioFormat getSupportedFormat(AudioFormat originalFormat) {
        // Try to find a supported format
        AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_SIGNED;
        
        // Returns the first PCM_SIGNED format for which AudioSystem reports a playable
        // SourceDataLine, or null if none is found. Support is checked against all installed
        // mixers, not against selectedMixer.
        QuaneRen.LOGGER.info("Finding supported format for: " + originalFormat);
        
        // If the original format is PCM, try to find a supported variant
        if (originalFormat.getEncoding().equals(targetEncoding)) {
            // Check if we can play this format directly
            if (AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, originalFormat))) {
                // A PCM_SIGNED source that is already playable is returned unchanged, so no
                // conversion stream is built for it.
                QuaneRen.LOGGER.info("Original PCM format is supported directly");
                return originalFormat;
            }
        }
        
        // Try to create supported formats based on desired properties
        int[][] formatConfigs = {
            {16, 0}, // 16-bit, little endian
            {16, 1}, // 16-bit, big endian
            {8, 0},  // 8-bit, little endian
            {8, 1},  // 8-bit, big endian
            {24, 0}, // 24-bit, little endian
            {24, 1}  // 24-bit, big endian
        };
        
        // The file's own sample rate is tried first, then the fixed common rates. For a 48000 Hz
        // file the order is 48000, 44100, 48000, 22050, 11025, so 48000 is simply tested twice.
        float[] sampleRates = {
            originalFormat.getSampleRate(),
            44100, // Common sample rate
            48000, // Common sample rate
            22050, // Common sample rate
            11025  // Common sample rate
        };
        
        // The source channel count comes first. Counts above it are skipped below, so a mono file
        // tries 1 and then 1 again, while a stereo file tries 2, 2 and then 1.
        int[] channels = {
            originalFormat.getChannels(),
            2, // Stereo
            1  // Mono
        };
        
        // Sample rate is the outer loop, so every channel count and bit depth is tried at the
        // file's own rate before any other rate is considered.
        for (float sampleRate : sampleRates) {
            for (int channelCount : channels) {
                // Skip if trying to use more channels than original
                if (channelCount > originalFormat.getChannels()) {
                    // Up-mixing is never attempted. For a mono source the stereo entry is dropped,
                    // and only mono variants are tested.
                    continue;
                }
                
                // Bit depth and byte order vary fastest, in the order of formatConfigs: 16-bit
                // little endian is tried first and 24-bit big endian last.
                for (int[] config : formatConfigs) {
                    int bitDepth = config[0];
                    boolean bigEndian = config[1] == 1;
                    
                    // Frame size is whole bytes per sample times channels. For example, 16-bit
                    // stereo gives 2*2=4 bytes and 24-bit stereo gives 3*2=6. The frame rate
                    // passed next equals the sample rate, as it does for PCM.
                    int frameSize = (bitDepth / 8) * channelCount;
                    AudioFormat testFormat = new AudioFormat(
                        targetEncoding,
                        sampleRate,
                        bitDepth,
                        channelCount,
                        frameSize,
                        sampleRate,
                        bigEndian
                    );
                    
                    if (AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, testFormat))) {
                        QuaneRen.LOGGER.info("Found supported format: " + testFormat);
                        return testFormat;
                    }
                }
            }
        }
        
        // If no supported format found, return null
        QuaneRen.LOGGER.warn("No supported format found for audio playback");
        // A null result makes the playback thread clear the playing state and end without opening
        // a line.
        return null;
    }

    public void playMusic(MusicTrack track) {
        // Runs on the caller's thread and blocks it for at least the 500 ms status wait near the
        // end. Errors are logged rather than thrown to the caller.
        QuaneRen.LOGGER.info("===== MusicManager.playMusic() called =====");
        QuaneRen.LOGGER.info("Thread: " + Thread.currentThread().getName());
        QuaneRen.LOGGER.info("Minecraft client: " + (minecraft != null ? "Available" : "Not available"));
        QuaneRen.LOGGER.info("Java version: " + System.getProperty("java.version"));
        QuaneRen.LOGGER.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        QuaneRen.LOGGER.info("Available memory: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB");
        
        // List available audio mixers for debugging
        listAvailableMixers();
        
        // Any earlier playback is stopped before the new track is even checked, so a call with
        // null or a missing file still ends the current music.
        this.stopMusic();
        
        try {
            QuaneRen.LOGGER.info("===== Starting Playback Attempt =====");
            
            if (track == null) {
                QuaneRen.LOGGER.error("Cannot play null track");
                return;
            }
            
            QuaneRen.LOGGER.info("Attempting to play track: " + track.getName());
            QuaneRen.LOGGER.info("Track path: " + track.getFilePath());
            
            // Determine the file extension
            String trackExtension = track.getFilePath().substring(track.getFilePath().lastIndexOf('.') + 1).toLowerCase();
            // The extension is the text after the last dot, lowercased: "/music/Song.WAV" gives
            // "wav". A path with no dot yields the whole path. The value is only logged; the
            // decoder choice is made later from AudioDecoder's checks.
            QuaneRen.LOGGER.info("Track format: " + trackExtension);
            
            // Note if we're using WAV format, which should have broader support
            if (trackExtension.equals("wav")) {
                QuaneRen.LOGGER.info("Using WAV format, which has universal Java Sound API support");
            }
            
            // Existence and readability are checked here on the caller's thread, so an unusable
            // file returns before any playback thread is created.
            File soundFile = new File(track.getFilePath());
            
            if (!soundFile.exists()) {
                QuaneRen.LOGGER.error("Track file does not exist: " + track.getFilePath());
                return;
            }
            
            QuaneRen.LOGGER.info("File exists: " + soundFile.getAbsolutePath());
            
            if (!soundFile.canRead()) {
                QuaneRen.LOGGER.error("Cannot read track file: " + track.getFilePath());
                return;
            }
            
            QuaneRen.LOGGER.info("File is readable");
            QuaneRen.LOGGER.info("File size: " + soundFile.length() + " bytes");
            
            // Try to get audio format information before full playback
            try {
                // This trial open uses only the standard AudioSystem readers, and its outcome does
                // not change which path the thread takes. A failure is logged and playback
                // continues anyway.
                AudioInputStream testStream = AudioSystem.getAudioInputStream(soundFile);
                AudioFormat testFormat = testStream.getFormat();
                QuaneRen.LOGGER.info("Pre-test: Audio format detected: " + testFormat);
                QuaneRen.LOGGER.info("Pre-test: Sample rate: " + testFormat.getSampleRate());
                QuaneRen.LOGGER.info("Pre-test: Channels: " + testFormat.getChannels());
                QuaneRen.LOGGER.info("Pre-test: Encoding: " + testFormat.getEncoding());
                testStream.close();
                QuaneRen.LOGGER.info("Pre-test: Successfully opened and closed audio stream");
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Pre-test: Failed to open audio file: " + e.getMessage(), e);
            }
            
            // Create the audio thread
            audioThread = new Thread(() -> {
                // line and audioInputStream are locals of the thread so that its finally block can
                // release exactly what this attempt opened, even after currentLine has been handed
                // to a newer attempt.
                SourceDataLine line = null;
                AudioInputStream audioInputStream = null;
                boolean audioPlaybackSuccessful = false;
                
                try {
                    QuaneRen.LOGGER.info("Audio thread started: " + Thread.currentThread().getName());
                    
                    // Check if this is an MP3 or OGG file and handle accordingly
                    boolean isMP3 = AudioDecoder.isMP3File(soundFile);
                    // The MP3 test is checked first, so a file that both checks accept is decoded
                    // as MP3.
                    boolean isOGG = AudioDecoder.isOGGFile(soundFile);
                    
                    QuaneRen.LOGGER.info("File is MP3: " + isMP3);
                    QuaneRen.LOGGER.info("File is OGG: " + isOGG);
                    
                    // A null stream from either decoder counts as failure: the state is cleared
                    // and the thread returns, and its finally block still runs, finding nothing to
                    // close.
                    if (isMP3) {
                        QuaneRen.LOGGER.info("Using custom MP3 decoder");
                        audioInputStream = AudioDecoder.decodeMP3(soundFile);
                        if (audioInputStream == null) {
                            QuaneRen.LOGGER.error("Failed to decode MP3 file");
                            // Inside the lambda, this refers to the MusicManager, so this block
                            // takes the same lock as stopMusic and the getters.
                            synchronized(this) {
                                isPlaying = false;
                                currentlyPlaying = null;
                            }
                            return;
                        }
                        QuaneRen.LOGGER.info("MP3 decoded successfully, audio stream ready");
                    } else if (isOGG) {
                        QuaneRen.LOGGER.info("Using custom OGG decoder");
                        audioInputStream = AudioDecoder.decodeOGG(soundFile);
                        if (audioInputStream == null) {
                            QuaneRen.LOGGER.error("Failed to decode OGG file");
                            synchronized(this) {
                                isPlaying = false;
                                currentlyPlaying = null;
                            }
                            return;
                        }
                        QuaneRen.LOGGER.info("OGG decoded successfully, audio stream ready");
                    } else {
                        // Open the audio file using standard API
                        QuaneRen.LOGGER.info("Opening audio file with standard API: " + soundFile.getAbsolutePath());
                        // Files that AudioDecoder does not claim, such as WAV or FLAC, go through
                        // AudioSystem. An unsupported type throws here and ends up in the outer
                        // catch.
                        audioInputStream = AudioSystem.getAudioInputStream(soundFile);
                    }
                    
                    QuaneRen.LOGGER.info("Audio stream opened successfully");
                    
                    // Get the audio format
                    AudioFormat format = audioInputStream.getFormat();
                    QuaneRen.LOGGER.info("Audio format: " + format);
                    QuaneRen.LOGGER.info("Sample rate: " + format.getSampleRate());
                    QuaneRen.LOGGER.info("Channels: " + format.getChannels());
                    QuaneRen.LOGGER.info("Encoding: " + format.getEncoding());
                    QuaneRen.LOGGER.info("Sample size: " + format.getSampleSizeInBits() + " bits");
                    QuaneRen.LOGGER.info("Frame rate: " + format.getFrameRate());
                    QuaneRen.LOGGER.info("Frame size: " + format.getFrameSize() + " bytes");
                    
                    // Check if the input format is supported
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                    QuaneRen.LOGGER.info("Checking line support for format");
                    // The support check asks AudioSystem across all mixers. A format that passes
                    // here can still be rejected by selectedMixer further down.
                    boolean lineSupported = AudioSystem.isLineSupported(info);
                    QuaneRen.LOGGER.info("Audio line directly supported: " + lineSupported);
                    
                    // If line is not directly supported, try to find a supported format
                    if (!lineSupported) {
                        QuaneRen.LOGGER.info("Format not directly supported, attempting to find compatible format");
                        // Only when the decoded format cannot be played as is does the search for
                        // a PCM variant run. Its null result ends the attempt.
                        AudioFormat supportedFormat = getSupportedFormat(format);
                        if (supportedFormat == null) {
                            QuaneRen.LOGGER.error("No supported audio format found");
                            synchronized(this) {
                                isPlaying = false;
                                currentlyPlaying = null;
                            }
                            return;
                        }
                        
                        // Convert the audio stream to the supported format
                        QuaneRen.LOGGER.info("Found supported format: " + supportedFormat);
                        QuaneRen.LOGGER.info("Converting to supported format");
                        try {
                            // AudioSystem wraps the decoded stream in a converting stream. If this
                            // call throws, audioInputStream still holds the unconverted stream,
                            // which the fallback below then tries to wrap.
                            audioInputStream = AudioSystem.getAudioInputStream(supportedFormat, audioInputStream);
                            format = supportedFormat;
                            info = new DataLine.Info(SourceDataLine.class, format);
                            QuaneRen.LOGGER.info("Format conversion successful");
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Format conversion failed: " + e.getMessage(), e);
                            // Try with a fallback format
                            try {
                                // Try a common fallback format: 44.1kHz, 16-bit, stereo
                                QuaneRen.LOGGER.info("Attempting to use fallback format: 44.1kHz, 16-bit, stereo");
                                // A fixed target of 44100 Hz, 16-bit, 2 channels, signed, little
                                // endian: 4-byte frames and 176400 bytes per second.
                                AudioFormat fallbackFormat = new AudioFormat(44100, 16, 2, true, false);
                                audioInputStream = AudioSystem.getAudioInputStream(fallbackFormat, audioInputStream);
                                format = fallbackFormat;
                                info = new DataLine.Info(SourceDataLine.class, format);
                                QuaneRen.LOGGER.info("Fallback format conversion successful");
                            } catch (Exception fallbackE) {
                                QuaneRen.LOGGER.error("Fallback format conversion also failed: " + fallbackE.getMessage(), fallbackE);
                                synchronized(this) {
                                    isPlaying = false;
                                    currentlyPlaying = null;
                                }
                                return;
                            }
                        }
                    }
                    
                    // Try to get a line from a reliable mixer
                    if (selectedMixer != null) {
                        // A line is taken from the chosen mixer when it supports the line
                        // description, and from AudioSystem otherwise. Only a failure of both ends
                        // the attempt.
                        try {
                            QuaneRen.LOGGER.info("Attempting to open line with selected mixer: " + selectedMixer.getMixerInfo().getName());
                            if (selectedMixer.isLineSupported(info)) {
                                // getLine only obtains the line; it is not opened or started until
                                // further down, once currentLine has been set.
                                line = (SourceDataLine) selectedMixer.getLine(info);
                                QuaneRen.LOGGER.info("Successfully obtained line from selected mixer");
                            } else {
                                QuaneRen.LOGGER.warn("Selected mixer does not support required line format, falling back to system default");
                                line = (SourceDataLine) AudioSystem.getLine(info);
                            }
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Failed to open line with selected mixer: " + e.getMessage(), e);
                            // Fall back to system default
                            try {
                                // Any exception from the selected mixer, including a missing line,
                                // leads to one retry through AudioSystem before giving up.
                                line = (SourceDataLine) AudioSystem.getLine(info);
                                QuaneRen.LOGGER.info("Fell back to system default mixer");
                            } catch (Exception fallbackE) {
                                QuaneRen.LOGGER.error("Failed to open line with system default mixer: " + fallbackE.getMessage(), fallbackE);
                                synchronized(this) {
                                    isPlaying = false;
                                    currentlyPlaying = null;
                                }
                                return;
                            }
                        }
                    } else {
                        QuaneRen.LOGGER.info("Using system default mixer");
                        try {
                            // Used when selectedMixer is null, which happens only when no default
                            // or fallback mixer was found at construction.
                            line = (SourceDataLine) AudioSystem.getLine(info);
                            QuaneRen.LOGGER.info("Successfully obtained line from system default mixer");
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Failed to open line with system default mixer: " + e.getMessage(), e);
                            synchronized(this) {
                                isPlaying = false;
                                currentlyPlaying = null;
                            }
                            return;
                        }
                    }
                    
                    // Store the current line for control operations
                    currentLine = line;
                    
                    // From here on stopMusic can close this line from another thread. The open,
                    // start and write calls below may then fail and land in the outer catch.
                    QuaneRen.LOGGER.info("Audio line obtained successfully");
                    
                    // Try to open the line with the format
                    QuaneRen.LOGGER.info("Opening line with format: " + format);
                    
                    try {
                        // open without a size lets the line pick its own buffer size. On failure
                        // the same line is tried again with a fixed 8192-byte buffer.
                        line.open(format);
                        QuaneRen.LOGGER.info("Audio line format opened successfully");
                        QuaneRen.LOGGER.info("Line buffer size: " + line.getBufferSize() + " bytes");
                    } catch (Exception e) {
                        QuaneRen.LOGGER.error("Failed to open audio line: " + e.getMessage(), e);
                        // Try with a smaller buffer size
                        try {
                            QuaneRen.LOGGER.info("Attempting to open line with reduced buffer size");
                            // 8192 bytes is about 46 ms at 44.1 kHz 16-bit stereo. If this also
                            // fails the attempt ends, and the finally block closes nothing that is
                            // still open.
                            line.open(format, 8192);
                            QuaneRen.LOGGER.info("Audio line opened successfully with reduced buffer size");
                        } catch (Exception fallbackE) {
                            QuaneRen.LOGGER.error("Failed to open audio line with reduced buffer size: " + fallbackE.getMessage(), fallbackE);
                            synchronized(this) {
                                isPlaying = false;
                                currentlyPlaying = null;
                            }
                            return;
                        }
                    }
                    
                    // Set volume if supported
                    try {
                        // Check for MASTER_GAIN control first
                        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                            // MASTER_GAIN is preferred over VOLUME. Both are read from the line
                            // after it is opened, because controls are looked up on the open line.
                            FloatControl volumeControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                            float minVolume = volumeControl.getMinimum();
                            float maxVolume = volumeControl.getMaximum();
                            float currentVolume = volumeControl.getValue();
                            QuaneRen.LOGGER.info("Volume range: " + minVolume + " to " + maxVolume);
                            QuaneRen.LOGGER.info("Current volume: " + currentVolume);
                            
                            // Set volume based on our volume level (0.0 to 1.0): the gain is in
                            // decibels, so the level becomes 20 * log10(level), kept in range
                            float gainValue = Math.max(minVolume, Math.min(maxVolume, (float) (20 * Math.log10(volumeLevel))));
                            // Worked values: a level of 1.0 gives 0 dB, 0.5 gives about -6.02 dB,
                            // and 0.0 gives log10(0) = negative infinity, which the clamp raises
                            // to the control's minimum.
                            volumeControl.setValue(gainValue);
                            QuaneRen.LOGGER.info("Volume set to: " + gainValue + " (raw level: " + volumeLevel + ")");
                        } 
                        // Check for alternative volume control
                        else if (line.isControlSupported(FloatControl.Type.VOLUME)) {
                            // The VOLUME control receives the raw 0.0 to 1.0 level, without any
                            // mapping onto the control's own minimum and maximum.
                            FloatControl volumeControl = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
                            float minVolume = volumeControl.getMinimum();
                            float maxVolume = volumeControl.getMaximum();
                            float currentVolume = volumeControl.getValue();
                            QuaneRen.LOGGER.info("Alternative volume control found");
                            QuaneRen.LOGGER.info("Volume range: " + minVolume + " to " + maxVolume);
                            QuaneRen.LOGGER.info("Current volume: " + currentVolume);
                            
                            // Set volume based on our volume level
                            volumeControl.setValue(volumeLevel);
                            QuaneRen.LOGGER.info("Volume set to: " + volumeLevel);
                        } else {
                            QuaneRen.LOGGER.info("Volume control not available");
                        }
                    } catch (Exception e) {
                        QuaneRen.LOGGER.warn("Failed to set volume: " + e.getMessage(), e);
                    }
                    
                    // Start the line
                    QuaneRen.LOGGER.info("Starting audio line playback");
                    // The line is started before any data is written, so it plays each chunk as
                    // soon as write places it in the line buffer.
                    line.start();
                    QuaneRen.LOGGER.info("Audio line started successfully");
                    
                    // Display message that we're playing music
                    if (minecraft != null && minecraft.field_1724 != null) {
                        // The message is built here on the audio thread, and only the chat call
                        // itself is queued to the client thread through execute.
                        String songName = track.getName();
                        String formattedDuration = track.getFormattedDuration();
                        class_2561 message = class_2561.method_43470("Playing: " + songName + " (duration: " + formattedDuration + ")");
                        // Chat belongs to the client thread, so the message is handed to it
                        minecraft.execute(() -> minecraft.field_1724.method_7353(message, false)); // false = not an action bar message
                        QuaneRen.LOGGER.info("Sent message for track: " + songName);
                    }
                    
                    // Update playing state
                    synchronized (this) {
                        // A stop or another track while this thread was starting has forgotten it
                        if (audioThread != Thread.currentThread()) {
                            // The only place where isPlaying becomes true. If stopMusic or a newer
                            // playMusic replaced audioThread in the meantime, the thread returns
                            // and its finally block closes this line and stream without touching
                            // the newer state.
                            QuaneRen.LOGGER.info("Playback stopped before it started");
                            return;
                        }
                        isPlaying = true;
                        currentlyPlaying = track;
                    }
                    
                    // Send network update to indicate we're now playing this track
                    NetworkHandler.getInstance().sendMusicPlaybackUpdate(track);
                    
                    // The network update is sent outside the lock, only after the state above has
                    // been set, so it is never sent for an attempt that was stopped during
                    // startup.
                    QuaneRen.LOGGER.info("===== Playback Started Successfully =====");
                    QuaneRen.LOGGER.info("Now playing: " + track.getName());
                    QuaneRen.LOGGER.info("Estimated duration: " + track.getDurationMs() + "ms");
                    
                    // Verify line state after starting
                    QuaneRen.LOGGER.info("Audio line state: isOpen=" + line.isOpen() + 
                                          ", isRunning=" + line.isRunning() + 
                                          ", isActive=" + line.isActive());
                    
                    // One read fills at most this buffer, and the same byte count is then written
                    // to the line in one call.
                    byte[] buffer = new byte[BUFFER_SIZE * 4];
                    QuaneRen.LOGGER.info("Using playback buffer size: " + buffer.length + " bytes");
                    
                    // startTime is taken after the line started, so the duration check below
                    // measures wall-clock time of writing, not the audio actually heard.
                    long startTime = System.currentTimeMillis();
                    int totalBytesRead = 0;
                    // Counts only back-to-back reads that return 0. Any positive read resets it to
                    // zero.
                    int consecutiveZeroReads = 0;
                    int consecutiveSuccessfulWrites = 0;
                    
                    // Play the audio
                    QuaneRen.LOGGER.info("Starting main audio playback");
                    QuaneRen.LOGGER.info("Audio line state before main playback: isActive=" + line.isActive() + 
                                          ", available bytes: " + line.available());
                    
                    // Track whether any data arrives within the initial timeout
                    boolean firstRead = true;
                    // A fixed 10-second limit, measured from just before the loop, for the first
                    // positive read.
                    long initialReadTimeout = 10000; // 10 seconds
                    long firstReadStartTime = System.currentTimeMillis();
                    
                    // The loop ends on a stop request, a read IOException, end of stream, more
                    // than 10 empty reads in a row, the track's duration elapsing, or the
                    // first-read timeout.
                    while (true) {
                        // Check if we should stop playing
                        synchronized (this) {
                            // stopMusic sets isPlaying to false, and a newer play changes
                            // currentlyPlaying. Either one ends this loop at the next check, after
                            // the current read and write finish.
                            if (!isPlaying || currentlyPlaying != track) {
                                QuaneRen.LOGGER.info("Playback stopped by external request");
                                break;
                            }
                        }
                        
                        int bytesRead;
                        try {
                            // Only IOException is handled here. Other runtime exceptions from the
                            // stream go to the outer catch, which skips the drain.
                            bytesRead = audioInputStream.read(buffer);
                        } catch (IOException e) {
                            QuaneRen.LOGGER.error("IO error during audio read/write: " + e.getMessage(), e);
                            // A stream that fails to read ends playback.
                            break;
                        }
                        
                        // -1 is the stream's end-of-data signal, and it is the normal way a fully
                        // played file leaves the loop.
                        if (bytesRead == -1) {
                            // End of stream reached
                            QuaneRen.LOGGER.info("End of audio stream reached");
                            break;
                        } else if (bytesRead > 0) {
                            // Write data to the audio line
                            long writeStartTime = System.currentTimeMillis();
                            // write blocks until the bytes fit into the line's buffer. This holds
                            // the loop to playback speed instead of reading the whole file at
                            // once.
                            int bytesWritten = line.write(buffer, 0, bytesRead);
                            long writeEndTime = System.currentTimeMillis();
                            QuaneRen.LOGGER.info("Wrote " + bytesWritten + " bytes to audio line (took " + 
                                                  (writeEndTime - writeStartTime) + "ms)");
                            // Counts bytes read rather than bytes written, so the total still
                            // grows if the line accepts fewer bytes than it was given.
                            totalBytesRead += bytesRead;
                            consecutiveZeroReads = 0; // Reset zero reads counter
                            consecutiveSuccessfulWrites++;
                            audioPlaybackSuccessful = true;
                            // Once any data has arrived the first-read timeout can no longer fire,
                            // even if later reads return nothing.
                            firstRead = false;
                            
                            // Log line state after each write
                            QuaneRen.LOGGER.info("Line state after writing: available=" + line.available() + 
                                                  ", buffer size=" + line.getBufferSize() + 
                                                  ", buffer usage=" + (line.getBufferSize() - line.available()) + "/" + line.getBufferSize());
                            
                            // Log the first few writes
                            if (consecutiveSuccessfulWrites % 20 != 0 && consecutiveSuccessfulWrites < 10) {
                                // For writes 1 through 9 the modulo test is always true, so this
                                // logs exactly the first nine writes and none after them.
                                QuaneRen.LOGGER.info("First " + consecutiveSuccessfulWrites + " buffers written successfully");
                            }
                        } else {
                            // No data read, but not end of stream - this is unusual
                            consecutiveZeroReads++;
                            // The 11th consecutive empty read ends playback, after about 100 ms of
                            // 10 ms sleeps. An interrupt from stopMusic during that sleep throws
                            // InterruptedException into the outer catch.
                            if (consecutiveZeroReads > 10) {
                                QuaneRen.LOGGER.warn("Too many consecutive zero reads, stopping playback");
                                break;
                            }
                            // Add a small delay to avoid tight loop
                            Thread.sleep(10);
                        }
                        
                        // Debug: Log progress periodically
                        if (totalBytesRead % 500000 < bytesRead) { // Roughly every 500KB
                            // True only when the last read crossed a multiple of 500000. For
                            // example, a total of 490000 plus 16384 gives 506384, and 506384 %
                            // 500000 = 6384, which is less than 16384, so it logs. Empty reads
                            // make bytesRead 0 and never log.
                            QuaneRen.LOGGER.info("Progress: " + (totalBytesRead / 1024) + "KB read");
                            QuaneRen.LOGGER.info("Audio line state: buffer size=" + line.getBufferSize() + 
                                                  ", available=" + line.available() + 
                                                  ", buffer usage=" + (line.getBufferSize() - line.available()) + "/" + line.getBufferSize());
                        }
                        
                        // Check if we've played for the expected duration (if available)
                        if (track.getDurationMs() > 0 && System.currentTimeMillis() - startTime > track.getDurationMs()) {
                            // Duration is compared against wall-clock time since start. With a
                            // track that got the default duration, playback stops at that time
                            // even if the stream holds more. Audio already buffered is still
                            // drained afterwards.
                            QuaneRen.LOGGER.info("Track duration elapsed");
                            break;
                        }
                        
                        // Check for timeout on first read
                        if (firstRead && System.currentTimeMillis() - firstReadStartTime > initialReadTimeout) {
                            // Checked after every pass, so the timeout fires only if no positive
                            // read has happened by 10 s after loop setup. In practice this means a
                            // single read or empty pass that took that long.
                            QuaneRen.LOGGER.error("Timeout waiting for first audio data");
                            
                            // Try to write a test tone to verify audio line functionality
                            try {
                                QuaneRen.LOGGER.info("Attempting to write test tone to verify audio line functionality");
                                // The tone bytes are 44.1 kHz 16-bit stereo little endian. They
                                // are written into a line opened with the track's format, so they
                                // sound as generated only when the two formats match.
                                byte[] testTone = generateSimpleTestTone();
                                line.write(testTone, 0, testTone.length);
                                line.drain(); // Make sure it plays
                                QuaneRen.LOGGER.info("Test tone written successfully. Audio line is working but no data from decoder.");
                            } catch (Exception e) {
                                QuaneRen.LOGGER.error("Failed to write test tone: " + e.getMessage(), e);
                            }
                            
                            break;
                        }
                    }
                    
                    // Reached on every break from the loop. The early returns and exceptions above
                    // skip these logs and the drain.
                    QuaneRen.LOGGER.info("Playback completed, total bytes read: " + totalBytesRead + " bytes");
                    QuaneRen.LOGGER.info("Total playback time: " + (System.currentTimeMillis() - startTime) + "ms");
                    QuaneRen.LOGGER.info("Audio playback successful: " + audioPlaybackSuccessful);
                    
                    // Drain the line
                    if (line != null && line.isOpen()) {
                        // drain blocks this thread until everything written has been played, so
                        // the thread outlives the last read by up to one line buffer of audio.
                        QuaneRen.LOGGER.info("Draining audio line");
                        line.drain();
                        QuaneRen.LOGGER.info("Audio line drained");
                    }

                
                } catch (Exception e) {
                    // Also catches InterruptedException from the zero-read sleep, which is how an
                    // interrupt from stopMusic can end the thread. In that case the drain is
                    // skipped.
                    QuaneRen.LOGGER.error("Error during audio playback: " + e.getMessage(), e);
                    QuaneRen.LOGGER.error("Stack trace:");
                    for (StackTraceElement element : e.getStackTrace()) {
                        QuaneRen.LOGGER.error("  " + element.toString());
                    }
                } finally {
                    // Clean up resources
                    QuaneRen.LOGGER.info("Cleaning up audio resources");
                    // Runs on every exit path, including the early returns before a line existed,
                    // in which case line is null and only the stream, if any, is closed.
                    if (audioInputStream != null) {
                        try {
                            audioInputStream.close();
                            QuaneRen.LOGGER.info("Audio input stream closed");
                        } catch (IOException e) {
                            QuaneRen.LOGGER.warn("Failed to close audio input stream: " + e.getMessage(), e);
                        }
                    }
                    if (line != null) {
                        try {
                            // stopMusic may already have stopped and closed this line, so each
                            // step checks the line's state first instead of calling stop and close
                            // unconditionally.
                            if (line.isRunning()) {
                                line.stop();
                                QuaneRen.LOGGER.info("Audio line stopped");
                            }
                            if (line.isOpen()) {
                                line.close();
                                QuaneRen.LOGGER.info("Audio line closed");
                            }
                        } catch (Exception e) {
                            QuaneRen.LOGGER.warn("Failed to clean up audio line: " + e.getMessage(), e);
                        }
                    }
                    
                    // Update playing state
                    synchronized (this) {
                        // Clears the shared fields only if they still belong to this attempt, so a
                        // track started while this thread was finishing keeps its line and playing
                        // state.
                        if (currentLine == line) {
                            currentLine = null;
                        }
                        
                        if (this.currentlyPlaying == track) {
                            isPlaying = false;
                            currentlyPlaying = null;
                        }
                    }
                    
                    QuaneRen.LOGGER.info("Audio thread finished: " + Thread.currentThread().getName());
                }
            }, "MusicPlaybackThread-");
            
            // Start the audio thread with appropriate settings
            QuaneRen.LOGGER.info("Configuring playback thread");
            // Non-daemon means the JVM does not exit while this thread is still playing or
            // draining. The maximum priority is a scheduling hint only.
            audioThread.setPriority(Thread.MAX_PRIORITY);
            audioThread.setDaemon(false);
            
            QuaneRen.LOGGER.info("Starting audio playback thread");
            // audioThread is assigned before start, so when the new thread later compares itself
            // with audioThread under the lock, it sees itself unless a stop intervened.
            audioThread.start();
            QuaneRen.LOGGER.info("Audio thread started: " + audioThread.getName());
            
            // Wait a moment to check if playback started successfully
            try {
                QuaneRen.LOGGER.info("Waiting 500ms to check playback status");
                // The wait only feeds the log lines below. A playback that starts after 500 ms is
                // reported as not playing yet, and nothing is retried.
                Thread.sleep(500);
                
                // Check if playback started successfully
                synchronized (this) {
                    if (!isPlaying) {
                        QuaneRen.LOGGER.warn("Playback thread started but music is not marked as playing after initialization");
                        if (audioThread != null && audioThread.isAlive()) {
                            QuaneRen.LOGGER.info("But playback thread is still alive");
                        } else {
                            QuaneRen.LOGGER.error("Playback thread has already terminated");
                        }
                    } else {
                        QuaneRen.LOGGER.info("Playback successfully marked as playing");
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the caller's thread still
                // sees the interruption.
                Thread.currentThread().interrupt();
                QuaneRen.LOGGER.warn("Interrupted while waiting for playback initialization", e);
            }
            
        } catch (Exception e) {
            // track cannot be null here, because a null track returns before anything that could
            // throw.
            QuaneRen.LOGGER.error("Failed to set up playback: " + track.getName(), e);
            QuaneRen.LOGGER.error("Stack trace:");
            for (StackTraceElement element : e.getStackTrace()) {
                QuaneRen.LOGGER.error("  " + element.toString());
            }
            // Clears the state when setting up the thread itself fails, for example when start
            // throws. Errors inside the thread are handled by the thread.
            synchronized (this) {
                isPlaying = false;
                currentlyPlaying = null;
            }
        }
        
        QuaneRen.LOGGER.info("===== MusicManager.playMusic() completed =====");
    }
    
    /**
     * Generate a simple test tone for debugging audio playback issues
     */
    private byte[] generateSimpleTestTone() {
        // Builds a fixed tone with no dependence on any field: 44100 * 500 / 1000 = 22050 frames,
        // times 4 bytes, gives 88200 bytes.
        QuaneRen.LOGGER.info("Generating simple test tone");
        
        int sampleRate = 44100;
        int durationMs = 500;
        double frequency = 440.0; // A4 note
        
        // Integer arithmetic: 44100 * 500 = 22050000, divided by 1000 gives exactly 22050 samples.
        int samples = (sampleRate * durationMs) / 1000;
        byte[] audioData = new byte[samples * 4];
        
        // Each step writes one little-endian 16-bit stereo frame with the same sample on both channels
        for (int i = 0; i < samples; i++) {
            // Generate sine wave
            double angle = 2.0 * Math.PI * i * frequency / sampleRate;
            double sampleValue = Math.sin(angle);
            
            // Scale to 16-bit range
            double amplitude = 0.3; // Keep volume low
            // Peak value is 32767 * 0.3, truncated to 9830, leaving headroom below the 16-bit
            // limit.
            short sample = (short) (sampleValue * Short.MAX_VALUE * amplitude);
            
            // Left channel
            audioData[i * 4] = (byte) (sample & 0xFF);
            // Low byte first, then high byte, makes each sample little endian. For example, -1
            // (0xFFFF) gives 0xFF, 0xFF. The arithmetic shift keeps the sign bits in the high
            // byte.
            audioData[i * 4 + 1] = (byte) ((sample >> 8) & 0xFF);
            // Right channel (same as left)
            audioData[i * 4 + 2] = (byte) (sample & 0xFF);
            audioData[i * 4 + 3] = (byte) ((sample >> 8) & 0xFF);
        }
        
        QuaneRen.LOGGER.info("Test tone generated: " + audioData.length + " bytes");
        return audioData;
    }
    
    /**
     * List available audio mixers for debugging
     */
    private void listAvailableMixers() {
        // Called at the start of every playMusic, so each play request logs the full mixer list,
        // including vendors, which the constructor's check does not.
        try {
            Mixer.Info[] mixers = AudioSystem.getMixerInfo();
            QuaneRen.LOGGER.info("Available audio mixers: " + mixers.length);
            
            for (Mixer.Info info : mixers) {
                QuaneRen.LOGGER.info("Mixer: " + info.getName() + 
                                      ", Description: " + info.getDescription() +
                                      ", Vendor: " + info.getVendor());
                
                // Try to get mixer capabilities
                try {
                    Mixer mixer = AudioSystem.getMixer(info);
                    Line.Info[] sourceLines = mixer.getSourceLineInfo();
                    QuaneRen.LOGGER.info("  Source lines: " + sourceLines.length);
                    for (Line.Info lineInfo : sourceLines) {
                        QuaneRen.LOGGER.info("    " + lineInfo.toString());
                    }
                } catch (Exception e) {
                    QuaneRen.LOGGER.warn("Failed to get detailed info for mixer: " + info.getName(), e);
                }
            }
        } catch (Exception e) {
            QuaneRen.LOGGER.warn("Failed to list audio mixers", e);
        }
    }

    /**
     * Stop the currently playing music
     */
    public void stopMusic() {
        // Only a playback that has reached the playing state is interrupted and has its line
        // closed. Closing the line under the lock makes a write blocked on the audio thread
        // return, and the loop then sees isPlaying false.
        synchronized (this) {
            // When nothing is marked as playing, a thread that is still starting up is only
            // forgotten below; it then finds it is no longer the audio thread and gives up.
            if (isPlaying && audioThread != null) {
                // isPlaying is cleared first, so the loop exits at its next check even if
                // interrupt and close have no effect on a blocked read.
                QuaneRen.LOGGER.info("Stopping currently playing music");
                isPlaying = false;
                
                // Interrupt the audio thread
                if (audioThread.isAlive()) {
                    // Interrupting matters mainly for the 10 ms sleep in the empty-read branch;
                    // the read and write calls are not interrupt-driven.
                    audioThread.interrupt();
                    QuaneRen.LOGGER.info("Audio thread interrupted");
                }
                
                // Stop and close the audio line if it exists
                if (currentLine != null) {
                    // stop discards playback without draining, so audio still in the line's buffer
                    // is dropped rather than played out.
                    try {
                        currentLine.stop();
                        currentLine.close();
                        QuaneRen.LOGGER.info("Audio line stopped and closed");
                    } catch (Exception e) {
                        QuaneRen.LOGGER.warn("Failed to stop audio line properly: " + e.getMessage(), e);
                    }
                    currentLine = null;
                }
                
                currentlyPlaying = null;
                QuaneRen.LOGGER.info("Music playback stopped");
                QuaneRen.LOGGER.info("Sending network update: stopped playing music");
            }
            // Cleared in every case. A thread that is still starting then fails its identity check
            // and ends itself.
            audioThread = null;
        }
    }
    
    /**
     * Add a multiplayer music player for a specific player
     * @param playerId The UUID of the player
     * @param playerName The name of the player
     * @param trackName The name of the track to play
     * @param trackFilePath The file path of the track to play
     */
    public void addMultiplayerMusicPlayer(UUID playerId, String playerName, String trackName, String trackFilePath) {
        // A player added through this overload gets full volume, 1.0.
        addMultiplayerMusicPlayer(playerId, playerName, trackName, trackFilePath, 1.0f);
    }
    
    /**
     * Add a multiplayer music player for a specific player
     * @param playerId The UUID of the player
     * @param playerName The name of the player
     * @param trackName The name of the track to play
     * @param trackFilePath The file path of the track to play
     * @param volume The volume level (0.0 to 1.0)
     */
    public void addMultiplayerMusicPlayer(UUID playerId, String playerName, String trackName, String trackFilePath, float volume) {
        // Remove any existing player for this player
        if (multiplayerMusicPlayers.containsKey(playerId)) {
            // The old player is stopped before the new one is created, so one UUID never keeps two
            // running players from this method.
            multiplayerMusicPlayers.get(playerId).stop();
            multiplayerMusicPlayers.remove(playerId);
        }
        
        // Create and start a new player
        MultiplayerMusicPlayer player = new MultiplayerMusicPlayer(playerId, playerName, trackName, trackFilePath, volume);
        // The player is stored before start is called, so removeMultiplayerMusicPlayer and
        // stopAllMultiplayerMusicPlayers can reach it as soon as it starts.
        multiplayerMusicPlayers.put(playerId, player);
        player.start();
        
        QuaneRen.LOGGER.info("Added multiplayer music player for player: {} with volume {}", playerName, volume);
    }
    
    /**
     * Remove a multiplayer music player for a specific player
     * @param playerId The UUID of the player
     */
    public void removeMultiplayerMusicPlayer(UUID playerId) {
        // remove returns null for an unknown UUID, making the call a no-op in that case.
        MultiplayerMusicPlayer player = multiplayerMusicPlayers.remove(playerId);
        if (player != null) {
            player.stop();
            QuaneRen.LOGGER.info("Removed multiplayer music player for player: {}", player.getPlayerName());
        }
    }
    
    /**
     * Stop all multiplayer music players
     */
    public void stopAllMultiplayerMusicPlayers() {
        // ConcurrentHashMap iteration does not throw if another thread adds or removes entries
        // meanwhile. A player added during this loop may miss stop but still be removed by clear.
        for (MultiplayerMusicPlayer player : multiplayerMusicPlayers.values()) {
            player.stop();
        }
        multiplayerMusicPlayers.clear();
    }
    
    /**
     * Get all active multiplayer music players
     * @return Collection of active multiplayer music players
     */
    public Collection<MultiplayerMusicPlayer> getMultiplayerMusicPlayers() {
        // The returned view stays live, so later additions and removals show through it, while
        // callers cannot change the map through it.
        return Collections.unmodifiableCollection(multiplayerMusicPlayers.values());
    }

    public boolean isMusicPlaying() {
        synchronized (this) {
            // Both must hold, so the result is false during the window in which a thread has
            // started but not yet marked itself as playing.
            return isPlaying && currentlyPlaying != null;
        }
    }

    public MusicTrack getCurrentlyPlaying() {
        synchronized (this) {
            return currentlyPlaying;
        }
    }

    public List<MusicTrack> getAvailableTracks() {
        synchronized (this) {
            // A copy, so callers can iterate or keep it while reloadTracks clears and refills the
            // real list.
            return new ArrayList<>(availableTracks);
        }
    }

    public void reloadTracks() {
        // The lock is held for the whole scan, including duration decoding of every file. The
        // playback loop's per-pass state check, and the getters, wait until the scan finishes.
        synchronized (this) {
            QuaneRen.LOGGER.info("Reloading music tracks from directory: " + musicDirectory.getAbsolutePath());
            // The list is emptied before the folder checks, so a missing folder or no matching
            // files leaves no tracks rather than stale ones.
            availableTracks.clear();
            
            // A plain file named quaneren also fails here, because isDirectory is false.
            if (!musicDirectory.exists() || !musicDirectory.isDirectory()) {
                QuaneRen.LOGGER.error("Music directory does not exist or is not a directory: " + musicDirectory.getAbsolutePath());
                return;
            }
            
            // Get all supported audio files
            File[] files = musicDirectory.listFiles((dir, name) -> {
                // Matching is case-insensitive, so "Song.MP3" is included. FLAC is accepted here
                // but has no special decoder and is read through AudioSystem.
                String lowerName = name.toLowerCase();
                // Support common audio formats
                return lowerName.endsWith(".mp3") || 
                       lowerName.endsWith(".wav") || 
                       lowerName.endsWith(".ogg") || 
                       lowerName.endsWith(".flac");
            });
            
            // Sort files to put WAV files first
            if (files != null && files.length > 0) {
                // For example, ["b.mp3", "A.wav", "c.ogg"] becomes A.wav, b.mp3, c.ogg: WAV files
                // first, then the rest, each group ordered by lowercase name.
                Arrays.sort(files, (f1, f2) -> {
                    String n1 = f1.getName().toLowerCase();
                    String n2 = f2.getName().toLowerCase();
                    
                    boolean f1IsWav = n1.endsWith(".wav");
                    boolean f2IsWav = n2.endsWith(".wav");
                    
                    if (f1IsWav && !f2IsWav) return -1;  // WAV files come first
                    if (!f1IsWav && f2IsWav) return 1;   // Non-WAV files come after WAV files
                    return n1.compareTo(n2);             // Otherwise alphabetical order
                });
            }
            
            // listFiles returns null when the folder cannot be listed, and an empty array when
            // nothing matches; both end the reload with an empty list.
            if (files == null || files.length == 0) {
                QuaneRen.LOGGER.info("No audio files found in music directory");
                return;
            }
            
            QuaneRen.LOGGER.info("Found " + files.length + " audio files");
            
            for (File file : files) {
                try {
                    // Entries that merely end in an audio extension but are directories are
                    // skipped without being counted as failures.
                    if (file.isFile()) {
                        QuaneRen.LOGGER.info("Processing audio file: " + file.getName());
                        
                        // Extract track name (remove file extension)
                        String fileName = file.getName();
                        int dotIndex = fileName.lastIndexOf('.');
                        // dotIndex > 0 keeps a name that starts with a dot whole: "song.mp3" gives
                        // "song", "a.b.wav" gives "a.b", and ".wav" stays ".wav".
                        String trackName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
                        
                        // Calculate duration using appropriate method for the file type
                        long durationMs = 0;
                        try {
                            boolean isMP3 = AudioDecoder.isMP3File(file);
                            boolean isOGG = AudioDecoder.isOGGFile(file);
                            
                            // The same MP3-then-OGG order as in playback, so a file gets its
                            // duration from the decoder that will later play it.
                            if (isMP3) {
                                durationMs = AudioDecoder.getMP3DurationMs(file);
                            } else if (isOGG) {
                                durationMs = AudioDecoder.getOGGDurationMs(file);
                            } else {
                                AudioInputStream audioStream = AudioSystem.getAudioInputStream(file);
                                AudioFormat format = audioStream.getFormat();
                                // getFrameLength returns -1 (AudioSystem.NOT_SPECIFIED) when the
                                // length is unknown. That gives a negative duration, which the
                                // check below replaces with the default.
                                long frames = audioStream.getFrameLength();
                                // Long times float gives float division. For example, 441000
                                // frames at 44100 frames per second gives 10000 ms, and 22050
                                // frames gives 500 ms.
                                durationMs = (long) (frames * 1000L / format.getFrameRate());
                                audioStream.close();
                            }
                            
                            // If duration is still 0, use a default value
                            if (durationMs <= 0) {
                                // The playback loop also uses this value as its stop time.
                                durationMs = AudioDecoder.DEFAULT_DURATION_MS;
                            }
                        } catch (Exception e) {
                            QuaneRen.LOGGER.warn("Failed to calculate duration for " + file.getName(), e);
                            // A file whose duration cannot be read still becomes a track with the
                            // default duration, instead of being left out.
                            durationMs = AudioDecoder.DEFAULT_DURATION_MS;
                        }
                        
                        // Create MusicTrack object
                        MusicTrack track = new MusicTrack(trackName, file.getAbsolutePath(), durationMs);
                        // Tracks are added in sorted file order, so the list that
                        // getAvailableTracks returns keeps WAV files first.
                        availableTracks.add(track);
                        QuaneRen.LOGGER.info("Added track: " + track.getName() + " (" + track.getDurationMs() + "ms)");
                    }
                } catch (Exception e) {
                    // An exception for one file is logged and skipped, and the remaining files are
                    // still processed.
                    QuaneRen.LOGGER.error("Failed to process audio file: " + file.getName(), e);
                }
            }
            
            QuaneRen.LOGGER.info("Successfully loaded " + availableTracks.size() + " music tracks");
        }
    }

    public File getMusicDirectory() {
        return musicDirectory;
    }
    
    public String getMusicDirectoryPath() {
        return musicDirectory.getAbsolutePath();
    }
    
    /**
     * Test audio playback functionality by playing a short test tone
     */
    public void testAudioPlayback() {
        // Plays the generated tone on a line from AudioSystem, ignoring selectedMixer, and blocks
        // the caller until drain finishes, about 500 ms. It does not touch the single-track
        // playback state.
        QuaneRen.LOGGER.info("Running audio playback test");
        try {
            // Generate a test tone
            byte[] testTone = generateSimpleTestTone();
            
            // Create audio format
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            // This format matches the byte layout of generateSimpleTestTone exactly: 44.1 kHz,
            // 16-bit, stereo, signed, little endian.
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(
                new DataLine.Info(SourceDataLine.class, format));
            
            line.open(format);
            line.start();
            
            QuaneRen.LOGGER.info("Playing test tone");
            line.write(testTone, 0, testTone.length);
            // drain waits until all 88200 bytes have played; stop and close follow only after
            // that.
            line.drain();
            line.stop();
            line.close();
            
            QuaneRen.LOGGER.info("Audio playback test completed successfully");
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Audio playback test failed: " + e.getMessage(), e);
        }
    }

    /**
     * Refresh the list of available tracks (alias for reloadTracks)
     */
    public void refreshTracks() {
        reloadTracks();
    }
    
    /**
     * Check if music is currently playing (alias for isMusicPlaying)
     */
    public boolean isPlaying() {
        return isMusicPlaying();
    }
    
    /**
     * Get the current volume level (0.0 to 1.0)
     */
    public float getVolumeLevel() {
        return volumeLevel;
    }
    
    /**
     * Set the volume level (0.0 to 1.0)
     */
    public void setVolumeLevel(float volume) {
        // Clamped to the range the gain formula expects: 1.5 becomes 1.0 and -0.2 becomes 0.0,
        // which the MASTER_GAIN mapping then turns into the control's minimum.
        this.volumeLevel = Math.max(0.0f, Math.min(1.0f, volume));
        QuaneRen.LOGGER.info("Volume set to: " + this.volumeLevel);
        
        // Update volume if currently playing
        updateVolume();
    }
    
    /**
     * Update the volume of the currently playing audio
     */
    private void updateVolume() {
        // Has no effect when no line has been published. MASTER_GAIN is preferred, as when the
        // line was first set up; control lookups that fail are logged, not thrown.
        if (currentLine != null && currentLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            try {
                FloatControl volumeControl = (FloatControl) currentLine.getControl(FloatControl.Type.MASTER_GAIN);
                float minVolume = volumeControl.getMinimum();
                float maxVolume = volumeControl.getMaximum();
                
                // Convert our 0.0-1.0 range to the line's volume range, in decibels
                float gainValue = Math.max(minVolume, Math.min(maxVolume, (float) (20 * Math.log10(volumeLevel))));
                // The same decibel mapping as at playback start: a level of 0.25 gives 20 *
                // log10(0.25), about -12.04 dB, clamped to the control's range.
                volumeControl.setValue(gainValue);
                
                QuaneRen.LOGGER.info("Volume updated to: " + gainValue + " (raw level: " + volumeLevel + ")");
            } catch (Exception e) {
                QuaneRen.LOGGER.warn("Failed to update volume: " + e.getMessage(), e);
            }
        } else if (currentLine != null && currentLine.isControlSupported(FloatControl.Type.VOLUME)) {
            try {
                // Use the alternative volume control if available
                FloatControl volumeControl = (FloatControl) currentLine.getControl(FloatControl.Type.VOLUME);
                // Like the setup path, the VOLUME control gets the raw 0.0 to 1.0 level without
                // mapping it onto the control's range.
                volumeControl.setValue(volumeLevel);
                QuaneRen.LOGGER.info("Alternative volume control updated to: " + volumeLevel);
            } catch (Exception e) {
                QuaneRen.LOGGER.warn("Failed to update alternative volume control: " + e.getMessage(), e);
            }
        }
    }
}
