package mc.ardacraft.ardamusic.client.ui;

import net.minecraft.class_332;

/**
 * Backdrop and framed panel shared by the sub-pages (settings, credits, volume).
 */
public final class ArdaMusicSubpageChrome {
    private static final int BACKDROP_COLOR = 0xFF1C1B18;

    private ArdaMusicSubpageChrome() {
    }

    /**
     * The backdrop is opaque and covers the whole screen, because sub-pages leave the default
     * background empty; the panel then gets the same gold frame as the lists.
     */
    public static void renderPage(class_332 context, int screenWidth, int screenHeight,
                                  int left, int top, int right, int bottom) {
        // The backdrop must be drawn before the panel, or it would cover it.
        context.method_25294(0, 0, screenWidth, screenHeight, BACKDROP_COLOR);
        // Corners become a size: left 40 and right 280 give a width of 240.
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, left, top, right - left, bottom - top);
    }
}
