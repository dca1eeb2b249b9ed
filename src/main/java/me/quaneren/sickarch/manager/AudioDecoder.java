package me.quaneren.sickarch.manager;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import me.quaneren.sickarch.QuaneRen;

public class AudioDecoder {
    
    // Buffer size for audio processing
    private static final int BUFFER_SIZE = 8192;
    
    // Default duration if calculation fails (3 minutes)
    static final long DEFAULT_DURATION_MS = 180000;
    
    /**
     * Helper method to check if a file is an MP3
     */
    public static boolean isMP3File(File file) {
        QuaneRen.LOGGER.info("Checking if file is MP3: " + file.getAbsolutePath());
        
        if (file != null && file.exists() && file.canRead()) {
            String fileName = file.getName().toLowerCase();
            return fileName.endsWith(".mp3");
        }
        
        QuaneRen.LOGGER.error("File is invalid for MP3 check");
        return false;
    }
    
    /**
     * Helper method to check if a file is an OGG
     */
    public static boolean isOGGFile(File file) {
        QuaneRen.LOGGER.info("Checking if file is OGG: " + file.getAbsolutePath());
        
        if (file != null && file.exists() && file.canRead()) {
            String fileName = file.getName().toLowerCase();
            return fileName.endsWith(".ogg");
        }
        
        QuaneRen.LOGGER.error("File is invalid for OGG check");
        return false;
    }
    
    /**
     * Decode audio from a file to PCM format
     * Supports MP3 and OGG files with appropriate decoders
     * 
     * @param audioFile The audio file to decode
     * @return An audio input stream in PCM format
     */
    public static AudioInputStream decodeAudio(File audioFile) {
        QuaneRen.LOGGER.info("===== Starting Audio Decoding for file: " + audioFile.getAbsolutePath() + " =====");
        QuaneRen.LOGGER.info("File size: " + audioFile.length() + " bytes");
        
        // Check if it's an MP3 file
        if (isMP3File(audioFile)) {
            return decodeMP3(audioFile);
        }
        // Check if it's an OGG file
        else if (isOGGFile(audioFile)) {
            return decodeOGG(audioFile);
        } else {
            // Try using standard Java Sound API for other formats (WAV, AIFF, etc.)
            try {
                QuaneRen.LOGGER.info("Using standard Java Sound API for file format");
                return AudioSystem.getAudioInputStream(audioFile);
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Failed to decode audio file with standard API: " + e.getMessage(), e);
                return null;
            }
        }
    }
    
