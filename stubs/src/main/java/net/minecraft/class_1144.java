package net.minecraft;

/** Stand-in for the game's sound manager: the mod only declares a field of this type. */
public class class_1144 {
}
