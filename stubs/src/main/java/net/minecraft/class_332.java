package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's draw context: nothing is painted; each text drawn is remembered with
 * where it was drawn (x, y).
 */
public class class_332 {
    /** A text drawn at x, y. */
    public record DrawnText(String text, int x, int y) {
    }

    private final List<DrawnText> texts = new ArrayList<>();

    /** Host side: the texts drawn so far, in the order they were drawn. */
    public List<DrawnText> texts() {
        return texts;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y));
        return x + textRenderer.method_1727(text);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }
}
