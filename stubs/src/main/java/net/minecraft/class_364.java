package net.minecraft;

/** Stand-in for the game's GUI element: mouse press, release and drag, none handled by default. */
public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    /** Host side: whether the point lies on this element. */
    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }
}
