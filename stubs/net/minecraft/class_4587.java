package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for Minecraft's MatrixStack: a stack of 2D translate-and-scale transforms. */
public class class_4587 {
    /** One transform: a point p maps to translate + scale * p. */
    public record Entry(float translateX, float translateY, float translateZ, float scaleX, float scaleY, float scaleZ) {
    }

    private final Deque<Entry> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Entry(0, 0, 0, 1, 1, 1));
    }

    public void method_22903() {
        stack.push(stack.peek());
    }

    public void method_22909() {
        // Popping the root entry throws here; Minecraft's MatrixStack removes it without a check.
        if (stack.size() <= 1) {
            throw new IllegalStateException("pop on an empty matrix stack");
        }
        stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        Entry e = stack.pop();
        stack.push(new Entry(e.translateX + e.scaleX * x, e.translateY + e.scaleY * y, e.translateZ + e.scaleZ * z,
                e.scaleX, e.scaleY, e.scaleZ));
    }

    public void method_22905(float x, float y, float z) {
        Entry e = stack.pop();
        stack.push(new Entry(e.translateX, e.translateY, e.translateZ, e.scaleX * x, e.scaleY * y, e.scaleZ * z));
    }

    /** The current transform. */
    public Entry peek() {
        return stack.peek();
    }

    public boolean isEmpty() {
        return stack.size() == 1;
    }
}
