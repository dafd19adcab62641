package net.minecraft;

/** Stand-in for Minecraft's Selectable: a marker for elements that can be selected and narrated. */
public interface class_6379 {
}
