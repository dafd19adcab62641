/*
 * Lists the tracks of the client music library in a scrollable, filterable panel, gives each row a
 * title field and a composer field, and sends changed credits to the server. recomputeLayout turns
 * the screen size into pixel fields that init, relayoutRows, render and the scroll handler all
 * read, so it must run before any of them. Only rows inside the current scroll window have
 * widgets. relayoutRows copies their text into pendingEdits before destroying them and reads it
 * back when a row reappears. Save merges pending and visible values, sends only those that differ
 * from the cached credits, then clears pendingEdits.
 */
package mc.ardacraft.ardamusic.client.screen;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicCreditsState;
import mc.ardacraft.ardamusic.client.ui.ArdaMusicSubpageChrome;
import mc.ardacraft.ardamusic.client.ui.ArdaMusicUiTheme;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Screen to view and edit music track credits (title + composer). Shows a searchable list of
 * tracks from the music library with editable text fields; Save sends updates to the server.
 * <p>
 * Edits of rows whose widgets are removed during relayout are kept in {@link #pendingEdits} and are
 * sent together with the visible rows when the user clicks Save, so edits to other tracks are not lost on scroll.
 */
public final class ArdaMusicCreditsScreen extends class_437 {

    /**
     * Font identifier used by ardaText, which styles only the "Credits" heading.
     */
    private static final class_2960 ARDA_FONT = new class_2960("arda-regions", "ardafont");

    /**
     * PANEL_GUTTER is the margin from the screen edge to the panel; PANEL_INSET is the margin from
     * the panel edge to its content.
     */
    private static final int PANEL_GUTTER = 6;
    private static final int PANEL_INSET = 18;

    private static final int FIELD_HEIGHT = 18;
    /**
     * Rows sit ROW_HEIGHT + ROW_GAP = 26 px apart, and an 18 px field is centred in its 22 px row
     * with a (22 - 18) / 2 = 2 px top offset.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 4;
    private static final int FILTER_HEIGHT = 20;
    /**
     * Width kept free at the right of the field columns, where renderScrollbar draws at innerW -
     * 4, so the composer field does not cover the bar.
     */
    private static final int SCROLL_GUTTER = 8;

    private static class_2561 ardaText(String value) {
        return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27704(ARDA_FONT));
    }

    /**
     * Screen shown again on close; it is also resized along with this one.
     */
    private final class_437 parent;

    /**
     * Pixel layout written only by recomputeLayout; these stay zero until init has run.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int innerLeft;
    private int innerW;

    private int yFilter;
    private int yList;
    private int listHeight;
    private int yButtons;
    private int yStatus;

    private class_342 filterField;
    /** Per-track row widgets (title + composer) for visible rows. Cleared and rebuilt on scroll/filter. */
    private final Map<String, RowWidgets> rowWidgets = new HashMap<>();
    /**
     * Last-known edit values for tracks that are NOT necessarily shown in the current scroll view.
     * When the user scrolls, previously-visible rows' widgets are destroyed; their current text
     * is flushed here via {@link #flushVisibleRowsToPending} so that Save works even for
     * tracks that have scrolled off-screen.
     */
    private final Map<String, String[]> pendingEdits = new LinkedHashMap<>();
    /**
     * Track ids passing the filter, in library order; scrollOffset and the row window index into
     * this list.
     */
    private final List<String> visibleTracks = new ArrayList<>();
    /**
     * Index of the first shown track, clamped in relayoutRows to 0..size - maxRows.
     */
    private int scrollOffset;
    private String statusMessage = "";

    /**
     * @param parent the screen to return to when this screen is closed
     */
    public ArdaMusicCreditsScreen(class_437 parent) {
        super(class_2561.method_43470("ArdaMusic credits"));
        this.parent = parent;
    }

    /**
     * Call when music credits are updated from the server. Drops pending edits and
     * repopulates unfocused credit fields so the UI stays in sync without reopening the screen.
     */
    public void onMusicConfigUpdated() {
        // Clearing first means edits of rows that are off screen are discarded when the server
        // pushes new credits.
        pendingEdits.clear();
        // Only fields without focus are overwritten, so a field the user is typing in keeps its
        // text, while unsaved text in other visible fields is replaced by the server value.
        for (Map.Entry<String, RowWidgets> e : rowWidgets.entrySet()) {
            String trackId = e.getKey();
            ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(trackId);
            RowWidgets w = e.getValue();
            if (w == null) {
                continue;
            }
            if (credit != null) {
                if (!w.title.method_25370()) {
                    w.title.method_1852(credit.title != null ? credit.title : "");
                }
                if (!w.composer.method_25370()) {
                    w.composer.method_1852(credit.composer != null ? credit.composer : "");
                }
            } else {
                if (!w.title.method_25370()) {
                    w.title.method_1852("");
                }
                if (!w.composer.method_25370()) {
                    w.composer.method_1852("");
                }
            }
        }
    }

    /** Set a status message to show on the screen. */
    public void setStatusMessage(String message) {
        // Null becomes "" so render only has to check isEmpty.
        this.statusMessage = message != null ? message : "";
    }

    /**
     * Worked example for a 240 px high screen: panelHeight 228, contentH 192, 48 px reserved above
     * the list and 44 below, so listHeight = 100 and three rows fit. listHeight never drops below
     * 80, even when contentH leaves less room.
     */
    private void recomputeLayout() {
        panelLeft = PANEL_GUTTER;
        panelTop = PANEL_GUTTER;
        // The max(1, ...) keeps the widths positive in very small windows.
        panelWidth = Math.max(1, this.field_22789 - PANEL_GUTTER * 2);
        panelHeight = Math.max(1, this.field_22790 - PANEL_GUTTER * 2);

        innerLeft = panelLeft + PANEL_INSET;
        innerW = Math.max(1, panelWidth - PANEL_INSET * 2);
        // Make the list tall, leaving room for filter, status, and buttons.
        int sectionGap = 6;
        int titleBlock = 22;
        int statusH = 12;
        int buttonsH = 20;
        int reservedAboveList = titleBlock + FILTER_HEIGHT + sectionGap;
        int reservedBelowList = statusH + sectionGap + buttonsH + sectionGap;
        int contentH = Math.max(0, panelHeight - PANEL_INSET * 2);
        listHeight = Math.max(80, contentH - reservedAboveList - reservedBelowList);

        // With the default gutter and inset, the filter row starts at y 46 and the list at 72.
        int y = panelTop + PANEL_INSET + titleBlock;
        yFilter = y;

        y += FILTER_HEIGHT + sectionGap;
        yList = y;

        int panelBottom = panelTop + panelHeight;
        // Buttons and status are anchored to the panel bottom, not to the list; at height 240 the
        // buttons sit at 196 and the status at 182, below a list that ends at 172.
        yButtons = panelBottom - PANEL_INSET - buttonsH;
        yStatus = yButtons - (statusH + 2);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Layout must be computed first because every widget position below reads it.
        recomputeLayout();

        // Filter field: search by track id or existing credit text.
        filterField = new class_342(this.field_22793, innerLeft, yFilter, innerW, FILTER_HEIGHT, class_2561.method_43470("filter"));
        filterField.method_47404(class_2561.method_43470("Search tracks..."));
        // A changed filter jumps back to the top and rebuilds rows; relayoutRows flushes the
        // current field text first, so typing in the filter does not lose row edits.
        filterField.method_1863(text -> {
            scrollOffset = 0;
            rebuildVisibleTracks();
            relayoutRows();
        });
        this.method_37063(filterField);

        int btnW = 100;
        int btnGap = 8;
        // The two buttons plus the gap are 208 px wide; for panelWidth 308 this gives rowLeft = 6
        // + 50 = 56, centring them.
        int rowLeft = panelLeft + (panelWidth - (btnW * 2 + btnGap)) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> saveAllChanges())
            .method_46434(rowLeft, yButtons, btnW, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> this.method_25419())
            .method_46434(rowLeft + btnW + btnGap, yButtons, btnW, 20)
            .method_46431());

        // Runs after filterField is created so the filter text can be read.
        rebuildVisibleTracks();
        relayoutRows();

        this.method_48265(filterField);
    }

    private void rebuildVisibleTracks() {
        // A missing filter field means no filtering. The query is trimmed and lowercased with
        // Locale.ROOT so matching does not depend on the user's locale.
        String query = filterField == null ? "" : filterField.method_1882().trim().toLowerCase(Locale.ROOT);
        List<String> all = ArdaMusicClient.getMusicLibrary().getAllTracks();
        visibleTracks.clear();
        for (String track : all) {
            if (query.isEmpty()) {
                visibleTracks.add(track);
                continue;
            }
            String lower = track.toLowerCase(Locale.ROOT);
            ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(track);
            String title = credit != null && credit.title != null ? credit.title.toLowerCase(Locale.ROOT) : "";
            String composer = credit != null && credit.composer != null ? credit.composer.toLowerCase(Locale.ROOT) : "";
            // A substring match on the id, the cached title or the cached composer keeps the
            // track; text only typed into fields and not yet saved is not searched.
            if (lower.contains(query) || title.contains(query) || composer.contains(query)) {
                visibleTracks.add(track);
            }
        }
    }

    private void relayoutRows() {
        // Flush any in-progress edits from widgets that are about to be destroyed.
        flushVisibleRowsToPending();

        // Every old widget is removed from the screen before new ones are built, so nothing stale
        // stays clickable.
        for (RowWidgets w : rowWidgets.values()) {
            this.method_37066(w.title);
            this.method_37066(w.composer);
        }
        rowWidgets.clear();

        // Example: listHeight 100 divided by 26 gives three rows.
        int maxRows = Math.max(0, listHeight / (ROW_HEIGHT + ROW_GAP));
        int maxOff = Math.max(0, visibleTracks.size() - maxRows);
        // Clamping matters after the list shrinks: with 10 tracks and three rows the maximum is 7,
        // so an offset of 9 becomes 7.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOff));

        // The id column is a quarter of innerW, kept between 80 and 160 px; innerW 400 gives 100.
        int idLabelW = Math.min(160, Math.max(80, innerW / 4));
        int gap = 4;
        // For innerW 400: 400 - 100 - 8 - 8 = 284, so title and composer get 142 px each; an odd
        // remainder goes to the composer.
        int fieldsAreaW = Math.max(80, innerW - idLabelW - gap * 2 - SCROLL_GUTTER);
        int titleW = fieldsAreaW / 2;
        int composerW = fieldsAreaW - titleW;
        int xId = innerLeft;
        int xTitle = xId + idLabelW + gap;
        int xComposer = xTitle + titleW + gap;

        int end = Math.min(visibleTracks.size(), scrollOffset + maxRows);
        for (int i = scrollOffset; i < end; i++) {
            String track = visibleTracks.get(i);
            // Row position is relative to the window; the second shown row starts at yList + 26 +
            // 2.
            int rowTop = yList + (i - scrollOffset) * (ROW_HEIGHT + ROW_GAP) + (ROW_HEIGHT - FIELD_HEIGHT) / 2;

            ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(track);
            // Restore values from pending edits if the user had previously scrolled this row off-screen.
            String[] pending = pendingEdits.get(track);

            RowWidgets w = new RowWidgets();
            w.title = new class_342(this.field_22793, xTitle, rowTop, titleW, FIELD_HEIGHT, class_2561.method_43470("title"));
            // Both fields accept at most 120 characters.
            w.title.method_1880(120);
            w.title.method_47404(class_2561.method_43470("Title"));
            // A pending value wins over the server credit even when it is empty, so a field the
            // user cleared stays cleared after scrolling.
            if (pending != null) {
                w.title.method_1852(pending[0] != null ? pending[0] : "");
            } else if (credit != null && credit.title != null) {
                w.title.method_1852(credit.title);
            }

            w.composer = new class_342(this.field_22793, xComposer, rowTop, composerW, FIELD_HEIGHT, class_2561.method_43470("composer"));
            w.composer.method_1880(120);
            w.composer.method_47404(class_2561.method_43470("Composer"));
            if (pending != null) {
                w.composer.method_1852(pending[1] != null ? pending[1] : "");
            } else if (credit != null && credit.composer != null) {
                w.composer.method_1852(credit.composer);
            }

            this.method_37063(w.title);
            this.method_37063(w.composer);
            rowWidgets.put(track, w);
        }
    }

    /** Save the current content of all visible row widgets into pendingEdits. */
    private void flushVisibleRowsToPending() {
        // Every visible row is stored, changed or not, and replaces any older value for that
        // track; differsFromServer drops unchanged ones at save time.
        for (Map.Entry<String, RowWidgets> e : rowWidgets.entrySet()) {
            RowWidgets w = e.getValue();
            pendingEdits.put(e.getKey(), new String[]{
                    w.title.method_1882(),
                    w.composer.method_1882()
            });
        }
    }

    /** Sends all pending and visible edits that differ from the server's credits. */
    private void saveAllChanges() {
        statusMessage = "";
        // Collect pending edits plus current widget values (visible rows overwrite).
        Map<String, String[]> toSend = new LinkedHashMap<>(pendingEdits);
        for (Map.Entry<String, RowWidgets> e : rowWidgets.entrySet()) {
            RowWidgets w = e.getValue();
            toSend.put(e.getKey(), new String[]{w.title.method_1882(), w.composer.method_1882()});
        }

        int sent = 0;
        for (Map.Entry<String, String[]> e : toSend.entrySet()) {
            String trackId = e.getKey();
            String title = e.getValue()[0];
            String composer = e.getValue()[1];
            // Rows whose trimmed text matches the cached credit are skipped, so only real changes
            // produce packets.
            if (!differsFromServer(trackId, title, composer)) {
                continue;
            }
            sendCredit(trackId, title, composer);
            sent++;
        }
        // Pending edits are cleared whether or not anything was sent, while the visible fields
        // keep their text.
        pendingEdits.clear();
        // When something was sent the status stays empty; a later message has to come through
        // setStatusMessage.
        if (sent == 0) {
            statusMessage = "Nothing to save.";
        }
    }

    private static boolean differsFromServer(String trackId, String title, String composer) {
        // Comparison uses trimmed text on both sides: a title "  Shire " against a cached "Shire"
        // counts as unchanged.
        String t = title == null ? "" : title.trim();
        String c = composer == null ? "" : composer.trim();
        ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(trackId);
        String st = credit != null && credit.title != null ? credit.title.trim() : "";
        String sc = credit != null && credit.composer != null ? credit.composer.trim() : "";
        // Two blank fields count as a change only when a cached credit has some text, which clears
        // that credit; blank fields for a track with no credit send nothing.
        if (t.isEmpty() && c.isEmpty()) {
            return credit != null && (!st.isEmpty() || !sc.isEmpty());
        }
        return !t.equals(st) || !c.equals(sc);
    }

    private void sendCredit(String trackId, String title, String composer) {
        // The payload is three strings in the order track id, title, composer, with null sent as
        // ""; the untrimmed field text is what gets sent.
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(trackId);
        out.method_10814(title != null ? title : "");
        out.method_10814(composer != null ? composer : "");
        ClientPlayNetworking.send(ArdaMusicPackets.SET_TRACK_CREDIT, out);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        if (parent != null) {
            parent.method_25410(client, width, height);
        }
        super.method_25410(client, width, height);
    }

    /**
     * Closing returns to the parent screen; the null check covers a screen with no client set.
     */
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * These empty overrides keep the superclass implementation from running; render draws the page
     * background itself through ArdaMusicSubpageChrome.
     */
    public void method_25420(class_332 context) {
    }

    public void method_25434(class_332 context) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;
        ArdaMusicSubpageChrome.renderPage(context, this.field_22789, this.field_22790, panelLeft, panelTop, panelRight, panelBottom);

        context.method_27535(this.field_22793, ardaText("Credits"), panelLeft + 8, panelTop + 8, 0xFFF2AC00);

        ArdaMusicUiTheme.drawGoldFramedListPanel(context, innerLeft, yList, innerW, listHeight);

        // Track id column
        int idLabelW = Math.min(160, Math.max(80, innerW / 4));
        int gap = 4;
        int xId = innerLeft;
        int xTitleHeader = xId + idLabelW + gap;

        // Uses the same window as relayoutRows, so each id label lines up with its fields.
        for (int i = scrollOffset; i < Math.min(visibleTracks.size(), scrollOffset + Math.max(0, listHeight / (ROW_HEIGHT + ROW_GAP))); i++) {
            String track = visibleTracks.get(i);
            int rowTop = yList + (i - scrollOffset) * (ROW_HEIGHT + ROW_GAP) + (ROW_HEIGHT - FIELD_HEIGHT) / 2;
            // Track id label
            String shown = trimToFit(track, idLabelW - 4);
            context.method_27535(this.field_22793, class_2561.method_43470(shown), xId + 2, rowTop + 5, 0xFFE4DED4);
        }
        // Shown whenever visibleTracks is empty, which also happens when the filter matches no
        // track.
        if (visibleTracks.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470("No tracks in library."), xTitleHeader, yList + 6, 0xFFC4BAB0);
        }

        renderScrollbar(context);

        // Status message
        if (statusMessage != null && !statusMessage.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470(statusMessage), innerLeft, yStatus, 0xFFFF6B6B);
        }

        super.method_25394(context, mouseX, mouseY, delta);
        ArdaMusicUiTheme.drawGoldFrameEdges(context, innerLeft, yList, innerW, listHeight, true, true, true, true);
    }

    /** Cuts characters from the start of the text and prefixes "..." until it fits. */
    private String trimToFit(String text, int maxWidthPx) {
        // If even "..." is wider than maxWidthPx, the loop empties the builder and only "..." is
        // returned.
        if (text == null) return "";
        if (this.field_22793.method_1727(text) <= maxWidthPx) return text;
        String ellipsis = "...";
        int eW = this.field_22793.method_1727(ellipsis);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() > 0 && this.field_22793.method_1727(sb.toString()) + eW > maxWidthPx) {
            sb.deleteCharAt(0);
        }
        return ellipsis + sb;
    }

    private void renderScrollbar(class_332 context) {
        int maxRows = Math.max(1, listHeight / (ROW_HEIGHT + ROW_GAP));
        // The bar is drawn only when more tracks exist than rows fit.
        if (visibleTracks.size() <= maxRows) {
            return;
        }
        int x = innerLeft + innerW - 4;
        int trackTop = yList;
        int trackBottom = yList + listHeight;
        context.method_25294(x, trackTop, x + 3, trackBottom, 0xFF2A2624);
        // Handle height is proportional to the shown fraction: listHeight 100, three rows and 10
        // tracks give 30 px, with a 16 px minimum.
        int handleHeight = Math.max(16, (int) ((double) listHeight * maxRows / visibleTracks.size()));
        // The minimum of 1 keeps the division below from dividing by zero; at offset 7 of 7 the
        // handle starts 70 px down and ends at the list bottom.
        int maxOff = Math.max(1, visibleTracks.size() - maxRows);
        int handleY = trackTop + (int) ((double) (listHeight - handleHeight) * scrollOffset / maxOff);
        context.method_25294(x, handleY, x + 3, handleY + handleHeight, 0xFF907868);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Widgets get the scroll first.
        if (super.method_25401(mouseX, mouseY, amount)) {
            return true;
        }
        // Outside the list the scroll is consumed only when the pointer is over the panel.
        if (mouseX < innerLeft || mouseX >= innerLeft + innerW || mouseY < yList || mouseY >= yList + listHeight) {
            return isInsidePanel(mouseX, mouseY);
        }
        int maxRows = Math.max(1, listHeight / (ROW_HEIGHT + ROW_GAP));
        int maxOff = Math.max(0, visibleTracks.size() - maxRows);
        // Each scroll event moves exactly one row, whatever its magnitude; a positive amount
        // scrolls up.
        int delta = amount > 0 ? -1 : 1;
        int next = Math.max(0, Math.min(scrollOffset + delta, maxOff));
        // Widgets are rebuilt only when the offset actually changes.
        if (next != scrollOffset) {
            scrollOffset = next;
            relayoutRows();
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        // Clicks that no widget handles still count as handled while they land inside the panel.
        return isInsidePanel(mouseX, mouseY);
    }

    private boolean isInsidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape goes through method_25419 so it returns to the parent screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * The two fields of one row, stored in rowWidgets under the track id.
     */
    private static final class RowWidgets {
        class_342 title;
        class_342 composer;
    }
}