    /**
     * Decodes an MP3 file into PCM audio format using JLayer
     * 
     * @param mp3File The MP3 file to decode
     * @return An AudioInputStream containing the decoded PCM audio data
     */
    public static AudioInputStream decodeMP3(File mp3File) {
        QuaneRen.LOGGER.info("Using custom MP3 decoder with JLayer");
        
        try {
            // Open the file for the decoder thread
            FileInputStream fis = new FileInputStream(mp3File);
            BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
            
            // Create decoder thread using JLayer
            MP3DecoderThread decoderThread = new MP3DecoderThread(bis);
            Thread thread = new Thread(decoderThread, "MP3Decoder");
            thread.setPriority(Thread.MAX_PRIORITY);
            // Non-daemon, so an unfinished decode keeps the JVM alive until the input ends or a
            // pipe write fails.
            thread.setDaemon(false);
            thread.start();
            
            // Wait for initialization with timeout
            int maxWaitTimeMs = 10000;
            int waitIntervalMs = 100;
            int totalWaitedMs = 0;
            
            // Polls every 100 ms for up to 10000 ms, which is at most 100 checks. The format check
            // runs before the error check, so a non-null format wins even if an error was also
            // set.
            while (totalWaitedMs < maxWaitTimeMs) {
                // The format stays null until the first frame header gives it.
                if (decoderThread.getAudioFormat() != null) {
                    QuaneRen.LOGGER.info("MP3 decoder initialized successfully, format obtained");
                    break;
                }
                
                if (decoderThread.hasError()) {
                    QuaneRen.LOGGER.error("MP3 decoder initialization failed: " + decoderThread.getErrorMessage());
                    bis.close();
                    fis.close();
                    return null;
                }
                
                Thread.sleep(waitIntervalMs);
                totalWaitedMs += waitIntervalMs;
            }
            
            // Reached only when the loop ran out without a break. A break always leaves
            // totalWaitedMs below 10000.
            if (totalWaitedMs >= maxWaitTimeMs) {
                QuaneRen.LOGGER.error("Timeout waiting for MP3 decoder initialization");
                thread.interrupt();
                bis.close();
                fis.close();
                return null;
            }
            
            // Get the decoded stream and format
            PipedInputStream decodedInputStream = decoderThread.getDecodedInputStream();
            AudioFormat audioFormat = decoderThread.getAudioFormat();
            
            QuaneRen.LOGGER.info("Decoded MP3 format: " + audioFormat);
            QuaneRen.LOGGER.info("Sample rate: " + audioFormat.getSampleRate());
            QuaneRen.LOGGER.info("Channels: " + audioFormat.getChannels());
            QuaneRen.LOGGER.info("Encoding: " + audioFormat.getEncoding());
            QuaneRen.LOGGER.info("Sample size: " + audioFormat.getSampleSizeInBits() + " bits");
            QuaneRen.LOGGER.info("Frame rate: " + audioFormat.getFrameRate());
            QuaneRen.LOGGER.info("Frame size: " + audioFormat.getFrameSize() + " bytes");
            
            // Create and return the audio input stream
            AudioInputStream ais = new AudioInputStream(
                decodedInputStream,
                audioFormat,
                AudioSystem.NOT_SPECIFIED
            );
            
            QuaneRen.LOGGER.info("===== MP3 Decoding started successfully with JLayer =====");
            return ais;
            
        } catch (IOException | InterruptedException e) {
            QuaneRen.LOGGER.error("Error during MP3 decoding initialization: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Decodes an OGG file into PCM audio format using JOrbis
     * 
     * @param oggFile The OGG file to decode
     * @return An AudioInputStream containing the decoded PCM audio data
     */
    public static AudioInputStream decodeOGG(File oggFile) {
        QuaneRen.LOGGER.info("Using custom OGG decoder with JOrbis");
        
        try {
            // Open the file for the decoder thread
            FileInputStream fis = new FileInputStream(oggFile);
            BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
            
            // Create decoder thread using JOrbis
            OGGDecoderThread decoderThread = new OGGDecoderThread(bis);
            Thread thread = new Thread(decoderThread, "OGGDecoder");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.setDaemon(false);
            thread.start();
            
            // Wait for initialization with timeout
            int maxWaitTimeMs = 10000;
            int waitIntervalMs = 100;
            int totalWaitedMs = 0;
            
            // Same polling as the MP3 path: 100 ms steps, at most 10000 ms, and the format check
            // takes precedence over the error check.
            while (totalWaitedMs < maxWaitTimeMs) {
                if (decoderThread.getAudioFormat() != null) {
                    QuaneRen.LOGGER.info("OGG decoder initialized successfully, format obtained");
                    break;
                }
                
                if (decoderThread.hasError()) {
                    QuaneRen.LOGGER.error("OGG decoder initialization failed: " + decoderThread.getErrorMessage());
                    bis.close();
                    fis.close();
                    return null;
                }
                
                Thread.sleep(waitIntervalMs);
                totalWaitedMs += waitIntervalMs;
            }
            
            if (totalWaitedMs >= maxWaitTimeMs) {
                QuaneRen.LOGGER.error("Timeout waiting for OGG decoder initialization");
                thread.interrupt();
                bis.close();
                fis.close();
                return null;
            }
            
            // Get the decoded stream and format
            PipedInputStream decodedInputStream = decoderThread.getDecodedInputStream();
            AudioFormat audioFormat = decoderThread.getAudioFormat();
            
            QuaneRen.LOGGER.info("Decoded OGG format: " + audioFormat);
            QuaneRen.LOGGER.info("Sample rate: " + audioFormat.getSampleRate());
            QuaneRen.LOGGER.info("Channels: " + audioFormat.getChannels());
            QuaneRen.LOGGER.info("Encoding: " + audioFormat.getEncoding());
            QuaneRen.LOGGER.info("Sample size: " + audioFormat.getSampleSizeInBits() + " bits");
            QuaneRen.LOGGER.info("Frame rate: " + audioFormat.getFrameRate());
            QuaneRen.LOGGER.info("Frame size: " + audioFormat.getFrameSize() + " bytes");
            
            // Create and return the audio input stream
            AudioInputStream ais = new AudioInputStream(
                decodedInputStream,
                audioFormat,
                AudioSystem.NOT_SPECIFIED
            );
            
            QuaneRen.LOGGER.info("===== OGG Decoding started successfully with JOrbis =====");
            return ais;
            
        } catch (IOException | InterruptedException e) {
            QuaneRen.LOGGER.error("Error during OGG decoding initialization: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Get the duration of an audio file in milliseconds
     * Uses Java Sound API for WAV/AIFF and app's decoders for MP3/OGG
     * 
     * @param audioFile The audio file to analyze
     * @return Duration in milliseconds or default if calculation fails
     */
    public static long getAudioDurationMs(File audioFile) {
        try {
            // For MP3 files
            if (isMP3File(audioFile)) {
                return getMP3DurationMs(audioFile);
            }
            // For OGG files
            else if (isOGGFile(audioFile)) {
                return getOGGDurationMs(audioFile);
            }
            // For other formats using Java Sound API
            else {
                AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioFile);
                AudioFormat format = audioInputStream.getFormat();
                long frames = audioInputStream.getFrameLength();
                audioInputStream.close();
                
                // An unknown frame length (NOT_SPECIFIED is -1) or a zero frame rate gives the
                // default instead.
                if (frames > 0 && format.getFrameRate() > 0) {
                    // Example: 441000 frames at 44100 frames per second gives 441000000 / 44100 =
                    // 10000 ms.
                    return (long) (frames * 1000L / format.getFrameRate());
                }
                return DEFAULT_DURATION_MS;
            }
        } catch (Exception e) {
            QuaneRen.LOGGER.warn("Error calculating duration for file " + audioFile.getName() + ": " + e.getMessage());
            return DEFAULT_DURATION_MS;
        }
    }
    
    /**
     * Calculate MP3 file duration using JLayer
     */
    public static long getMP3DurationMs(File mp3File) {
        Bitstream bitstream = null;
        try {
            bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(mp3File)));
            long totalMilliseconds = 0;
            
            Header header;
            // Reads every frame header to the end of the file, so the cost grows with file length.
            // A file with no frames returns 0 rather than the default.
            while ((header = bitstream.readFrame()) != null) {
                totalMilliseconds += header.ms_per_frame();
                // closeFrame must follow each readFrame before the next frame can be read.
                bitstream.closeFrame();
            }
            
            return totalMilliseconds;
        } catch (Exception e) {
            QuaneRen.LOGGER.warn("Error calculating MP3 duration: " + e.getMessage());
            return DEFAULT_DURATION_MS;
        } finally {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception e) {
                    // Ignore close exception
                }
            }
        }
    }
    
    /**
     * Calculate OGG file duration using JOrbis
     */
    public static long getOGGDurationMs(File oggFile) {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(oggFile))) {
            SyncState syncState = new SyncState();
            StreamState streamState = new StreamState();
            Page page = new Page();
            Info info = new Info();
            
            syncState.init();
            
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            boolean foundHeader = false;
            long totalGranules = 0;
            long startGranule = -1;
            int serialNo = -1;
            
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                // buffer() reserves room for bytesRead bytes and returns the offset into
                // syncState.data where they must be copied. wrote() then commits them.
                int index = syncState.buffer(bytesRead);
                if (index >= 0) {
                    System.arraycopy(buffer, 0, syncState.data, index, bytesRead);
                    syncState.wrote(bytesRead);
                }
                
                // Process pages in this chunk
                while (true) {
                    int result = syncState.pageout(page);
                    if (result == 0) {
                        break; // Need more data
                    } else if (result == -1) {
                        // -1 means bytes were skipped while resyncing to a page boundary. pageout
                        // is simply called again.
                        continue; // Error or chunk of unknown data
                    }
                    
                    // Initialize stream state with this page
                    if (!foundHeader) {
                        streamState.init(page.serialno());
                        serialNo = page.serialno();
                        info.init();
                        // The first page's first packet is the identification header with the rate
                        Packet packet = new Packet();
                        streamState.pagein(page);
                        streamState.packetout(packet);
                        info.synthesis_headerin(new Comment(), packet);
                        foundHeader = true;
                        startGranule = page.granulepos();
                        continue;
                    }
                    
                    // Update end granule position
                    if (page.serialno() == serialNo) {
                        // Keeps the granule of the latest page with the same serial, so after the
                        // loop this holds the last page's position.
                        totalGranules = page.granulepos();
                    }
                }
            }
            
