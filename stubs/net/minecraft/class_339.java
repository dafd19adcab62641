/*
 * Draws widgets as flat grey boxes rather than Minecraft's button textures; a click plays no
 * sound, unlike Minecraft's ClickableWidget.
 */
package net.minecraft;

/** Stand-in for Minecraft's ClickableWidget: a rectangular widget with a label that reacts to clicks. */
public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;
    private boolean focused;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    @Override
    public void method_46421(int x) {
        this.x = x;
    }

    @Override
    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** Whether the point lies inside the widget's rectangle. */
    protected boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && isInside(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && isInside(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, a release calls no release hook.
        return button == 0;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0) {
            onDrag(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    /** Called on a left click inside an active, visible widget. */
    public void method_25348(double mouseX, double mouseY) {
    }

    /** Called while the left button drags this (focused) widget. */
    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        boolean hovered = isInside(mouseX, mouseY);
        int fill = !field_22763 ? 0xFF3A3A3A : hovered || focused ? 0xFF8A8A9A : 0xFF6B6B6B;
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + field_22758 - 1, y + field_22759 - 1, fill);
        drawMessage(context, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    /** Draws the message centred in the widget. */
    protected void drawMessage(class_332 context, int color) {
        class_327 renderer = textRenderer();
        context.method_27534(renderer, message, x + field_22758 / 2, y + (field_22759 - 8) / 2, color);
    }

    /** The client's text renderer, or a fresh one when there is no client. */
    protected static class_327 textRenderer() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1772 != null ? client.field_1772 : new class_327();
    }
}
