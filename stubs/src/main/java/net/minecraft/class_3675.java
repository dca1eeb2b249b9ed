package net.minecraft;

/** Stand-in for the game's input utilities: only the kind of key a binding listens to. */
public class class_3675 {
    /**
     * The game's enum has two more kinds.
     */
    public enum class_307 {
        field_1668
    }
}
