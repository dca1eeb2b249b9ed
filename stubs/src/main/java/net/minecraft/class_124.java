package net.minecraft;

/** Stand-in for the game's text formatting codes: bold and gold. */
public enum class_124 {
    field_1067,
    field_1065
}
