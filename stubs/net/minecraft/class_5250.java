package net.minecraft;

/** Stand-in for Minecraft's MutableText: a literal string with a style. */
public class class_5250 implements class_2561 {
    private final String string;
    private class_2583 style;

    class_5250(String string, class_2583 style) {
        this.string = string;
        this.style = style;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String toString() {
        // Plain string here; Minecraft's MutableText gives a debug form.
        return string;
    }
}
