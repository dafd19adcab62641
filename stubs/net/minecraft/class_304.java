/*
 * Ignores the key code and category, and presses come only from press().
 */
package net.minecraft;

/** Stand-in for Minecraft's KeyBinding: counts presses until they are polled. */
public class class_304 {
    private final String translationKey;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
    }

    public String method_1431() {
        return translationKey;
    }

    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
