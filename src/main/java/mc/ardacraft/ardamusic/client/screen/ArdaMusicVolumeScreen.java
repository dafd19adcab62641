/*
 * Provides a panel where each library track's volume is set with a slider, previewed through a
 * local player and sent to the server on save. method_25426 computes the layout, builds the filter
 * field and the Save and Close buttons, and then calls rebuildVisibleTracks to filter the library
 * and relayoutRows to create slider, Play and Stop widgets for the rows that fit at the current
 * scroll offset. Slider values survive scrolling, filtering and rebuilds through pendingEdits,
 * which relayoutRows fills from the old rows before it discards them. Opening the panel stops
 * region and menu music and sets the panel flag in ClientMusicPreviewState. Closing or replacing
 * the screen stops any preview and clears that flag.
 */
package mc.ardacraft.ardamusic.client.screen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicPreviewState;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.JavaSoundTrackPlayer;
import mc.ardacraft.ardamusic.client.ui.ArdaMusicSubpageChrome;
import mc.ardacraft.ardamusic.client.ui.ArdaMusicUiTheme;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardamusic.server.config.MusicVolumeService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ArdaMusicVolumeScreen extends class_437 {

    /**
     * Font of the "Volume" title, applied through ardaText; the other text uses the default font.
     */
    private static final class_2960 ARDA_FONT = new class_2960("arda-regions", "ardafont");
    /**
     * Pixel layout constants: PANEL_GUTTER is the margin from the screen edge to the panel, and
     * PANEL_INSET is the margin from the panel edge to the content.
     */
    private static final int PANEL_GUTTER = 6;
    private static final int PANEL_INSET = 18;
    /**
     * Each row takes ROW_HEIGHT + ROW_GAP = 30 px of list height, and every row count below
     * divides by that sum.
     */
    private static final int ROW_HEIGHT = 26;
    private static final int ROW_GAP = 4;
    private static final int FILTER_HEIGHT = 20;
    /**
     * Width kept free at the right of every row, so the scrollbar drawn at innerW - 4 never sits
     * under a button.
     */
    private static final int SCROLL_GUTTER = 8;

    private static final int BTN_W = 36;

    private final class_437 parent;

    /**
     * One player per screen, and playPreview stops it before each start, so at most one preview
     * plays at a time.
     */
    private final JavaSoundTrackPlayer previewPlayer = new JavaSoundTrackPlayer();
    /**
     * Track the player was started with, or null when idle; it routes live slider changes and
     * picks the label highlight.
     */
    private String previewingTrackId;

    /**
     * Set by recomputeLayout and read by row layout, rendering and mouse hit tests.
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
    /**
     * Holds only the rows on screen now, keyed by track id, and is rebuilt on every relayoutRows.
     */
    private final Map<String, RowWidgets> rowWidgets = new HashMap<>();
    /**
     * Slider values of tracks whose rows have been rebuilt, kept in first-flush order. Values
     * equal to the server volume are allowed here and are dropped at save.
     */
    private final Map<String, Float> pendingEdits = new LinkedHashMap<>();
    /**
     * Library tracks that match the filter, in library order; scrollOffset indexes into this list.
     */
    private final List<String> visibleTracks = new ArrayList<>();
    private int scrollOffset;
    private String statusMessage = "";

    public ArdaMusicVolumeScreen(class_437 parent) {
        super(class_2561.method_43470("ArdaMusic volume"));
        this.parent = parent;
    }

    public void onMusicConfigUpdated() {
        // A config update discards unsaved edits, so the rows are rebuilt from the volumes the
        // server now reports. The old rows go first, so relayoutRows cannot flush their slider
        // values back into pendingEdits.
        pendingEdits.clear();
        for (RowWidgets w : rowWidgets.values()) {
            method_37066(w.volumeSlider);
            method_37066(w.playButton);
            method_37066(w.stopButton);
        }
        rowWidgets.clear();
        relayoutRows();
    }

    /**
     * A null message becomes "", so render's isEmpty check hides it.
     */
    public void setStatusMessage(String message) {
        statusMessage = message == null ? "" : message;
    }

    private static class_2561 ardaText(String value) {
        return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27704(ARDA_FONT));
    }

    /**
     * Example for a 400x240 screen: panel 388x228, innerLeft 24, innerW 352, content height 192,
     * minus 48 reserved above and 44 below, gives listHeight 100 (never under 80); yFilter 46,
     * yList 72, yButtons 196, yStatus 182.
     */
    private void recomputeLayout() {
        panelLeft = PANEL_GUTTER;
        panelTop = PANEL_GUTTER;
        panelWidth = Math.max(1, field_22789 - PANEL_GUTTER * 2);
        panelHeight = Math.max(1, field_22790 - PANEL_GUTTER * 2);
        innerLeft = panelLeft + PANEL_INSET;
        innerW = Math.max(1, panelWidth - PANEL_INSET * 2);

        int sectionGap = 6;
        int titleBlock = 22;
        int statusH = 12;
        int buttonsH = 20;
        int reservedAboveList = titleBlock + FILTER_HEIGHT + sectionGap;
        int reservedBelowList = statusH + sectionGap + buttonsH + sectionGap;
        int contentH = Math.max(0, panelHeight - PANEL_INSET * 2);
        listHeight = Math.max(80, contentH - reservedAboveList - reservedBelowList);

        // Filter and list are placed down from the top, and buttons and status up from the bottom,
        // so extra screen height grows the list.
        int y = panelTop + PANEL_INSET + titleBlock;
        yFilter = y;
        y += FILTER_HEIGHT + sectionGap;
        yList = y;
        int panelBottom = panelTop + panelHeight;
        yButtons = panelBottom - PANEL_INSET - buttonsH;
        yStatus = yButtons - 14;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The layout must be computed before any widget is built, because every widget takes its
        // position from these fields.
        beginVolumePanelSession();
        recomputeLayout();
        filterField = new class_342(field_22793, innerLeft, yFilter, innerW, FILTER_HEIGHT, class_2561.method_43470("filter"));
        filterField.method_47404(class_2561.method_43470("Search tracks..."));
        // Every edit resets to the top and rebuilds; relayoutRows flushes the old sliders first,
        // so edits on rows that the filter hides are kept.
        filterField.method_1863(s -> {
            scrollOffset = 0;
            rebuildVisibleTracks();
            relayoutRows();
        });
        method_37063(filterField);

        int btnW = 100;
        int btnGap = 8;
        // Centers two 100 px buttons with an 8 px gap (208 px), e.g. 6 + (388 - 208) / 2 = 96.
        int rowLeft = panelLeft + (panelWidth - (btnW * 2 + btnGap)) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> saveAllChanges())
                .method_46434(rowLeft, yButtons, btnW, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(rowLeft + btnW + btnGap, yButtons, btnW, 20)
                .method_46431());

        // filterField now exists, so the first filter pass reads its text instead of falling back
        // to an empty query.
        rebuildVisibleTracks();
        relayoutRows();
        method_48265(filterField);
    }

    private void rebuildVisibleTracks() {
        // Matching is a case-insensitive substring test under Locale.ROOT; an empty or blank query
        // keeps every track, e.g. " Shire " becomes "shire" and matches "the_shire_theme".
        String query = filterField == null ? "" : filterField.method_1882().trim().toLowerCase(Locale.ROOT);
        List<String> all = ArdaMusicClient.getMusicLibrary().getAllTracks();
        visibleTracks.clear();
        for (String track : all) {
            if (!query.isEmpty() && !track.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            visibleTracks.add(track);
        }
    }

    private void relayoutRows() {
        // The flush must come before the removal, or slider values not yet saved would be lost
        // with their widgets.
        flushVisibleRowsToPending();
        for (RowWidgets w : rowWidgets.values()) {
            method_37066(w.volumeSlider);
            method_37066(w.playButton);
            method_37066(w.stopButton);
        }
        rowWidgets.clear();

        // With listHeight 100 this gives 3 rows; with 10 tracks maxOff is 7, so scrollOffset is
        // clamped to 0..7.
        int maxRows = Math.max(0, listHeight / (ROW_HEIGHT + ROW_GAP));
        int maxOff = Math.max(0, visibleTracks.size() - maxRows);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOff));

        // With innerW 352: label 72, slider 352 - 72 - 12 - 8 - 72 = 188, xSlider 100, xPlay 292,
        // xStop 332, and Stop ends at 368, which leaves the 8 px gutter.
        int idLabelW = Math.min(140, Math.max(72, innerW / 5));
        int gap = 4;
        int controlsW = innerW - idLabelW - gap * 3 - SCROLL_GUTTER - BTN_W * 2;
        int sliderW = Math.max(80, controlsW);
        int xId = innerLeft;
        int xSlider = xId + idLabelW + gap;
        int xPlay = xSlider + sliderW + gap;
        int xStop = xPlay + BTN_W + gap;

        int end = Math.min(visibleTracks.size(), scrollOffset + maxRows);
        for (int i = scrollOffset; i < end; i++) {
            String track = visibleTracks.get(i);
            int rowTop = yList + (i - scrollOffset) * (ROW_HEIGHT + ROW_GAP) + 2;
            Float pending = pendingEdits.get(track);
            // A pending edit wins over the stored volume, so a value dragged earlier reappears
            // after scrolling back.
            float initial = pending != null ? pending : ArdaMusicClient.getMusicVolumeState().getVolume(track);
            RowWidgets w = new RowWidgets();
            w.volumeSlider = new TrackVolumeSlider(xSlider, rowTop, sliderW, 22, initial);
            // Live volume changes reach the player only for the track being previewed, and only
            // while it plays.
            w.volumeSlider.setChangedListener(() -> {
                if (track.equals(previewingTrackId) && previewPlayer.hasActivePlayback()) {
                    previewPlayer.setVolume(w.volumeSlider.getVolume());
                }
            });
            // Play reads the slider at click time, so a preview starts at the unsaved value.
            w.playButton = class_4185.method_46430(class_2561.method_43470("Play"), b -> playPreview(track, w.volumeSlider.getVolume()))
                    .method_46434(xPlay, rowTop, BTN_W, 22)
                    .method_46431();
            w.stopButton = class_4185.method_46430(class_2561.method_43470("Stop"), b -> stopPreview())
                    .method_46434(xStop, rowTop, BTN_W, 22)
                    .method_46431();
            method_37063(w.volumeSlider);
            method_37063(w.playButton);
            method_37063(w.stopButton);
            rowWidgets.put(track, w);
        }
    }

    private void playPreview(String trackId, float volume) {
        // Any earlier preview is stopped even when this track turns out to be missing.
        stopPreview();
        if (!ArdaMusicClient.getMusicLibrary().hasTrack(trackId)) {
            statusMessage = "Track file missing: " + trackId;
            return;
        }
        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(trackId);
        // The flag is raised before play and lowered again if play reports failure, so a failed
        // start leaves it false.
        ClientMusicPreviewState.setPreviewPlaying(true);
        if (previewPlayer.play(trackId, path, volume)) {
            previewingTrackId = trackId;
            statusMessage = "Preview: " + trackId;
        } else {
            ClientMusicPreviewState.setPreviewPlaying(false);
            String err = previewPlayer.getLastError();
            statusMessage = err == null ? "Preview failed." : err;
        }
    }

    /** Marks the panel open and silences region music, menu music and vanilla sounds. */
    private void beginVolumePanelSession() {
        ClientMusicPreviewState.setVolumePanelOpen(true);
        ArdaMusicClient.getMenuMusicRuntime().stopPlayback();
        ArdaMusicClient.getMusicRuntime().stopPlayback();
        // When the client or method_1538 is null, only the two music runtimes are stopped.
        if (field_22787 != null && field_22787.method_1538() != null) {
            field_22787.method_1538().method_4859();
        }
    }

    /**
     * Called from both method_25419 and method_25432, so one close can run it twice.
     */
    private void endVolumePanelSession() {
        stopPreview();
        ClientMusicPreviewState.setVolumePanelOpen(false);
    }

    /**
     * Clears the id and the flag whether or not anything was playing.
     */
    private void stopPreview() {
        previewPlayer.stop();
        previewingTrackId = null;
        ClientMusicPreviewState.setPreviewPlaying(false);
    }

    /**
     * Copies every on-screen slider, changed or not, so pendingEdits grows with every row ever
     * shown; saving filters unchanged values.
     */
    private void flushVisibleRowsToPending() {
        for (Map.Entry<String, RowWidgets> e : rowWidgets.entrySet()) {
            pendingEdits.put(e.getKey(), e.getValue().volumeSlider.getVolume());
        }
    }

    /**
     * Sends one packet per track whose clamped value differs from the stored volume, then clears
     * pendingEdits. The local volume state is not changed here, so the sliders keep their values
     * until a config update rebuilds them. After a successful send the status stays empty.
     */
    private void saveAllChanges() {
        statusMessage = "";
        Map<String, Float> toSend = collectAllEdits();
        int sent = 0;
        for (Map.Entry<String, Float> e : toSend.entrySet()) {
            float vol = ClientMusicVolumeState.clampVolume(e.getValue());
            if (!differsFromServer(e.getKey(), vol)) {
                continue;
            }
            sendVolume(e.getKey(), vol);
            sent++;
        }
        pendingEdits.clear();
        if (sent == 0) {
            statusMessage = "Nothing to save.";
        }
    }

    /**
     * The 0.0001 tolerance absorbs float rounding from the slider mapping; e.g. 0.50004 against a
     * stored 0.5 counts as unchanged.
     */
    private static boolean differsFromServer(String trackId, float volume) {
        float clamped = ClientMusicVolumeState.clampVolume(volume);
        float server = ArdaMusicClient.getMusicVolumeState().getVolume(trackId);
        return Math.abs(clamped - server) >= 0.0001f;
    }

    /**
     * The field order is the payload layout: the track id string first, then the clamped float
     * volume.
     */
    private void sendVolume(String trackId, float volume) {
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(trackId);
        out.writeFloat(ClientMusicVolumeState.clampVolume(volume));
        ClientPlayNetworking.send(ArdaMusicPackets.SET_TRACK_VOLUME, out);
    }

    /**
     * Returns a separate map holding every edited and every on-screen track, in pendingEdits
     * order.
     */
    private Map<String, Float> collectAllEdits() {
        flushVisibleRowsToPending();
        Map<String, Float> out = new LinkedHashMap<>(pendingEdits);
        for (Map.Entry<String, RowWidgets> e : rowWidgets.entrySet()) {
            out.put(e.getKey(), e.getValue().volumeSlider.getVolume());
        }
        return out;
    }

    @Override
    public void method_25393() {
        previewPlayer.tickPlaybackState();
        // When a track ends on its own, the highlight and preview flag are cleared on the next
        // tick.
        if (previewingTrackId != null && !previewPlayer.hasActivePlayback() && !previewPlayer.isPlaying()) {
            stopPreview();
        }
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        if (parent != null) {
            // Passes the new size to the parent first, so its layout matches when this screen
            // returns to it.
            parent.method_25410(client, width, height);
        }
        super.method_25410(client, width, height);
    }

    @Override
    public void method_25419() {
        // The session ends before the switch; if field_22787 is null the preview stops but no
        // screen is shown.
        endVolumePanelSession();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25432() {
        // Runs whenever another screen replaces this one, also without method_25419, such as on a
        // disconnect, so the preview and the panel flag never outlive the screen.
        endVolumePanelSession();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context) {
        // Intentionally empty: the page chrome is drawn in method_25394.
    }

    @Override
    public void method_25434(class_332 context) {
        // Intentionally empty: no vanilla background.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw order: chrome, title, list frame, labels, scrollbar, status, then the widgets in
        // super, then the gold edges on top of the widgets.
        ArdaMusicSubpageChrome.renderPage(context, field_22789, field_22790, panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight);
        context.method_27535(field_22793, ardaText("Volume"), panelLeft + 8, panelTop + 8, 0xFFF2AC00);
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, innerLeft, yList, innerW, listHeight);

        // Repeats relayoutRows' label column math; both must stay in sync or labels and sliders
        // drift apart.
        int idLabelW = Math.min(140, Math.max(72, innerW / 5));
        int gap = 4;
        int xId = innerLeft;
        int xSliderHeader = xId + idLabelW + gap;
        int maxRows = Math.max(0, listHeight / (ROW_HEIGHT + ROW_GAP));
        for (int i = scrollOffset; i < Math.min(visibleTracks.size(), scrollOffset + maxRows); i++) {
            String track = visibleTracks.get(i);
            int rowTop = yList + (i - scrollOffset) * (ROW_HEIGHT + ROW_GAP) + 2;
            String shown = trimToFit(track, idLabelW - 4);
            int color = track.equals(previewingTrackId) ? 0xFFF2AC00 : 0xFFE4DED4;
            context.method_27535(field_22793, class_2561.method_43470(shown), xId + 2, rowTop + 6, color);
        }
        if (visibleTracks.isEmpty()) {
            // Also shown when the filter matches nothing, with the same text.
            context.method_27535(field_22793, class_2561.method_43470("No tracks in library."), xSliderHeader, yList + 6, 0xFFC4BAB0);
        }
        renderScrollbar(context);

        if (statusMessage != null && !statusMessage.isEmpty()) {
            // Messages that start with "Saved" are drawn muted and everything else in red; no
            // message the mod sends starts with "Saved".
            int color = statusMessage.startsWith("Saved") ? 0xFFC4BAB0 : 0xFFFF6B6B;
            context.method_27535(field_22793, class_2561.method_43470(statusMessage), innerLeft, yStatus, color);
        }

        super.method_25394(context, mouseX, mouseY, delta);
        ArdaMusicUiTheme.drawGoldFrameEdges(context, innerLeft, yList, innerW, listHeight, true, true, true, true);
    }

    /**
     * Cuts from the front so the end of the id stays visible, e.g. "...forest_night". If not even
     * the ellipsis fits, only "..." is returned.
     */
    private String trimToFit(String text, int maxWidthPx) {
        if (text == null) {
            return "";
        }
        if (field_22793.method_1727(text) <= maxWidthPx) {
            return text;
        }
        String ellipsis = "...";
        int eW = field_22793.method_1727(ellipsis);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() > 0 && field_22793.method_1727(sb.toString()) + eW > maxWidthPx) {
            sb.deleteCharAt(0);
        }
        return ellipsis + sb;
    }

    private void renderScrollbar(class_332 context) {
        // Example: 10 tracks, 3 rows, listHeight 100: handle max(16, 30) = 30 px; at offset 7 of
        // maxOff 7, handleY = top + 70, so the handle ends at the bottom.
        int maxRows = Math.max(1, listHeight / (ROW_HEIGHT + ROW_GAP));
        if (visibleTracks.size() <= maxRows) {
            return;
        }
        // Drawn 4 px inside the right edge, within SCROLL_GUTTER, left of the Stop buttons.
        int x = innerLeft + innerW - 4;
        int trackTop = yList;
        int trackBottom = yList + listHeight;
        context.method_25294(x, trackTop, x + 3, trackBottom, 0xFF2A2624);

        int handleHeight = Math.max(16, (int) (listHeight * (double) maxRows / visibleTracks.size()));
        int maxOff = Math.max(1, visibleTracks.size() - maxRows);
        int handleY = trackTop + (int) ((listHeight - handleHeight) * (double) scrollOffset / maxOff);
        context.method_25294(x, handleY, x + 3, handleY + handleHeight, 0xFF907868);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Widgets get the scroll first, so only an unclaimed scroll moves the list.
        if (super.method_25401(mouseX, mouseY, amount)) {
            return true;
        }
        if (mouseX >= innerLeft && mouseX < innerLeft + innerW
                && mouseY >= yList && mouseY < yList + listHeight) {
            int maxRows = Math.max(1, listHeight / (ROW_HEIGHT + ROW_GAP));
            int maxOff = Math.max(0, visibleTracks.size() - maxRows);
            // Each event moves one row whatever its magnitude; a positive amount scrolls up.
            int delta = amount > 0 ? -1 : 1;
            int next = Math.max(0, Math.min(scrollOffset + delta, maxOff));
            if (next != scrollOffset) {
                scrollOffset = next;
                relayoutRows();
            }
            // Inside the list the event is consumed even at a scroll limit, and elsewhere in the
            // panel it is consumed as well.
            return true;
        }
        return isInsidePanel(mouseX, mouseY);
    }

    /** Consumes clicks inside the panel that no widget handled. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        return isInsidePanel(mouseX, mouseY);
    }

    private boolean isInsidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is checked before super, so it closes through method_25419 even while the filter
        // field has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Keeps the three widgets of one row together, so they are removed as a unit.
     */
    private static final class RowWidgets {
        TrackVolumeSlider volumeSlider;
        class_4185 playButton;
        class_4185 stopButton;
    }

    /**
     * Maps slider position 0..1 linearly to 0..MAX_VOLUME; the label shows volume times 100, so a
     * volume of 0.75 reads "Vol 75%".
     */
    private static final class TrackVolumeSlider extends class_357 {
        private Runnable onChanged;

        private TrackVolumeSlider(int x, int y, int w, int h, float initialVolume) {
            super(x, y, w, h, class_2561.method_43470(""), volumeToSlider(initialVolume));
            // Sets the label at once; onChanged is still null here, and method_25346 does not use
            // it.
            method_25346();
        }

        void setChangedListener(Runnable listener) {
            this.onChanged = listener;
        }

        float getVolume() {
            return ClientMusicVolumeState.clampVolume((float) (this.field_22753 * MusicVolumeService.MAX_VOLUME));
        }

        private static double volumeToSlider(float volume) {
            // Clamps first, so an out-of-range stored volume puts the knob at an end instead of
            // off the track.
            return ClientMusicVolumeState.clampVolume(volume) / MusicVolumeService.MAX_VOLUME;
        }

        @Override
        protected void method_25346() {
            int pct = Math.round(getVolume() * 100f);
            this.method_25355(class_2561.method_43470("Vol " + pct + "%"));
        }

        @Override
        protected void method_25344() {
            // The label is refreshed before the listener runs; the null check covers a slider
            // whose listener has not been set yet.
            method_25346();
            if (onChanged != null) {
                onChanged.run();
            }
        }
    }
}
