package net.minecraft;

/** Stand-in for Minecraft's ResourceManager; the stand-in's reload hands over an empty one. */
public interface class_3300 {
}
