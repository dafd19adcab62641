package net.minecraft;

/** Stand-in for Minecraft's TextRenderer: a fixed-width font, 6 px per character and 9 px high. */
public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;

    public class_327() {
    }

    /**
     * Every code point counts 6 px here; Minecraft measures each glyph, so real widths differ.
     */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }
}
