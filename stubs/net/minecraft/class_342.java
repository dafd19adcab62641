package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's TextFieldWidget: a one-line text input with the caret kept at the end. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private int focusedTicks;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer != null ? textRenderer : new class_327();
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        String value = text == null ? "" : text;
        this.text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        onChanged();
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1865() {
        focusedTicks++;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean acceptsInput() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public void method_25365(boolean focused) {
        if (focused && !method_25370()) {
            focusedTicks = 0;
        }
        super.method_25365(focused);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) {
            return false;
        }
        boolean inside = isInside(mouseX, mouseY);
        method_25365(inside);
        return inside && button == 0;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!acceptsInput()) {
            return false;
        }
        if (chr < 32 || chr == 127 || chr == 167) {
            return false;
        }
        if (text.length() < maxLength) {
            text = text + chr;
            onChanged();
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!acceptsInput()) {
            return false;
        }
        // 259 = Backspace
        if (keyCode == 259) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                onChanged();
            }
            return true;
        }
        // Every other key is ignored here, while Minecraft's TextFieldWidget also handles Delete,
        // the arrow, Home and End keys, and Ctrl shortcuts for select-all, copy, cut and paste.
        return false;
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
        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        int textX = x + 4;
        int textY = y + (h - 8) / 2;
        int room = Math.max(0, w - 8);
        if (text.isEmpty()) {
            if (placeholder != null) {
                context.method_27535(textRenderer, placeholder, textX, textY, 0xFF808080);
            }
        } else {
            // Keep the end of the text (where the caret is) in view.
            String shown = text;
            while (!shown.isEmpty() && textRenderer.method_1727(shown) > room) {
                shown = shown.substring(shown.offsetByCodePoints(0, 1));
            }
            context.method_25303(textRenderer, shown, textX, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
            textX += textRenderer.method_1727(shown);
        }
        if (method_25370() && editable && focusedTicks / 6 % 2 == 0) {
            int caretX = text.isEmpty() ? x + 4 : textX;
            context.method_25294(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
