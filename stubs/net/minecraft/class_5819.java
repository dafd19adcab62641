package net.minecraft;

/** Stand-in for Minecraft's Random; nothing here draws from it. */
public class class_5819 {
}
