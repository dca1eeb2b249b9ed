package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/**
 * Stand-in for Fabric API's key binding helper: a registered binding is one the host counts key
 * presses for.
 */
public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** Host side: a press of the key with this code counts for each binding registered for it. */
    public static void pressKey(int keyCode) {
        for (class_304 binding : REGISTERED) {
            if (binding.getKeyCode() == keyCode) {
                binding.press();
            }
        }
    }

    /** Host side: the bindings registered so far. */
    public static List<class_304> registered() {
        return new ArrayList<>(REGISTERED);
    }
}
