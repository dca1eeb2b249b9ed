package me.quaneren.sickarch.gui;

import java.awt.Desktop;
import java.io.File;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import me.quaneren.sickarch.QuaneRen;
import me.quaneren.sickarch.manager.MusicTrack;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Screen listing the available music tracks, with stop, multiplayer settings, open folder and
 * close buttons, a volume slider drawn and hit-tested by hand, and a test audio area in the top
 * left corner.
 */
public class MusicPlayerScreen extends class_437 {
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private TrackListWidget trackListWidget;
    private class_4185 stopButton;
    private class_4185 openFolderButton;
    
    // Test button configuration
    private static final int TEST_BUTTON_X = 10;
    private static final int TEST_BUTTON_Y = 10;
    private static final int TEST_BUTTON_WIDTH = 80;
    private static final int TEST_BUTTON_HEIGHT = 20;
    
    // Test status
    private boolean showTestInfo = false;
    private long testInfoStartTime = 0;
    private static final long TEST_INFO_DURATION = 3000; // Show test info for 3 seconds
    // Y of the fallback close button drawn in the last frame, or -1 when none was drawn
    private int fallbackCloseButtonY = -1;
    
    public MusicPlayerScreen() {
        super(class_2561.method_43471("gui.quaneren.player.title"));
    }
    
    // Volume slider components
    private int volumeSliderX;
    private int volumeSliderY;
    private int volumeSliderWidth = 200;
    private int volumeSliderHeight = 20;
    private int volumeHandleX;
    private boolean isDraggingVolume = false;
    private float volumeLevel = 1.0f; // Initialize with default value
    
