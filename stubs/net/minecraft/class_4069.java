package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ParentElement: an element that routes input to its children. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    void method_25395(class_364 focused);

    class_364 method_25399();

    /** The first child under the mouse, or null. */
    private class_364 hoveredChild(double mouseX, double mouseY) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25405(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        // A copy, since a click handler may add or remove children.
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(double mouseX, double mouseY, int button) {
        class_364 child = hoveredChild(mouseX, mouseY);
        return child != null && child.method_25406(mouseX, mouseY, button);
    }

    @Override
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        class_364 focused = method_25399();
        // No dragging flag is kept, unlike Minecraft's ParentElement, so the focused child gets
        // left-button drags even when the press did not land on it.
        return focused != null && button == 0 && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double amount) {
        class_364 child = hoveredChild(mouseX, mouseY);
        return child != null && child.method_25401(mouseX, mouseY, amount);
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
