package net.minecraft;

/** Stand-in for Minecraft's MusicTracker: the stand-in plays no background music, so stop does nothing. */
public class class_1142 {
    public void method_4859() {
    }
}
