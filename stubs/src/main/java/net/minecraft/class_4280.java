package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's list with one selected entry: rows laid out from the top, one every
 * itemHeight, centred at the row width; a click on a row selects it and hands the click to it.
 * Rows that don't fit the height are not shown (the list doesn't scroll).
 */
public abstract class class_4280<E extends class_4280.class_4281<E>> implements class_364 {
    protected int field_22758;
    protected int height;
    protected int top;
    protected int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    public class_4280(class_310 client, int width, int height, int top, int itemHeight) {
        this.field_22758 = width;
        this.height = height;
        this.top = top;
        this.itemHeight = itemHeight;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /**
     * The game's list returns a fixed 220 here, not the list width.
     */
    public int method_25322() {
        return field_22758;
    }

    public E method_25336() {
        return selected;
    }

    private int rowLeft() {
        return field_22758 / 2 - method_25322() / 2;
    }

    private int visibleRows() {
        return Math.min(entries.size(), height / itemHeight);
    }

    /** The row under the point, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < rowLeft() || mouseX >= rowLeft() + method_25322() || mouseY < top) {
            return -1;
        }
        int row = (int) ((mouseY - top) / itemHeight);
        return row < visibleRows() ? row : -1;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int hoveredRow = rowAt(mouseX, mouseY);
        for (int i = 0; i < visibleRows(); i++) {
            entries.get(i).method_25343(context, i, top + i * itemHeight, rowLeft(), method_25322(), itemHeight,
                    mouseX, mouseY, i == hoveredRow, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        selected = entries.get(row);
        return selected.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= 0 && mouseX < field_22758 && mouseY >= top && mouseY < top + height;
    }

    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract class_2561 method_37006();
    }
}
