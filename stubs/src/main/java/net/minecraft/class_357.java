package net.minecraft;

/**
 * Stand-in for the game's slider: a click or drag sets its value (0 to 1) from the mouse x, and
 * a changed value is applied, then the message updated.
 */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        setValueFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        // The game's slider uses (mouseX - (x + 4)) / (width - 8) here.
        double value = Math.max(0.0, Math.min(1.0, (mouseX - x) / width));
        if (value != field_22753) {
            field_22753 = value;
            method_25344();
            method_25346();
        }
    }
}
