package net.minecraft;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the game client: the one instance, its local player and world (null outside a
 * world), the current screen, the text renderer and the window; tasks handed to it run on the
 * client thread at the next tick.
 */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Host side: where chat messages to the local player are printed. */
    public final PrintStream out;

    public class_310(int scaledWidth, int scaledHeight, PrintStream out) {
        this.window = new class_1041(scaledWidth, scaledHeight);
        this.out = out;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Sets the current screen, set up at the window size; null closes it. */
    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Hands a task to the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the tasks handed over so far, as each tick does. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
