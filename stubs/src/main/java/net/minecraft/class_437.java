package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's screen: set up at a size, it draws its drawable children, hands a mouse
 * press or release to the child under the mouse and a drag to the child that took the press; Esc
 * calls method_25419, which closes it.
 */
public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_364 pressed;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    protected void method_25426() {
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    protected <T extends class_339> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** Focus matters only to keyboard navigation, which the stand-in doesn't do. */
    protected void method_48265(class_364 element) {
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    public List<class_364> method_25396() {
        return children;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A copy, since a child's action may set the screen up again.
        for (class_364 child : new ArrayList<>(children)) {
            // The game's screen offers the press to each child without this hover test; here a
            // child must report the mouse over it.
            if (child.isMouseOver(mouseX, mouseY) && child.method_25402(mouseX, mouseY, button)) {
                pressed = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        pressed = null;
        for (class_364 child : new ArrayList<>(children)) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return child.method_25406(mouseX, mouseY, button);
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return pressed != null && pressed.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
}
