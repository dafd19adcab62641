package net.minecraft;

/** Stand-in for Minecraft's Text: a text component. */
public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string, class_2583.field_24360);
    }

    /** The plain string of this text. */
    String getString();

    class_2583 method_10866();
}
