/*
 * Holds the single key binding for the music screen and registers it through Fabric's
 * KeyBindingHelper with default key code 80.
 */
package me.quaneren.sickarch.config;

import me.quaneren.sickarch.QuaneRen;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public class ModKeybinds {
    /**
     * Null until registerKeybinds runs, and the tick handler in QuaneRen reads it, so registration
     * must come first.
     */
    public static class_304 openMusicGui;
    
    public static void registerKeybinds() {
        openMusicGui = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.quaneren.open_gui",  // Translation key
            class_3675.class_307.field_1668,   // Keyboard key
            80,     // Default key (P)
            "category.quaneren.general"   // Category translation key
        ));
        
        QuaneRen.LOGGER.info("Keybinds registered successfully!");
    }
}
