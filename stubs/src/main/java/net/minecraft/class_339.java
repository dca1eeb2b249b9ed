package net.minecraft;

/**
 * Stand-in for the game's clickable widget, the base of buttons and sliders: a message and a
 * rectangle, drawn as a box.
 */
public abstract class class_339 implements class_364 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x, y, x + width, y + height, 0xFF404040);
        context.method_49601(x, y, width, height, 0xFFAAAAAA);
    }

    /**
     * The stub counts the mouse as over the widget whenever the point is inside the rectangle,
     * while the game's widget also needs to be active and visible.
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
