package net.minecraft;

/** Stand-in for Minecraft's SoundLoader; custom streams open their own files. */
public class class_4237 {
}