    @Override
    protected void method_25426() {
        // Each part of setup sits in its own try block, so one failing part is logged and the rest
        // of the screen is still built.
        try {
            // Clear existing widgets
            this.method_37067();
            
            // Debug info
            QuaneRen.LOGGER.info("Initializing MusicPlayerScreen with dimensions: " + this.field_22789 + "x" + this.field_22790);
            
            // Refresh music tracks with error handling
            if (QuaneRen.musicManager != null) {
                try {
                    QuaneRen.musicManager.refreshTracks();
                    // The slider starts from the manager's stored level. If loading fails,
                    // volumeLevel stays at 1.0, or at whatever an earlier init left.
                    volumeLevel = QuaneRen.musicManager.getVolumeLevel();
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Error refreshing tracks or loading volume: " + e.getMessage());
                }
            }
            
            // Track list - positioned below the title and test button
            int trackListTop = 30;
            // Example: a 240 pixel high screen gives a 115 pixel list running from y 30 to y 145,
            // clear of the volume label at height - 95 and the slider at height - 80.
            int trackListHeight = this.field_22790 - 125; // Leaves room for buttons and volume slider at the bottom
            int itemHeight = 24;
            
            try {
                int trackListWidth = this.field_22789 - 20;
                // The constructor reads the manager's track list directly. A null manager or a
                // failure there leaves trackListWidget null, and render then shows the no tracks
                // message instead.
                this.trackListWidget = new TrackListWidget(this.field_22787, trackListWidth, trackListHeight, trackListTop, itemHeight);
                this.method_25429(this.trackListWidget);
                this.method_48265(this.trackListWidget);
                
                QuaneRen.LOGGER.info("Track list widget created with width: " + trackListWidth + ", height: " + trackListHeight + ", top: " + trackListTop);
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error creating track list widget: " + e.getMessage());
            }
            
            // Buttons with better positioning and error handling
            int centerX = this.field_22789 / 2;
            // Bottom layout, measured from the screen height: slider at -80, instruction at -65,
            // button row at -45, close button at -22.
            int buttonY = this.field_22790 - 45; // Position below the volume slider
            try {
                // Stop button (left of center)
                this.stopButton = class_4185.method_46430(
                    class_2561.method_43471("gui.quaneren.player.stop"),
                    button -> {
                        try {
                            if (QuaneRen.musicManager != null) {
                                QuaneRen.musicManager.stopMusic();
                                // Force refreshing the UI
                                this.method_25423(this.field_22787, this.field_22789, this.field_22790);
                            }
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Error stopping music: " + e.getMessage());
                        }
                    }
                ).method_46434(centerX - BUTTON_WIDTH - 85, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
                this.method_37063(this.stopButton);
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error creating stop button: " + e.getMessage());
            }
            
            try {
                // Add multiplayer settings button (center)
                this.method_37063(class_4185.method_46430(
                    class_2561.method_43471("gui.quaneren.player.multiplayer_settings"),
                    button -> {
                        try {
                            class_310.method_1551().method_1507(new MultiplayerSettingsScreen(this));
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Error opening multiplayer settings: " + e.getMessage());
                        }
                    }
                ).method_46434(centerX - 75, buttonY, 150, BUTTON_HEIGHT).method_46431());
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error creating multiplayer settings button: " + e.getMessage());
            }
            
            try {
                // Open folder button (right of center)
                this.openFolderButton = class_4185.method_46430(
                    class_2561.method_43471("gui.quaneren.player.open_folder"),
                    button -> openMusicFolder()
                ).method_46434(centerX + 85, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
                this.method_37063(this.openFolderButton);
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error creating open folder button: " + e.getMessage());
            }
            
            try {
                // Back button (centered at bottom)
                this.method_37063(class_4185.method_46430(
                    class_2561.method_43471("gui.close"),
                    button -> this.field_22787.method_1507(null)
                ).method_46434(this.field_22789 / 2 - 100, this.field_22790 - 22, 200, BUTTON_HEIGHT).method_46431());
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error creating close button: " + e.getMessage());
            }
            
            // Initialize volume slider
            this.volumeSliderX = (this.field_22789 / 2) - (this.volumeSliderWidth / 2);
            this.volumeSliderY = this.field_22790 - 80;
            // Handle position follows from volume. Example: 0.5 × 200 puts it 100 pixels right of
            // the slider start.
            this.volumeHandleX = this.volumeSliderX + (int)(this.volumeLevel * this.volumeSliderWidth);
            
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Error initializing MusicPlayerScreen: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        try {
            this.fallbackCloseButtonY = -1;
            // Draw background directly instead of calling the default background renderer
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000); // Semi-transparent black background
            
            // Only continue if critical components are available
            if (this.field_22793 == null) {
                QuaneRen.LOGGER.warn("Text renderer is null, using fallback rendering");
                return;
            }
            
            // Draw title centered at top
            int titleX = this.field_22789 / 2;
            if (this.field_22785 != null) {
                context.method_27534(this.field_22793, this.field_22785, titleX, 10, 0xFFFFFF);
            }
            
            // Draw instruction
            class_2561 instruction = class_2561.method_43471("gui.quaneren.player.instruction");
            context.method_27534(this.field_22793, instruction, titleX, this.field_22790 - 65, 0xAAAAAA);
            
            // Render track list (safely)
            if (this.trackListWidget != null) {
                try {
                    this.trackListWidget.method_25394(context, mouseX, mouseY, delta);
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Error rendering track list: " + e.getMessage());
                    
                    // Show error in place of track list
                    String errorMsg = class_2561.method_43471("gui.quaneren.player.track_list_error").getString();
                    int msgX = this.field_22789 / 2 - this.field_22793.method_1727(errorMsg) / 2;
                    int msgY = this.field_22790 / 2 - this.field_22793.field_2000 / 2;
                    // Draw a semi-transparent rectangle behind the text for better visibility
                    context.method_25294(msgX - 5, msgY - 2, msgX + this.field_22793.method_1727(errorMsg) + 5, msgY + 12, 0x88FF0000);
                    context.method_51433(this.field_22793, errorMsg, msgX, msgY, 0xFFFFFF, true);
                }
            } else {
                // Show track list not available message
                String noTrackListMsg = class_2561.method_43471("gui.quaneren.player.no_tracks").getString();
                int msgX = this.field_22789 / 2 - this.field_22793.method_1727(noTrackListMsg) / 2;
                int msgY = this.field_22790 / 2 - this.field_22793.field_2000 / 2;
                context.method_51433(this.field_22793, noTrackListMsg, msgX, msgY, 0xAAAAAA, true);
            }
            
            // Render volume slider
            if (this.volumeSliderX > 0 && this.volumeSliderY > 0 && this.volumeSliderWidth > 0 && this.volumeSliderHeight > 0) {
                // Draw slider background
                context.method_25294(this.volumeSliderX, this.volumeSliderY, this.volumeSliderX + this.volumeSliderWidth, this.volumeSliderY + this.volumeSliderHeight, 0xFF404040);
                // Draw slider border
                context.method_49601(this.volumeSliderX, this.volumeSliderY, this.volumeSliderWidth, this.volumeSliderHeight, 0xFFAAAAAA);
                // Draw filled portion - ensure we never draw outside the slider bounds
                int safeHandleX = Math.max(this.volumeSliderX, Math.min(this.volumeSliderX + this.volumeSliderWidth, this.volumeHandleX));
                context.method_25294(this.volumeSliderX, this.volumeSliderY, safeHandleX, this.volumeSliderY + this.volumeSliderHeight, 0xFF00FF00);
                // Draw handle/cursor
                context.method_25294(safeHandleX - 5, this.volumeSliderY - 5, safeHandleX + 5, this.volumeSliderY + this.volumeSliderHeight + 5, 0xFFFFFFFF);
                
                // Draw volume label
                String volumeText = class_2561.method_43469("gui.quaneren.player.volume", Math.round(this.volumeLevel * 100)).getString();
                context.method_25300(this.field_22793, volumeText, this.field_22789 / 2, this.volumeSliderY - 15, 0xFFFFFF);
            }
            
            // Draw test audio button
            context.method_25294(TEST_BUTTON_X, TEST_BUTTON_Y, TEST_BUTTON_X + TEST_BUTTON_WIDTH, TEST_BUTTON_Y + TEST_BUTTON_HEIGHT, 0xFF404040);
            context.method_49601(TEST_BUTTON_X, TEST_BUTTON_Y, TEST_BUTTON_WIDTH, TEST_BUTTON_HEIGHT, 0xFFAAAAAA);
            class_2561 testButtonText = class_2561.method_43471("gui.quaneren.player.test_audio");
            if (testButtonText != null && this.field_22793 != null) {
                // Centres the label. Example: a 40 pixel label in the 80 pixel area starts at 10 +
                // 20 = 30.
                int testButtonTextX = TEST_BUTTON_X + (TEST_BUTTON_WIDTH - this.field_22793.method_27525(testButtonText)) / 2;
                int testButtonTextY = TEST_BUTTON_Y + (TEST_BUTTON_HEIGHT - this.field_22793.field_2000) / 2;
                context.method_51439(this.field_22793, testButtonText, testButtonTextX, testButtonTextY, 0xFFFFFF, true);
            }
            
            // Draw test info message if active
            if (showTestInfo && System.currentTimeMillis() - testInfoStartTime < TEST_INFO_DURATION) {
                class_2561 messageText = class_2561.method_43471("gui.quaneren.player.test_info");
                if (messageText != null && this.field_22793 != null) {
                    String message = messageText.getString();
                    int msgWidth = this.field_22793.method_1727(message);
                    int msgX = this.field_22789 / 2 - msgWidth / 2;
                    int msgY = 40;
                    
                    // Draw background for better visibility
                    context.method_25294(msgX - 5, msgY - 2, msgX + msgWidth + 5, msgY + 12, 0xFF202020);
                    context.method_51433(this.field_22793, message, msgX, msgY, 0xFF00FF00, true);
                }
            } else if (showTestInfo) {
                showTestInfo = false;
            }
            
            // Render buttons inside their own try-catch so a failure falls back to a simple close button
            try {
                // Count buttons properly
                int buttonCount = 0;
                // Separate rendering of buttons
                for (class_364 child : this.method_25396()) {
                    if (child instanceof class_4185 button) {
                        buttonCount++;
                        
                        // Directly render the button using its render method
                        button.method_25394(context, mouseX, mouseY, delta);
                        
                        // Manually draw text for buttons directly
                        if (button.method_25369() != null) {
                            int buttonX = button.method_46426();
                            int buttonY = button.method_46427();
                            int buttonWidth = button.method_25368();
                            int buttonHeight = button.method_25364();
                            
                            // Center the text by default
                            context.method_27534(
                                this.field_22793,
                                button.method_25369(),
                                buttonX + buttonWidth / 2,
                                buttonY + buttonHeight / 2 - 4,
                                0xFFFFFF
                            );
                        }
                    }
                }
                
                QuaneRen.LOGGER.info("Rendering " + buttonCount + " buttons in MusicPlayerScreen");
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error rendering buttons: " + e.getMessage());
                
                // Create a fallback close button if rendering fails
                String fallbackCloseText = class_2561.method_43471("gui.close").getString();
                int fallbackCloseX = this.field_22789 / 2 - 50;
                int fallbackCloseY = this.field_22790 - 30;
                this.fallbackCloseButtonY = fallbackCloseY;
                
                // The fallback hit area in method_25402 follows this rectangle, width / 2 - 50 and
                // height - 30, 100 × 20.
                context.method_25294(fallbackCloseX, fallbackCloseY, fallbackCloseX + 100, fallbackCloseY + 20, 0xFFCC0000);
                context.method_49601(fallbackCloseX, fallbackCloseY, 100, 20, 0xFFFFFFFF);
                context.method_25300(this.field_22793, fallbackCloseText, this.field_22789 / 2, fallbackCloseY + 5, 0xFFFFFF);
            }
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Critical error rendering MusicPlayerScreen: " + e.getMessage(), e);
            
            // Last resort error display
            if (context != null && this.field_22793 != null) {
                String errorText = class_2561.method_43471("gui.quaneren.player.screen_error").getString();
                context.method_25300(this.field_22793, errorText, this.field_22789 / 2, this.field_22790 / 2 - 10, 0xFF0000);
                
                // Draw a simple close button as UI recovery option
                String exitText = class_2561.method_43471("gui.close").getString();
                int exitX = this.field_22789 / 2 - 50;
                int exitY = this.field_22790 / 2 + 20;
                this.fallbackCloseButtonY = exitY;
                context.method_25294(exitX, exitY, exitX + 100, exitY + 20, 0xFF800000);
                context.method_49601(exitX, exitY, 100, 20, 0xFFFFFFFF);
                context.method_25300(this.field_22793, exitText, this.field_22789 / 2, exitY + 5, 0xFFFFFF);
            }
        }
    }
    
    // Triggered by clicking the test audio area
    private void runAudioTest() {
        try {
            QuaneRen.LOGGER.info("Running audio test...");
            
            // Set the UI message
            showTestInfo = true;
            testInfoStartTime = System.currentTimeMillis();
            
            // Run the test in a separate thread to avoid locking the UI
            new Thread(() -> {
                try {
                    // Test if Java Sound is working by querying mixers
                    Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                    QuaneRen.LOGGER.info("Found " + mixers.length + " audio mixers");
                    
                    // Log information about available mixers
                    for (Mixer.Info mixer : mixers) {
                        QuaneRen.LOGGER.info(" - " + mixer.getName() + " (" + mixer.getDescription() + ")");
                    }
                    
                    // Test playing a simple sound through our music manager
                    if (QuaneRen.musicManager != null) {
                        try {
                            QuaneRen.musicManager.testAudioPlayback();
                        } catch (Exception e) {
                            QuaneRen.LOGGER.error("Error playing test sound: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Error during audio test: " + e.getMessage());
                }
            }, "AudioTestThread").start();
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Error starting audio test: " + e.getMessage());
        }
    }
    
    private void openMusicFolder() {
        String folderPath = QuaneRen.musicManager.getMusicDirectoryPath();
        QuaneRen.LOGGER.info("Opening music folder: " + folderPath);
        
        try {
            // Ensure the directory exists
            File musicFolder = new File(folderPath);
            // Creates the folder first, so the file manager opens an existing path. If creation
            // fails, nothing is launched.
            if (!musicFolder.exists()) {
                if (!musicFolder.mkdirs()) {
                    QuaneRen.LOGGER.error("Failed to create music folder: " + folderPath);
                    return;
                } else {
                    QuaneRen.LOGGER.info("Created missing music folder: " + folderPath);
                }
            }
            
            // Open the folder using the appropriate OS command
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder processBuilder;
            
            // The first OS name match wins. Anything that is neither Windows nor Mac falls through
            // to xdg-open.
            if (os.contains("win")) {
                processBuilder = new ProcessBuilder("explorer.exe", folderPath);
            } else if (os.contains("mac")) {
                processBuilder = new ProcessBuilder("open", folderPath);
            } else { // Linux or other
                processBuilder = new ProcessBuilder("xdg-open", folderPath);
            }
            
            // start() only launches the process. A file manager that exits with an error is not
            // seen here, and the success log is still written.
            processBuilder.start();
            QuaneRen.LOGGER.info("Successfully opened music folder");
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Failed to open music folder: " + e.getMessage(), e);
            
            // Try to use Java's Desktop API as a fallback
            try {
                // The Desktop API is tried only when starting the process threw.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(new File(folderPath));
                }
            } catch (Exception ex) {
                QuaneRen.LOGGER.error("Fallback method also failed: " + ex.getMessage(), ex);
            }
        }
    }
    
    // Helper method for custom hit detection
    private boolean isPointInRect(double pointX, double pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Both edges count, so a rectangle at x with width w accepts x through x + w, which is one
        // pixel wider than the drawn fill.
        return pointX >= rectX && pointX <= rectX + rectWidth && pointY >= rectY && pointY <= rectY + rectHeight;
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check if clicked on volume slider
        if (isPointInRect(mouseX, mouseY, this.volumeSliderX, this.volumeSliderY, this.volumeSliderWidth, this.volumeSliderHeight)) {
            this.isDraggingVolume = true;
            // Sets the volume on press as well, so a single click without dragging still moves the
            // slider.
            updateVolumeFromMouse(mouseX);
            return true;
        }
        
        // Check if clicked on test audio button
        if (isPointInRect(mouseX, mouseY, TEST_BUTTON_X, TEST_BUTTON_Y, TEST_BUTTON_WIDTH, TEST_BUTTON_HEIGHT)) {
            // Run audio test when clicking the test button
            runAudioTest();
            return true;
        }
        
        // Handle regular button clicks
        boolean handled = super.method_25402(mouseX, mouseY, button);
        if (handled) {
            return true;
        }
        
        // Fallback click detection for the fallback close button, where the last frame drew one
        // because button rendering or the whole render failed
        int fallbackCloseX = this.field_22789 / 2 - 50;
        int fallbackCloseY = this.fallbackCloseButtonY;
        if (fallbackCloseY >= 0 && isPointInRect(mouseX, mouseY, fallbackCloseX, fallbackCloseY, 100, 20)) {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any release ends a drag, even one outside the slider.
        this.isDraggingVolume = false;
        return super.method_25406(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.isDraggingVolume) {
            // The drag keeps updating even when the mouse leaves the slider, because
            // updateVolumeFromMouse clamps the value.
            updateVolumeFromMouse(mouseX);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
    
    private void updateVolumeFromMouse(double mouseX) {
        // Calculate volume based on position within the slider
        float newVolume = Math.max(0, Math.min(1, (float)(mouseX - this.volumeSliderX) / this.volumeSliderWidth));
        this.volumeLevel = newVolume;
        this.volumeHandleX = this.volumeSliderX + (int)(this.volumeLevel * this.volumeSliderWidth);
        
        // Update the music manager with the new volume
        if (QuaneRen.musicManager != null) {
            // Each drag step sends the level to the manager, not only the release.
            QuaneRen.musicManager.setVolumeLevel(volumeLevel);
        }
    }
    
    /**
     * Scrolling list with one entry for each track, filled once when built. Tracks added later
     * appear only after the screen is set up again.
     */
    private class TrackListWidget extends class_4280<TrackListWidget.MusicTrackEntry> {
        public TrackListWidget(class_310 client, int width, int height, int top, int itemHeight) {
            super(client, width, height, top, itemHeight);
            QuaneRen.LOGGER.info("Creating track list widget with " + QuaneRen.musicManager.getAvailableTracks().size() + " tracks");
            QuaneRen.LOGGER.info("Track list widget dimensions - width: " + width + ", height: " + height + ", top: " + top);
            for (MusicTrack track : QuaneRen.musicManager.getAvailableTracks()) {
                QuaneRen.LOGGER.info("Adding track to list: " + track.getName());
                this.method_25321(new MusicTrackEntry(track));
            }
        }
        
        @Override
        public int method_25322() {
            // Return a narrower width for tracks to avoid hitting scrollbar
            return this.field_22758 - 30; // Padding keeps play buttons away from scrollbar
        }
        
        // Position scrollbar
        public int getScrollbarPositionX() {
            return this.field_22758 - 10; // Position scrollbar 10 pixels from right edge
        }
        
        protected void renderHeader(class_332 context, int x, int y, int entryWidth, int entryHeight) {
            // No header to render
        }
        
        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }
        
        public class MusicTrackEntry extends class_4280.class_4281<MusicTrackEntry> {
            private final MusicTrack track;
            private int playButtonX;
            private int playButtonY;
            private int playButtonWidth = 60;
            private int playButtonHeight = 20;
            private boolean isHoveringPlayButton;
            
            public MusicTrackEntry(MusicTrack track) {
                this.track = track;
                QuaneRen.LOGGER.info("Created track entry: " + track.getName());
            }
            
            @Override
            public class_2561 method_37006() {
                return class_2561.method_43470(track.getName());
            }
            
            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Play the track on any click within the entry
                try {
                    QuaneRen.LOGGER.info("Track file path: " + track.getFilePath());
                    
                    // Check if the file exists
                    File trackFile = new File(track.getFilePath());
                    QuaneRen.LOGGER.info("Track file exists: " + trackFile.exists());
                    QuaneRen.LOGGER.info("Track file readable: " + trackFile.canRead());
                    QuaneRen.LOGGER.info("Track file size: " + trackFile.length() + " bytes");
                    
                    // Make sure the global music manager is available
                    if (QuaneRen.musicManager == null) {
                        QuaneRen.LOGGER.error("Music manager is not initialized!");
                        return false;
                    }
                    
                    // Refresh tracks before playing to ensure we have the latest files
                    QuaneRen.LOGGER.info("Refreshing tracks before playback attempt");
                    // Refreshes the manager's tracks, then plays the MusicTrack object this entry
                    // was built with.
                    QuaneRen.musicManager.refreshTracks();
                    
                    // Check if Java Sound system is functioning
                    QuaneRen.LOGGER.info("Checking Java Sound capabilities");
                    try {
                        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                        QuaneRen.LOGGER.info("Available mixers: " + mixers.length);
                        for (Mixer.Info mixer : mixers) {
                            QuaneRen.LOGGER.info("Mixer: " + mixer.getName());
                        }
                    } catch (Exception e) {
                        QuaneRen.LOGGER.error("Failed to access audio mixers: " + e.getMessage());
                    }
                    
                    // Attempt to play the track
                    QuaneRen.LOGGER.info("Attempting to play track through music manager");
                    QuaneRen.musicManager.playMusic(track);
                    
                    // Add direct check of playback status
                    QuaneRen.LOGGER.info("Music manager isPlaying: " + QuaneRen.musicManager.isPlaying());
                    QuaneRen.LOGGER.info("Currently playing track: " + 
                            (QuaneRen.musicManager.getCurrentlyPlaying() != null ? 
                            QuaneRen.musicManager.getCurrentlyPlaying().getName() : "null"));
                    
                    // Force refresh the screen to update UI
                    class_310 client = class_310.method_1551();
                    // Only rebuilds when this screen type is showing, using the current window's
                    // scaled size, so the playing highlight moves to the new track.
                    if (client.field_1755 instanceof MusicPlayerScreen) {
                        client.field_1755.method_25423(client, client.method_22683().method_4486(), client.method_22683().method_4502());
                    }
                    return true;
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Failed to play track: " + track.getName(), e);
                    return false;
                }
            }
            
            @Override
            public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
                class_310 client = class_310.method_1551();
                class_327 textRenderer = client.field_1772;
                
                // Check if this track is currently playing
                boolean isPlaying = QuaneRen.musicManager.getCurrentlyPlaying() != null && 
                                    QuaneRen.musicManager.getCurrentlyPlaying().getName().equals(track.getName());
                
                // Always draw a solid base background
                context.method_25294(x, y, x + entryWidth, y + entryHeight, 0xFF000000);  // Base fully opaque black
                
                // Add colored overlay based on state
                if (isPlaying) {
                    // Highlight currently playing track with red tint
                    context.method_25294(x, y, x + entryWidth, y + entryHeight, 0xCCFF5555);
                } else if (hovered) {
                    // Highlight hovered track with lighter gray
                    context.method_25294(x, y, x + entryWidth, y + entryHeight, 0xCCAAAAAA);
                } else {
                    // Regular semi-transparent gray
                    context.method_25294(x, y, x + entryWidth, y + entryHeight, 0x99444444);
                }
                
                // Add a white border
                context.method_49601(x, y, entryWidth, entryHeight, 0xFFFFFFFF);
                
                // Calculate text vertical center
                int textColor = 0xFFFFFF;
                // Centres text vertically. Example: a 24 pixel row with a 9 pixel font gives an
                // offset of 7 after integer division.
                int textY = y + (entryHeight - textRenderer.field_2000) / 2;
                
                // Draw track name with shadow for better contrast
                context.method_51433(textRenderer, track.getName(), x + 5, textY, textColor, true);
                
                // Calculate position for duration at the right edge of the entry
                String duration = track.getFormattedDuration();
                // Right-aligns the duration 5 pixels inside the row. The hover play button, 70
                // pixels from the right, draws over it.
                int durationX = x + entryWidth - textRenderer.method_1727(duration) - 5;
                
                // Draw duration text with shadow for better visibility
                context.method_51433(textRenderer, duration, durationX, textY, 0xFFFFFF, true);
                
                // Always show play button when hovering over a track that's not playing
                if (hovered && !isPlaying) {
                    // Calculate play button position with spacing from the right edge
                    this.playButtonX = x + entryWidth - 70;
                    this.playButtonY = y + (entryHeight - this.playButtonHeight) / 2;
                    
                    // Check if mouse is over play button
                    this.isHoveringPlayButton = mouseX >= this.playButtonX && 
                                               mouseX <= this.playButtonX + this.playButtonWidth && 
                                               mouseY >= this.playButtonY && 
                                               mouseY <= this.playButtonY + this.playButtonHeight;
                    
                    // Draw play button with green color (lighter when hovering)
                    int buttonColor = this.isHoveringPlayButton ? 0xFF4CAF50 : 0xFF2E7D32;
                    context.method_25294(this.playButtonX, this.playButtonY, 
                                this.playButtonX + this.playButtonWidth, this.playButtonY + this.playButtonHeight, 
                                buttonColor);
                    
                    // Draw button border
                    context.method_49601(this.playButtonX, this.playButtonY, 
                                      this.playButtonWidth, this.playButtonHeight, 0xFFFFFFFF);
                    
                    // Draw play symbol and text centered in play button
                    String playText = "\u25B6 Play";
                    // Center text horizontally without offset for truly centered appearance
                    int playTextX = this.playButtonX + (this.playButtonWidth / 2);
                    int playTextY = this.playButtonY + (this.playButtonHeight - textRenderer.field_2000) / 2;
                    context.method_25300(textRenderer, playText, playTextX, playTextY, 0xFFFFFF);
                }
                
                // "Playing" indicator
                if (isPlaying) {
                    String playingText = "\u25B6 PLAYING";
                    int playingWidth = textRenderer.method_1727(playingText);
                    // Position at the bottom of the track entry
                    int indicatorY = y + entryHeight - textRenderer.field_2000 - 3;
                    
                    // Background for the text for better readability
                    context.method_25294(x + 5, indicatorY - 1, x + playingWidth + 15, indicatorY + textRenderer.field_2000 + 1, 0xCC000000);
                    context.method_51433(textRenderer, playingText, x + 10, indicatorY, 0xFFFF55, true);
                }
            }
        }
    }
}
