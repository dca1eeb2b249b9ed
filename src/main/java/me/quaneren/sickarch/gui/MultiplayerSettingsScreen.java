/*
 * Builds the slider and back button in method_25426, then method_25394 draws the title,
 * description, info text and labels over them. The screen keeps its own multiplayerVolume copy.
 * That copy is read from QuaneRen.multiplayerConfig on each method_25426 call and pushed back
 * whenever the slider's method_25344 fires, which also writes the file. The back button and
 * method_25419 both save again before switching to parent. Config access and rendering sit inside
 * catch blocks that log errors instead of throwing.
 */
package me.quaneren.sickarch.gui;

import me.quaneren.sickarch.QuaneRen;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Settings screen with one volume slider bound to QuaneRen.multiplayerConfig. Closing it
 * returns to the parent screen.
 */
public class MultiplayerSettingsScreen extends class_437 {
    private final class_437 parent;
    
    /**
     * Shared with the anonymous slider, which reads and writes this outer field, so its label and
     * the stored config follow the same value.
     */
    private float multiplayerVolume;
    private class_357 volumeSlider;
    
    public MultiplayerSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.quaneren.multiplayer_settings.title"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        // Load current multiplayer volume settings
        try {
            // When multiplayerConfig is null the slider starts at 1.0, not the config default of
            // 0.75, and nothing is saved.
            multiplayerVolume = QuaneRen.multiplayerConfig != null ? 
                QuaneRen.multiplayerConfig.getMultiplayerVolume() : 1.0f;
        } catch (Exception e) {
            multiplayerVolume = 1.0f; // fallback
            QuaneRen.LOGGER.error("Error loading multiplayer config: " + e.getMessage());
        }
        
        int centerX = this.field_22789 / 2; // field_22789 = width
        int centerY = this.field_22790 / 2; // field_22790 = height
        
        // Multiplayer volume slider
        int sliderY = centerY - 40;
        this.volumeSlider = new class_357(centerX - 100, sliderY, 200, 20, 
            class_2561.method_43469("gui.quaneren.multiplayer_settings.volume", 
                Math.round(multiplayerVolume * 100)), multiplayerVolume) {
            @Override
            protected void method_25346() {
                // The percentage is rounded, so 0.756 shows as 76.
                int volumePercent = Math.round(multiplayerVolume * 100);
                this.method_25355(class_2561.method_43469("gui.quaneren.multiplayer_settings.volume", volumePercent));
            }
            
            @Override
            protected void method_25344() {
                // Copies field_22753 into the outer field, then setMultiplayerVolume clamps it and
                // rewrites the file on every call of this method.
                multiplayerVolume = (float) this.field_22753; // field_22753 = value
                try {
                    if (QuaneRen.multiplayerConfig != null) {
                        QuaneRen.multiplayerConfig.setMultiplayerVolume(multiplayerVolume);
                    }
                } catch (Exception e) {
                    QuaneRen.LOGGER.error("Error saving multiplayer volume: " + e.getMessage());
                }
            }
        };
        this.method_37063(this.volumeSlider);
        
        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> {
            // Save changes before closing
            try {
                if (QuaneRen.multiplayerConfig != null) {
                    QuaneRen.multiplayerConfig.saveConfig();
                }
            } catch (Exception e) {
                QuaneRen.LOGGER.error("Error saving multiplayer config: " + e.getMessage());
            }
            this.field_22787.method_1507(this.parent); // field_22787 = client
        }).method_46433(centerX - 50, this.field_22790 - 30).method_46437(100, 20).method_46431());
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        try {
            // Called first, so everything drawn after it lies over whatever it draws.
            super.method_25394(context, mouseX, mouseY, delta);
            
            // Safety check for text renderer
            if (this.field_22793 == null) { // field_22793 = textRenderer
                QuaneRen.LOGGER.warn("Text renderer is null in MultiplayerSettingsScreen");
                // Returning here skips all the text but keeps what super already drew.
                return;
            }
            
            // Draw title
            class_2561 titleText = class_2561.method_43471("gui.quaneren.multiplayer_settings.title")
                    .method_27695(class_124.field_1067, class_124.field_1065);
            context.method_27534(this.field_22793, titleText, this.field_22789 / 2, 20, 0xFFFFFF);
            
            // Draw description
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            
            // Text is laid out around centerY, with the description 60 above and the info 50
            // below; at a height of 480 these land at y 180 and 290.
            int descriptionY = centerY - 60;
            class_2561 descriptionText = class_2561.method_43471("gui.quaneren.multiplayer_settings.description");
            context.method_27534(this.field_22793, descriptionText, centerX, descriptionY, 0xFFFFFF);
            
            // Draw info text
            int infoY = centerY + 50;
            class_2561 infoText = class_2561.method_43471("gui.quaneren.multiplayer_settings.info");
            context.method_27534(this.field_22793, infoText, this.field_22789 / 2, infoY, 0xFFFFFF);
            
            // Draw slider label
            if (this.volumeSlider != null && this.volumeSlider.method_25369() != null) {
                // The slider's message is drawn again over the slider's own, 6 pixels below its top
                // edge, as the button labels below are.
                context.method_27534(this.field_22793, this.volumeSlider.method_25369(), centerX, centerY - 34, 0xFFFFFF);
            }
            
            // Draw button labels
            for (class_364 drawable : this.method_25396()) {
                // Walks every child from method_25396 and redraws the message of each class_4185
                // it finds.
                if (drawable instanceof class_4185 button) {
                    if (button.method_25369() != null) {
                        int buttonX = button.method_46426();
                        int buttonY = button.method_46427();
                        int buttonWidth = button.method_25368();
                        int buttonHeight = button.method_25364();
                        
                        // Centers the label on the button, 4 pixels above its middle; a 100 by 20
                        // button at y 450 gets its text at y 456.
                        context.method_27534(this.field_22793, button.method_25369(), 
                                buttonX + buttonWidth / 2, buttonY + buttonHeight / 2 - 4, 0xFFFFFF);
                    }
                }
            }
            
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Error rendering MultiplayerSettingsScreen: " + e.getMessage(), e);
            // Draw error message instead of crashing
            if (context != null && this.field_22793 != null) {
                String errorText = "Error rendering screen";
                context.method_25300(this.field_22793, errorText, 
                        this.field_22789 / 2, this.field_22790 / 2 - 10, 0xFF0000);
                String backText = "Back";
                int backX = this.field_22789 / 2 - 50;
                int backY = this.field_22790 - 30;
                context.method_25294(backX, backY, backX + 100, backY + 20, 0xFF404040);
                context.method_49601(backX, backY, 100, 20, 0xFFFFFFFF);
                context.method_25300(this.field_22793, backText, 
                        this.field_22789 / 2, backY + 5, 0xFFFFFF);
            }
        }
    }
    
    @Override
    public void method_25419() {
        // Save changes before closing
        try {
            if (QuaneRen.multiplayerConfig != null) {
                QuaneRen.multiplayerConfig.saveConfig();
            }
        } catch (Exception e) {
            QuaneRen.LOGGER.error("Error saving multiplayer config on close: " + e.getMessage());
        }
        // Saves again on close so leaving without the back button still persists the value,
        // although setMultiplayerVolume has already saved each slider change.
        this.field_22787.method_1507(this.parent); // field_22787 = client
    }
}
