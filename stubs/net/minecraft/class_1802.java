package net.minecraft;

/** Stand-in for Minecraft's Items: item constants (only the compass here). */
public final class class_1802 {
    public static final class_1792 field_8251 = new class_1792("compass");

    private class_1802() {
    }
}
