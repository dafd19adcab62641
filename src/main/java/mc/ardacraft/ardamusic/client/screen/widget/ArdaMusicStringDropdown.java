package mc.ardacraft.ardamusic.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import mc.ardacraft.ardamusic.client.ui.ArdaMusicUiTheme;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A closed control showing "prefix label" with an arrow, and a list of string rows that opens
 * below it. The owning screen draws it and passes it clicks and scrolls; it is not a widget child.
 */
public final class ArdaMusicStringDropdown {
    /**
     * rowAt, the list height and the scroll bar all use this constant; they must stay in step.
     */
    private static final int ROW_HEIGHT = 14;
    /** Longer lists scroll inside this many rows. */
    private static final int MAX_VISIBLE_ROWS = 8;
    private static final int PADDING = 4;
    private static final String ELLIPSIS = "...";

    private static final int GOLD = 0xFFF2AC00;
    private static final int FRAME_BROWN = 0xFF6B5A45;
    private static final int ROW_COLOR = 0xFF14141A;
    private static final int SELECTED_COLOR = 0xFF2A3448;
    private static final int HOVER_COLOR = 0xFF3A3A46;
    private static final int TEXT_COLOR = 0xFFECE8E0;
    private static final int MUTED_COLOR = 0xFFC4BAB0;

    private final class_327 textRenderer;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private String prefix = "";
    /**
     * May stay null; a row click then only selects and closes.
     */
    private IntConsumer onSelect;
    private List<String> rowLabels = new ArrayList<>();
    /** -1 = nothing selected. */
    private int selectedIndex = -1;
    private boolean open;
    /** Index of the first row shown in the open list. */
    private int scrollOffset;

    public ArdaMusicStringDropdown(class_327 textRenderer, int x, int y, int width, int height) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setOnSelect(IntConsumer onSelect) {
        this.onSelect = onSelect;
    }

    public void setRowLabels(List<String> labels) {
        // The labels are copied, so later changes to the caller's list do not show here.
        this.rowLabels = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
        // A selection past the new end is dropped rather than moved to another row.
        if (selectedIndex >= rowLabels.size()) {
            selectedIndex = -1;
        }
        clampScroll();
    }

    /** An index outside the rows clears the selection. */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index >= 0 && index < rowLabels.size() ? index : -1;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public int getY() {
        return y;
    }

    /** Height of the list below the control: one row per visible entry, at most 8 rows. */
    public int getDropdownHeight() {
        // For example 3 rows give 42 px and 20 rows give 112 px.
        return visibleRowCount() * ROW_HEIGHT;
    }

    public void renderButton(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = isOverControl(mouseX, mouseY);
        // The fill goes first and the four 1 px edges over it.
        context.method_25294(x, y, x + width, y + height, ROW_COLOR);
        // The frame turns gold while hovered or open, brown otherwise.
        int frame = hovered || open ? GOLD : FRAME_BROWN;
        context.method_25294(x, y, x + width, y + 1, frame);
        context.method_25294(x, y + height - 1, x + width, y + height, frame);
        context.method_25294(x, y, x + 1, y + height, frame);
        context.method_25294(x + width - 1, y, x + width, y + height, frame);

        // Centres text 8 px tall; a 20 px control puts it 6 px below the top.
        int textY = y + (height - 8) / 2;
        String arrow = open ? "^" : "v";
        // The arrow is right-aligned, and both prefix and label are trimmed to end before it.
        int arrowX = x + width - PADDING - textRenderer.method_1727(arrow);
        context.method_25303(textRenderer, arrow, arrowX, textY, GOLD);

        int textX = x + PADDING;
        if (!prefix.isEmpty()) {
            String shownPrefix = trimToWidth(prefix, arrowX - PADDING - textX);
            context.method_25303(textRenderer, shownPrefix, textX, textY, MUTED_COLOR);
            // The advance includes one space between prefix and label.
            textX += textRenderer.method_1727(shownPrefix + " ");
        }
        // The label gets whatever room is left between the prefix and the arrow.
        String label = selectedIndex >= 0 ? rowLabels.get(selectedIndex) : "";
        String shownLabel = trimToWidth(label, arrowX - PADDING - textX);
        if (!shownLabel.isEmpty()) {
            context.method_25303(textRenderer, shownLabel, textX, textY, TEXT_COLOR);
        }
    }

