package net.minecraft;

import host.TitleScreen;

/**
 * Stand-in for Minecraft's MinecraftClient: the client singleton with its world, player, HUD, screen,
 * sound manager, window and a task queue that the host runs once a tick.
 */
public class class_310 extends class_1255 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    /** The open screen, or null. */
    public class_437 field_1755;

    private final class_1142 musicTracker = new class_1142();
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041();
    private class_634 networkHandler;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void setNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    /** Opens a screen; null closes it, which shows the title screen when no world is loaded. */
    public void method_1507(class_437 screen) {
        // Unlike Minecraft, this stub never opens the death screen when null is passed with a dead
        // player.
        if (screen == null && field_1687 == null) {
            screen = new TitleScreen();
        }
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
        System.out.println("[screen] " + (screen == null ? "none"
                : screen instanceof TitleScreen ? "title" : screen.getClass().getSimpleName()));
    }
}
