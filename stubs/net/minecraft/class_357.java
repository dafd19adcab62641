package net.minecraft;

/** Stand-in for Minecraft's SliderWidget: a horizontal slider holding a value from 0 to 1. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (field_22763 && field_22764) {
            setValueFromMouse(mouseX);
        }
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (double) (field_22758 - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        int x = method_46426();
        int y = method_46427();
        int w = field_22758;
        int h = field_22759;
        // Drawn from filled rectangles here, where Minecraft's SliderWidget draws its slider
        // textures.
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, field_22763 ? 0xFF3C3C3C : 0xFF262626);
        int handleX = x + (int) (field_22753 * (w - 8));
        boolean hovered = isInside(mouseX, mouseY);
        int handle = !field_22763 ? 0xFF505050 : hovered || method_25370() ? 0xFFC8C8C8 : 0xFF9A9A9A;
        context.method_25294(handleX, y, handleX + 8, y + h, 0xFF000000);
        context.method_25294(handleX + 1, y + 1, handleX + 7, y + h - 1, handle);
        drawMessage(context, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