            // Calculate duration from first and last granule positions
            if (foundHeader && info.rate > 0 && totalGranules > startGranule) {
                return (totalGranules - startGranule) * 1000L / info.rate;
            }
        } catch (Exception e) {
            QuaneRen.LOGGER.warn("Error calculating OGG duration: " + e.getMessage());
        }
        
        return DEFAULT_DURATION_MS;
    }

    /**
     * Worker thread that decodes MP3 using JLayer and writes to pipe
     */
    private static class MP3DecoderThread implements Runnable {
        private final BufferedInputStream inputStream;
        private final PipedOutputStream outputStream;
        private final PipedInputStream decodedInputStream;
        private AudioFormat audioFormat;
        private boolean error;
        private String errorMessage;
        private boolean running;
        
        public MP3DecoderThread(BufferedInputStream inputStream) throws IOException {
            this.inputStream = inputStream;
            this.outputStream = new PipedOutputStream();
            // Pipe capacity is 16384 bytes. Writes block while it is full until the reader drains
            // it, so decoding runs at the pace of consumption.
            this.decodedInputStream = new PipedInputStream(outputStream, BUFFER_SIZE * 2);
            this.error = false;
            this.running = true;
            // The format stays unset until a frame header gives the channel count and rate.
        }
        
        @Override
        public void run() {
            QuaneRen.LOGGER.info("JLayer MP3 decoder thread started: " + Thread.currentThread().getName());
            Bitstream bitstream = null;
            
            try {
                // Create JLayer Bitstream wrapping our input
                bitstream = new Bitstream(inputStream);
                Decoder decoder = new Decoder();
                
                QuaneRen.LOGGER.info("Using direct PCM extraction approach for MP3 decoding");
                
                QuaneRen.LOGGER.info("Starting MP3 decoding loop");
                // Main decoding loop
                while (running) {
                    try {
                        Header header = bitstream.readFrame();
                        if (header == null) {
                            QuaneRen.LOGGER.info("End of MP3 stream reached");
                            break; // End of stream
                        }
                        
                        // Mode 3 is single channel. Every other mode is treated as two channels.
                        int channels = header.mode() == 3 ? 1 : 2; // 3 = mono, otherwise stereo
                        float sampleRate = header.frequency();
                        
                        // Set the audio format when unset or when the header differs from it
                        if (audioFormat == null || audioFormat.getChannels() != channels || 
                            Math.abs(audioFormat.getSampleRate() - sampleRate) > 0.1) {
                            
                            audioFormat = new AudioFormat(
                                sampleRate,
                                16,
                                channels,
                                true,
                                false
                            );
                            QuaneRen.LOGGER.info("Updated audio format based on MP3 header: " + audioFormat);
                        }
                        
                        SampleBuffer buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
                        
                        if (buffer != null) {
                            // The buffer length counts samples across all channels. Example: 2304
                            // stereo samples give 1152 per channel.
                            int samplesPerChannel = buffer.getBufferLength() / channels;
                            // Two bytes per 16-bit sample. Example: 1152 * 2 * 2 = 4608 bytes for
                            // a stereo frame.
                            byte[] frameData = new byte[samplesPerChannel * channels * 2]; // 2 bytes per sample (16-bit)
                            int frameDataLength = 0;
                            
                            // Convert all samples - with bounds checking
                            for (int i = 0; i < samplesPerChannel; i++) {
                                for (int c = 0; c < channels; c++) {
                                    try {
                                        int sampleIndex = i;
                                        // Only add offset for stereo data
                                        if (channels > 1) {
                                            // The buffer holds the channels interleaved, so
                                            // sample i of channel c is at i * channels + c.
                                            sampleIndex = i * channels + c;
                                        }
                                        
                                        if (sampleIndex >= buffer.getBufferLength()) {
                                            break;
                                        }
                                        
                                        // Get raw sample directly from buffer
                                        short sample = buffer.getBuffer()[sampleIndex];
                                        
                                        // Convert to little-endian bytes for the pipe
                                        int position = (i * channels + c) * 2;
                                        if (position < frameData.length - 1) {
                                            // Low byte first, matching the little-endian format
                                            // declared above.
                                            frameData[position] = (byte)(sample & 0xFF);         // LSB
                                            frameData[position + 1] = (byte)((sample >> 8) & 0xFF); // MSB
                                            frameDataLength += 2;
                                        }
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        QuaneRen.LOGGER.warn("Buffer index out of bounds during PCM conversion");
                                        // Continue with what we have rather than crashing
                                        break;
                                    }
                                }
                            }
                            
                            // Write to pipe if we have data
                            if (frameDataLength > 0) {
                                try {
                                    outputStream.write(frameData, 0, frameDataLength);
                                    // flush wakes a reader blocked on the pipe so it sees the new
                                    // bytes without waiting.
                                    outputStream.flush(); // Force flush to ensure data is available immediately
                                    QuaneRen.LOGGER.debug("Wrote " + frameDataLength + " bytes to output stream");
                                } catch (IOException e) {
                                    // Handle pipe disconnection
                                    QuaneRen.LOGGER.error("Error writing to output stream: " + e.getMessage());
                                    // A failed pipe write ends decoding. This is the only way to
                                    // stop early besides the running flag and stream errors.
                                    break;
                                }
                            } else {
                                QuaneRen.LOGGER.warn("No PCM data to write for this frame");
                            }
                        }
                        
                        bitstream.closeFrame();
                        
                    } catch (BitstreamException e) {
                        // Handle bitstream errors
                        QuaneRen.LOGGER.error("Bitstream error during MP3 decoding: " + e.getMessage(), e);
                        // Bitstream errors end decoding. Decoder errors below only skip the
                        // current frame.
                        break;
                    } catch (DecoderException e) {
                        // Handle decoder errors - continue since some frames may be corrupt
                        QuaneRen.LOGGER.error("Decoder error during MP3 decoding: " + e.getMessage(), e);
                        try {
                            // The frame must still be released, or the next readFrame would not
                            // advance.
                            bitstream.closeFrame();
                        } catch (Exception ignored) {}
                        continue;
                    }
                }
                
                QuaneRen.LOGGER.info("MP3 decoding completed");
                
            } catch (Exception e) {
                // Handle any other errors
                QuaneRen.LOGGER.error("Error in JLayer MP3 decoder thread: " + e.getMessage(), e);
                setError("JLayer decoder error: " + e.getMessage());
            } finally {
                // Closing the pipe's output makes the reader get end-of-stream once the buffered
                // bytes are consumed.
                running = false;
                cleanupResources();
                QuaneRen.LOGGER.info("JLayer MP3 decoder thread finished");
            }
        }
        
        private void cleanupResources() {
            try {
                // The output is closed before the input, so the reader is released even if closing
                // the file fails.
                outputStream.close();
                QuaneRen.LOGGER.info("Decoder output stream closed");
            } catch (IOException e) {
                QuaneRen.LOGGER.warn("Failed to close decoder output stream: " + e.getMessage(), e);
            }
            
            try {
                inputStream.close();
                QuaneRen.LOGGER.info("Decoder input stream closed");
            } catch (IOException e) {
                QuaneRen.LOGGER.warn("Failed to close decoder input stream: " + e.getMessage(), e);
            }
        }
        
        private void setError(String message) {
            this.error = true;
            this.errorMessage = message;
        }
        
        public AudioFormat getAudioFormat() {
            return audioFormat;
        }
        
        public PipedInputStream getDecodedInputStream() {
            return decodedInputStream;
        }
        
        public boolean hasError() {
            return error;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public boolean isRunning() {
            return running;
        }
        
        /**
         * The flag is checked once per frame, so decoding stops after the current frame is
         * written.
         */
        public void stop() {
            this.running = false;
        }
    }
    
    /**
     * Worker thread that decodes OGG using JOrbis and writes to pipe
     */
    private static class OGGDecoderThread implements Runnable {
        private final BufferedInputStream inputStream;
        private final PipedOutputStream outputStream;
        private final PipedInputStream decodedInputStream;
        private AudioFormat audioFormat;
        private boolean error;
        private String errorMessage;
        private boolean running;
        
        public OGGDecoderThread(BufferedInputStream inputStream) throws IOException {
            this.inputStream = inputStream;
            this.outputStream = new PipedOutputStream();
            // Pipe capacity is 16384 bytes. Writes block while it is full until the reader drains
            // it.
            this.decodedInputStream = new PipedInputStream(outputStream, BUFFER_SIZE * 2);
            this.error = false;
            this.running = true;
            // The format stays unset until the OGG headers have been read.
        }
        
        @Override
        public void run() {
            QuaneRen.LOGGER.info("JOrbis OGG decoder thread started: " + Thread.currentThread().getName());
            
            try {
                // Create JOrbis objects
                SyncState syncState = new SyncState();
                StreamState streamState = new StreamState();
                Page page = new Page();
                Packet packet = new Packet();
                Info info = new Info();
                Comment comment = new Comment();
                DspState dspState = new DspState();
                Block block = new Block(dspState);
                
                boolean streamInitialized = false;
                
                syncState.init();
                
                // Buffer for reading
                byte[] buffer = new byte[BUFFER_SIZE];
                
                // Decode loop
                while (running) {
                    int bytesRead = inputStream.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) {
                        QuaneRen.LOGGER.info("End of OGG stream reached");
                        break;
                    }
                    
                    int index_sync = syncState.buffer(bytesRead);
                    if (index_sync >= 0) {
                        System.arraycopy(buffer, 0, syncState.data, index_sync, bytesRead);
                        syncState.wrote(bytesRead);
                    }
                    
                    // Process pages
                    int result;
                    // Pages are drained from what has been buffered so far. A return of 0 means
                    // more file bytes are needed.
                    while (running && (result = syncState.pageout(page)) != 0) {
                        if (result == -1) {
                            QuaneRen.LOGGER.warn("Corrupt or missing data in OGG stream");
                            continue;
                        }
                        
                        // Initialize stream if needed
                        if (!streamInitialized) {
                            // The first page fixes the logical stream serial and carries the
                            // identification header, which is the first packet.
                            streamState.init(page.serialno());
                            streamInitialized = true;
                            
                            // Extract header information
                            streamState.pagein(page);
                            streamState.packetout(packet);
                            info.init();
                            comment.init();
                            info.synthesis_headerin(comment, packet);
                            
                            // Read the two remaining header packets
                            int foundHeaders = 0;
                            // The comment and setup headers may span later pages. The inner loop
                            // drains packets and the outer loop pulls more pages, reading more of
                            // the file when pageout needs it. The end of the file leaves with fewer
                            // than two headers read.
                            while (foundHeaders < 2) {
                                while (foundHeaders < 2) {
                                    result = streamState.packetout(packet);
                                    if (result == 0) break;
                                    if (result == -1) {
                                        QuaneRen.LOGGER.warn("Corrupt header in OGG stream");
                                        continue;
                                    }
                                    info.synthesis_headerin(comment, packet);
                                    foundHeaders++;
                                }
                                
                                // Get next page if needed for headers
                                if (foundHeaders < 2) {
                                    result = syncState.pageout(page);
                                    if (result == 0) { // Need more data for headers
                                        bytesRead = inputStream.read(buffer, 0, buffer.length);
                                        if (bytesRead == -1) break;
                                        index_sync = syncState.buffer(bytesRead);
                                        System.arraycopy(buffer, 0, syncState.data, index_sync, bytesRead);
                                        syncState.wrote(bytesRead);
                                        continue;
                                    }
                                    if (result == -1) continue; // Skip corrupt page
                                    streamState.pagein(page);
                                }
                            }
                            
                            // Update audio format based on OGG info
                            int channels = info.channels;
                            float sampleRate = info.rate;
                            audioFormat = new AudioFormat(
                                sampleRate,
                                16, // OGG typically decodes to 16-bit
                                channels,
                                true,  // signed
                                false  // little endian
                            );
                            QuaneRen.LOGGER.info("Updated audio format based on OGG header: " + audioFormat);
                            
                            // Synthesis can only start after all three headers have filled info.
                            dspState.synthesis_init(info);
                            block.init(dspState);
                        } else {
                            // Process normal audio packets
                            streamState.pagein(page);
                            
                            while ((result = streamState.packetout(packet)) != 0) {
                                if (result == -1) {
                                    QuaneRen.LOGGER.warn("Corrupt packet in OGG stream");
                                    continue;
                                }
                                
                                // Decode packet
                                if (block.synthesis(packet) == 0) {
                                    dspState.synthesis_blockin(block);
                                    
                                    // Get decoded PCM data
                                    float[][][] _pcm = new float[1][info.channels][BUFFER_SIZE];
                                    int[] _index = new int[info.channels];
                                    int samples = dspState.synthesis_pcmout(_pcm, _index);
                                    
                                    if (samples > 0) {
                                        float[][] float_pcm = _pcm[0];
                                        
                                        // Convert float samples to bytes for our audio format
                                        byte[] frameData = new byte[samples * info.channels * 2];
                                        int pos = 0;
                                        
                                        for (int i = 0; i < samples; i++) {
                                            for (int ch = 0; ch < info.channels; ch++) {
                                                // Convert float (-1.0 to 1.0) to 16-bit signed integer
                                                // with proper clipping to avoid distortion
                                                if (ch < float_pcm.length && i < float_pcm[ch].length) {
                                                    float sample_float = float_pcm[ch][_index[ch] + i];
                                                    
                                                    // Clip the sample to ensure it's within valid range
                                                    if (sample_float > 1.0f) sample_float = 1.0f;
                                                    if (sample_float < -1.0f) sample_float = -1.0f;
                                                    
                                                    // Convert to 16-bit integer with proper scaling
                                                    short sample_short = (short)(sample_float * Short.MAX_VALUE);
                                            
                                                    // Write as little endian
                                                    int position = (i * info.channels + ch) * 2;
                                                    if (position < frameData.length - 1) {
                                                        // Low byte first, matching the little-endian format
                                                        // set from the headers.
                                                        frameData[position] = (byte)(sample_short & 0xFF);        // LSB
                                                        frameData[position + 1] = (byte)((sample_short >> 8) & 0xFF); // MSB
                                                        pos += 2;
                                                    }
                                                }
                                            }
                                        }
                                        
                                        // Write the converted audio data to our output stream
                                        if (pos > 0) {
                                            try {
                                                outputStream.write(frameData, 0, pos);
                                                outputStream.flush(); // Force flush to ensure data is available immediately
                                                QuaneRen.LOGGER.debug("Wrote " + pos + " bytes to output stream");
                                            } catch (IOException e) {
                                                QuaneRen.LOGGER.error("Error writing to output stream: " + e.getMessage());
                                                // The reader is gone: stop decoding, as the MP3
                                                // decoder does.
                                                running = false;
                                                break;
                                            }
                                        }
                                    }
                                    
                                    // Tells the DSP state how many samples were consumed so they
                                    // are not returned again.
                                    dspState.synthesis_read(samples);
                                }
                            }
                        }
                    }
                }
                
                QuaneRen.LOGGER.info("OGG decoding completed");
                
            } catch (Exception e) {
                // Handle any other errors
                QuaneRen.LOGGER.error("Error in JOrbis OGG decoder thread: " + e.getMessage(), e);
                setError("JOrbis decoder error: " + e.getMessage());
            } finally {
                // Closing the pipe's output makes the reader get end-of-stream once the buffered
                // bytes are consumed.
                running = false;
                cleanupResources();
                QuaneRen.LOGGER.info("JOrbis OGG decoder thread finished");
            }
        }
        
        private void cleanupResources() {
            try {
                outputStream.close();
                QuaneRen.LOGGER.info("Decoder output stream closed");
            } catch (IOException e) {
                QuaneRen.LOGGER.warn("Failed to close decoder output stream: " + e.getMessage(), e);
            }
            
            try {
                inputStream.close();
                QuaneRen.LOGGER.info("Decoder input stream closed");
            } catch (IOException e) {
                QuaneRen.LOGGER.warn("Failed to close decoder input stream: " + e.getMessage(), e);
            }
        }
        
        private void setError(String message) {
            this.error = true;
            this.errorMessage = message;
        }
        
        public AudioFormat getAudioFormat() {
            return audioFormat;
        }
        
        public PipedInputStream getDecodedInputStream() {
            return decodedInputStream;
        }
        
        public boolean hasError() {
            return error;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public boolean isRunning() {
            return running;
        }
        
        /**
         * The flag is checked once per read of the file and once per page, so decoding stops
         * after the current page is processed.
         */
        public void stop() {
            this.running = false;
        }
    }
}
