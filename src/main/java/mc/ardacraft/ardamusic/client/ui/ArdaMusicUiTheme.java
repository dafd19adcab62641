package mc.ardacraft.ardamusic.client.ui;

import net.minecraft.class_332;

/**
 * Shared drawing for the framed list panels of the music screens.
 */
public final class ArdaMusicUiTheme {
    private static final int PANEL_COLOR = 0xFF161412;
    private static final int GOLD = 0xFFF2AC00;

    private ArdaMusicUiTheme() {
    }

    /**
     * Fills the list area and draws all four edges. Callers that draw rows over the panel draw the
     * edges again afterwards, so the rows do not cover them.
     */
    public static void drawGoldFramedListPanel(class_332 context, int x, int y, int w, int h) {
        // Fill first, edges second, so the edges stay visible on the panel.
        context.method_25294(x, y, x + w, y + h, PANEL_COLOR);
        drawGoldFrameEdges(context, x, y, w, h, true, true, true, true);
    }

    /**
     * Draws 1 px gold edges just inside the box from (x, y) with size w by h; each flag picks one
     * edge.
     */
    public static void drawGoldFrameEdges(class_332 context, int x, int y, int w, int h,
                                          boolean top, boolean bottom, boolean left, boolean right) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (top) {
            context.method_25294(x, y, x + w, y + 1, GOLD);
        }
        if (bottom) {
            // The edge sits on the box's last row: y 10 with h 20 puts it at row 29.
            context.method_25294(x, y + h - 1, x + w, y + h, GOLD);
        }
        if (left) {
            context.method_25294(x, y, x + 1, y + h, GOLD);
        }
        if (right) {
            context.method_25294(x + w - 1, y, x + w, y + h, GOLD);
        }
    }
}
