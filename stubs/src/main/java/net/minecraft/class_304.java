package net.minecraft;

/**
 * Stand-in for the game's key binding: counts the presses of its key, and method_1434 gives true
 * once for each press since the last call.
 */
public class class_304 {
    private final int keyCode;
    private int timesPressed;

    /**
     * Keeps keyCode only; the game's binding keeps all four arguments.
     */
    public class_304(String translationKey, class_3675.class_307 type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public synchronized boolean method_1434() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Host side: the key was pressed once. */
    public synchronized void press() {
        timesPressed++;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