    public void renderDropdownList(class_332 context, int mouseX, int mouseY, float delta) {
        int visible = visibleRowCount();
        if (!open || visible == 0) {
            return;
        }
        int listTop = y + height;
        int listHeight = getDropdownHeight();
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, x, listTop, width, listHeight);
        boolean scrollable = rowLabels.size() > visible;
        // Leave room for the scroll bar when the rows do not all fit.
        int textRight = x + width - PADDING - (scrollable ? 4 : 0);
        int hoveredRow = rowAt(mouseX, mouseY);
        for (int i = 0; i < visible; i++) {
            int idx = scrollOffset + i;
            int rowTop = listTop + i * ROW_HEIGHT;
            // Hover wins over selected, so the row under the pointer is always marked.
            int color = idx == hoveredRow ? HOVER_COLOR : idx == selectedIndex ? SELECTED_COLOR : ROW_COLOR;
            context.method_25294(x, rowTop, x + width, rowTop + ROW_HEIGHT, color);
            // Row text is inset 3 px from the left and the top.
            String label = trimToWidth(rowLabels.get(idx), textRight - (x + 3));
            context.method_25303(textRenderer, label, x + 3, rowTop + 3, TEXT_COLOR);
        }
        if (scrollable) {
            renderScrollbar(context, x + width - 4, listTop + 1, listHeight - 2, visible);
        }
        // Edges are drawn again because the row fills cover the panel's frame.
        ArdaMusicUiTheme.drawGoldFrameEdges(context, x, listTop, width, listHeight, true, true, true, true);
    }

    private void renderScrollbar(class_332 context, int barX, int barY, int barHeight, int visible) {
        context.method_25294(barX, barY, barX + 3, barY + barHeight, 0xFF2A2624);
        // The handle is in proportion to the visible share of rows, never shorter than 6 px.
        int handleHeight = Math.max(6, barHeight * visible / rowLabels.size());
        int maxOffset = Math.max(1, rowLabels.size() - visible);
        // With the numbers above, maxOffset is 12 and offset 12 puts the handle 66 px down, flush
        // with the bottom. The max with 1 keeps the divisor non-zero.
        int handleY = barY + (barHeight - handleHeight) * scrollOffset / maxOffset;
        context.method_25294(barX, handleY, barX + 3, handleY + handleHeight, 0xFF907868);
    }

    /**
     * Closed: a left click on the control opens it, anything else is not handled. Open: a left
     * click on the control closes it, a left click on a row selects it, closes the list and then
     * calls the listener. A click anywhere else closes the list and is still reported as handled,
     * so it does not reach the widgets the list was hiding.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) {
            if (button == 0 && isOverControl(mouseX, mouseY)) {
                openList();
                return true;
            }
            return false;
        }
        if (isOverControl(mouseX, mouseY)) {
            if (button == 0) {
                close();
            }
            return true;
        }
        if (isOverList(mouseX, mouseY)) {
            int idx = rowAt(mouseX, mouseY);
            // A click in the list but on no row, or with another button, keeps the list open.
            if (button == 0 && idx >= 0) {
                selectedIndex = idx;
                // selectedIndex is set and the list closed before the listener runs, so the
                // listener sees the final state and may reopen or change the rows.
                close();
                if (onSelect != null) {
                    onSelect.accept(idx);
                }
            }
            return true;
        }
        close();
        return true;
    }

    public boolean isMouseOverControlOrList(double mouseX, double mouseY) {
        return isOverControl(mouseX, mouseY) || isOverList(mouseX, mouseY);
    }

    /** One row per notch whatever the amount; positive scrolls up. */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Returns false when closed or off the control, so the screen can scroll something else.
        if (!open || verticalAmount == 0.0 || !isMouseOverControlOrList(mouseX, mouseY)) {
            return false;
        }
        scrollOffset += verticalAmount > 0 ? -1 : 1;
        // At the first or last row the offset does not move, but the scroll is still consumed.
        clampScroll();
        return true;
    }

    private void openList() {
        open = true;
        // Scroll just enough that the selected row is in view.
        int visible = visibleRowCount();
        if (selectedIndex >= 0) {
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + visible) {
                // Example: 8 visible, offset 0, selected 10 gives offset 3, so rows 3 to 10 are
                // shown with the selection at the bottom.
                scrollOffset = selectedIndex - visible + 1;
            }
        }
        clampScroll();
    }

    private int visibleRowCount() {
        return Math.min(rowLabels.size(), MAX_VISIBLE_ROWS);
    }

    private void clampScroll() {
        // With 8 rows or fewer the offset is always 0.
        int maxOffset = Math.max(0, rowLabels.size() - MAX_VISIBLE_ROWS);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));
    }

    private boolean isOverControl(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isOverList(double mouseX, double mouseY) {
        int listTop = y + height;
        return open && mouseX >= x && mouseX < x + width
            && mouseY >= listTop && mouseY < listTop + getDropdownHeight();
    }

    /** Index of the row under the mouse in the open list, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        if (!isOverList(mouseX, mouseY)) {
            return -1;
        }
        // Example: pointer 30 px below the list top with offset 2 gives 2 + 30 / 14 = row 4.
        int idx = scrollOffset + (int) ((mouseY - (y + height)) / ROW_HEIGHT);
        // A row past the end of the labels counts as no row.
        return idx < rowLabels.size() ? idx : -1;
    }

    /**
     * Cuts the text so it fits maxWidth with "..." appended; e.g. "minecraft:overworld" in 60 px
     * (6 px a character) becomes "minecra...". Returns "" when not even "..." fits.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        // Drops one character at a time from the end, measuring each try; end 0 tries "..." alone.
        for (int end = text.length() - 1; end >= 0; end--) {
            String cut = text.substring(0, end) + ELLIPSIS;
            if (textRenderer.method_1727(cut) <= maxWidth) {
                return cut;
            }
        }
        return "";
    }
}
