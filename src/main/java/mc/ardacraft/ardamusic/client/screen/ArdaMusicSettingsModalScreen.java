/*
 * Shows a full-window settings panel over a parent screen where the player edits a draft of music
 * settings: fallback tracks for one world or the global default, the menu track, fallback gap
 * bounds, and fade and crossfade seconds. The draft is read from ArdaMusicClient's music config
 * state by syncDraftFromState and edited through a world dropdown, two filterable track lists and
 * five sliders. Nothing is sent until Apply writes three packets to the server. recomputeLayout
 * must run before widgets are built, because every widget and drawn element takes its position
 * from the y fields it fills. Cancel, or Escape with the dropdown closed, goes back to the parent
 * without sending.
 */
package mc.ardacraft.ardamusic.client.screen;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.screen.widget.ArdaMusicStringDropdown;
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
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ArdaMusicSettingsModalScreen extends class_437 {
    /**
     * Font identifier "arda-regions:ardafont", applied by ardaText to the gold section headings
     * only; list rows and the status line use the default font.
     */
    private static final class_2960 ARDA_FONT = new class_2960("arda-regions", "ardafont");
    /**
     * Pixel height of one track row, shared by drawTrackList, pickFromList and the scroll handler
     * so that drawn rows and clicked rows line up.
     */
    private static final int LIST_ROW = 14;
    /**
     * Lower and upper bounds for each track list's height; recomputeLayout clamps the computed
     * height between 40 and 56 pixels.
     */
    private static final int MIN_LIST_HEIGHT = 40;
    private static final int DEFAULT_LIST_HEIGHT = 56;
    /** Gap between the screen edge and the panel. */
    private static final int PANEL_GUTTER = 6;
    /** Inset between the panel edge and its content. */
    private static final int PANEL_INSET = 18;
    private static final int FIELD_HEIGHT = 20;

    /**
     * Screen to return to on close; it also receives resize calls so it is laid out correctly when
     * shown again.
     */
    private final class_437 parent;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    /**
     * Left edge and width of the content area inside the panel; every full-width widget and list
     * uses these.
     */
    private int innerLeft;
    private int innerW;
    private int listHeight;

    /**
     * Top y of each row of the form, filled in order by recomputeLayout; widgets are created at
     * these positions and render and click handling read them again.
     */
    private int yWorldLabel;
    private int yWorldRow;
    private int yFallbackSectionLabel;
    private int yFallbackFilter;
    private int yFallbackList;
    private int yMenuLabel;
    private int yMenuFilter;
    private int yMenuList;
    private int yGapLabel;
    private int yGapSliders;
    private int yFadeLabel;
    private int yFadeSliders;
    private int yOverlapSlider;
    private int yStatus;
    private int yButtons;

    /**
     * Text filters for the two track lists; editing either one resets that list's scroll to the
     * top.
     */
    private class_342 fallbackFilter;
    private class_342 menuFilter;
    /**
     * Row offsets into each filtered list; they are clamped against the current list length
     * wherever they are used.
     */
    private int fallbackScroll;
    private int menuScroll;
    /**
     * Draft set of fallback tracks for the world picked in the dropdown, toggled by clicks and
     * sent as-is on Apply.
     */
    private final Set<String> selectedFallbackTracks = new HashSet<>();
    /**
     * Draft menu track; null or empty means no track is picked and is sent as an empty string.
     */
    private String selectedMenu;

    /** World id of the selected row; empty = global defaults row, null = none picked yet. */
    private String selectedWorld;
    private ArdaMusicStringDropdown worldDropdown;
    /** Parallel to dropdown rows: world id, or empty for global default. */
    private final List<String> worldOptionIds = new ArrayList<>();
    private FallbackGapSlider gapMinSlider;
    private FallbackGapSlider gapMaxSlider;
    private SecondsSlider fadeOutSlider;
    private SecondsSlider fadeInSlider;
    private SecondsSlider overlapSlider;
    private String statusMessage = "";

    /**
     * Only stores the parent; layout and widgets are built later, when the screen is initialized.
     */
    public ArdaMusicSettingsModalScreen(class_437 parent) {
        super(class_2561.method_43470("ArdaMusic settings"));
        this.parent = parent;
    }

    /**
     * Reloads the draft values from the current music config state.
     */
    public void onMusicConfigUpdated() {
        syncDraftFromState();
    }

    /**
     * Wraps a string in a text component styled with ARDA_FONT.
     */
    private static class_2561 ardaText(String value) {
        return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27704(ARDA_FONT));
    }

    /**
     * Derives every panel, list and row position from the current window size, so it must run
     * before any widget is created.
     */
    private void recomputeLayout() {
        panelLeft = PANEL_GUTTER;
        panelTop = PANEL_GUTTER;
        // Math.max(1, ...) keeps sizes positive on a tiny window, for example a width under 12
        // pixels.
        panelWidth = Math.max(1, this.field_22789 - PANEL_GUTTER * 2);
        panelHeight = Math.max(1, this.field_22790 - PANEL_GUTTER * 2);
        innerLeft = panelLeft + PANEL_INSET;
        innerW = Math.max(1, panelWidth - PANEL_INSET * 2);

        int sectionGap = 6;
        int labelH = 12;
        int titleBlock = 22;
        int statusH = 12;
        int buttonsH = 20;
        // Total height of everything except the two lists: 22 + 44 + 50 + 50 + 44 + 44 + 26 + 38 =
        // 318 pixels.
        int reservedExceptLists = titleBlock
            + labelH + sectionGap + FIELD_HEIGHT + sectionGap
            + labelH + sectionGap + FIELD_HEIGHT + sectionGap + sectionGap
            + labelH + sectionGap + FIELD_HEIGHT + sectionGap + sectionGap
            + labelH + sectionGap + FIELD_HEIGHT + sectionGap
            + labelH + sectionGap + FIELD_HEIGHT + sectionGap
            + FIELD_HEIGHT + sectionGap
            + statusH + sectionGap + buttonsH;

        int contentH = Math.max(0, panelHeight - PANEL_INSET * 2);
        // Half of the space left over goes to each list. A 480-pixel window gives contentH 432 and
        // (432 - 318) / 2 = 57, capped to 56; a 360-pixel window gives (312 - 318) / 2 = -3,
        // raised to 40.
        listHeight = Math.max(MIN_LIST_HEIGHT, (contentH - reservedExceptLists) / 2);
        if (listHeight > DEFAULT_LIST_HEIGHT) {
            listHeight = DEFAULT_LIST_HEIGHT;
        }

        int y = panelTop + PANEL_INSET + titleBlock;
        yWorldLabel = y;
        y += labelH + sectionGap;
        yWorldRow = y;
        y += FIELD_HEIGHT + sectionGap;
        yFallbackSectionLabel = y;
        y += labelH + sectionGap;
        yFallbackFilter = y;
        y += FIELD_HEIGHT + sectionGap;
        yFallbackList = y;
        y += listHeight + sectionGap;
        yMenuLabel = y;
        y += labelH + sectionGap;
        yMenuFilter = y;
        y += FIELD_HEIGHT + sectionGap;
        yMenuList = y;
        y += listHeight + sectionGap;
        yGapLabel = y;
        y += labelH + sectionGap;
        yGapSliders = y;
        y += FIELD_HEIGHT + sectionGap;
        yFadeLabel = y;
        y += labelH + sectionGap;
        yFadeSliders = y;
        y += FIELD_HEIGHT + sectionGap;
        yOverlapSlider = y;
        // Buttons and status are anchored to the panel bottom rather than the running y, so on a
        // short window they can overlap the sliders above.
        int panelBottom = panelTop + panelHeight;
        yButtons = panelBottom - PANEL_INSET - buttonsH;
        yStatus = yButtons - 14;
    }

    @Override
    protected void method_25426() {
        // Rebuilds all widgets from scratch; the layout is recomputed first because the
        // constructors below read the y fields.
        super.method_25426();
        recomputeLayout();

        // Defaults the world row to the world the player is in, only when nothing was picked yet,
        // so a pick made earlier survives a rebuild on resize.
        if (selectedWorld == null && field_22787 != null && field_22787.field_1724 != null && field_22787.field_1687 != null) {
            selectedWorld = field_22787.field_1687.method_27983().method_29177().toString();
        }

        worldDropdown = new ArdaMusicStringDropdown(
            this.field_22793,
            innerLeft,
            yWorldRow,
            innerW,
            FIELD_HEIGHT
        );
        worldDropdown.setPrefix("World:");
        // Picking a row switches the draft to that world and reloads its fallback tracks, so
        // unsaved toggles for the previously picked world are dropped.
        worldDropdown.setOnSelect(idx -> {
            if (idx >= 0 && idx < worldOptionIds.size()) {
                selectedWorld = worldOptionIds.get(idx);
            }
            // A null selection becomes the empty key, which selects the global default row.
            if (selectedWorld == null) {
                selectedWorld = "";
            }
            fallbackScroll = 0;
            reloadFallbackTracksFromState();
        });
        // Fills the dropdown rows only after worldDropdown exists; rebuildWorldDropdownOptions
        // returns early while it is null.
        rebuildWorldDropdownOptions();

        fallbackFilter = new class_342(this.field_22793, innerLeft, yFallbackFilter, innerW, FIELD_HEIGHT, class_2561.method_43470("fallbackFilter"));
        fallbackFilter.method_47404(class_2561.method_43470("Search fallback track..."));
        fallbackFilter.method_1863(s -> fallbackScroll = 0);
        method_37063(fallbackFilter);

        menuFilter = new class_342(this.field_22793, innerLeft, yMenuFilter, innerW, FIELD_HEIGHT, class_2561.method_43470("menuFilter"));
        menuFilter.method_47404(class_2561.method_43470("Search menu track..."));
        menuFilter.method_1863(s -> menuScroll = 0);
        method_37063(menuFilter);

        // Each half-width slider is 4 pixels narrower than half, leaving an 8-pixel gap between
        // the pair.
        int gapW = (innerW / 2) - 4;
        gapMinSlider = new FallbackGapSlider(innerLeft, yGapSliders, gapW, FIELD_HEIGHT, "Fallback gap min");
        gapMaxSlider = new FallbackGapSlider(innerLeft + (innerW / 2) + 4, yGapSliders, gapW, FIELD_HEIGHT, "Fallback gap max");
        method_37063(gapMinSlider);
        method_37063(gapMaxSlider);

        fadeOutSlider = new SecondsSlider(innerLeft, yFadeSliders, (innerW / 2) - 4, FIELD_HEIGHT, "Fade out", 30.0);
        fadeInSlider = new SecondsSlider(innerLeft + (innerW / 2) + 4, yFadeSliders, (innerW / 2) - 4, FIELD_HEIGHT, "Fade in", 30.0);
        method_37063(fadeOutSlider);
        method_37063(fadeInSlider);

        overlapSlider = new SecondsSlider(innerLeft, yOverlapSlider, innerW, FIELD_HEIGHT, "Crossfade overlap", 30.0);
        method_37063(overlapSlider);

        int btnW = 100;
        int gap = 8;
        // Centres the two 100-pixel buttons and their 8-pixel gap in the panel.
        int rowLeft = panelLeft + (panelWidth - (btnW * 2 + gap)) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), b -> applyAndClose())
            .method_46434(rowLeft, yButtons, btnW, FIELD_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
            .method_46434(rowLeft + btnW + gap, yButtons, btnW, FIELD_HEIGHT).method_46431());

        // Loads the draft only after all sliders exist, since syncDraftFromState skips any slider
        // that is still null.
        syncDraftFromState();
        statusMessage = "";
        method_48265(fallbackFilter);
    }

    /**
     * An empty or blank key loads the global fallback tracks; any other key loads only that
     * world's own list, without taking in the global one.
     */
    private void reloadFallbackTracksFromState() {
        selectedFallbackTracks.clear();
        String world = selectedWorld == null ? "" : selectedWorld.trim();
        if (world.isEmpty()) {
            selectedFallbackTracks.addAll(ArdaMusicClient.getMusicConfigState().getFallbackTracks());
        } else {
            selectedFallbackTracks.addAll(ArdaMusicClient.getMusicConfigState().getFallbackTracksForWorldOnly(world));
        }
    }

    /**
     * Builds dropdown rows in a fixed order: global default first, then the current world, then
     * every other known or overridden world sorted by name. The LinkedHashSet drops duplicates,
     * such as a current world that also appears in the known list.
     */
    private void rebuildWorldDropdownOptions() {
        if (worldDropdown == null) {
            return;
        }
        Set<String> set = new LinkedHashSet<>();
        // The empty key is added unconditionally, so the global row is always present.
        set.add("");
        if (field_22787 != null && field_22787.field_1687 != null) {
            set.add(field_22787.field_1687.method_27983().method_29177().toString());
        }
        List<String> known = ArdaMusicClient.getMusicConfigState().getKnownWorlds();
        if (known != null) {
            set.addAll(known);
        }
        Map<String, List<String>> overrides = ArdaMusicClient.getMusicConfigState().getFallbackTracksByWorld();
        if (overrides != null) {
            set.addAll(overrides.keySet());
        }
        List<String> rest = new ArrayList<>();
        boolean hadGlobal = false;
        String currentWorld = field_22787 != null && field_22787.field_1687 != null ? field_22787.field_1687.method_27983().method_29177().toString() : null;
        boolean hadCurrent = false;
        for (String s : set) {
            if (s == null) {
                continue;
            }
            if (s.isEmpty()) {
                hadGlobal = true;
                continue;
            }
            if (s.equals(currentWorld)) {
                hadCurrent = true;
                continue;
            }
            rest.add(s);
        }
        Collections.sort(rest);
        worldOptionIds.clear();
        if (hadGlobal) {
            worldOptionIds.add("");
        }
        if (hadCurrent && currentWorld != null) {
            worldOptionIds.add(currentWorld);
        }
        worldOptionIds.addAll(rest);
        // A picked world that no longer appears in any source is appended at the end, so the pick
        // is still shown and not silently replaced.
        String sw = selectedWorld == null ? "" : selectedWorld.trim();
        if (!sw.isEmpty() && !worldOptionIds.contains(sw)) {
            worldOptionIds.add(sw);
        }
        // Labels run parallel to worldOptionIds; the select callback maps a row index back to its
        // id through this ordering.
        List<String> labels = new ArrayList<>(worldOptionIds.size());
        for (String id : worldOptionIds) {
            labels.add(id.isEmpty() ? "(Global default)" : id);
        }
        worldDropdown.setRowLabels(labels);
        syncWorldDropdownSelectionIndex();
    }

    /**
     * Points the dropdown at the row whose id equals the trimmed selected world. If no row
     * matches, row 0 is shown and selectedWorld is rewritten to that row's id, keeping both in
     * step.
     */
    private void syncWorldDropdownSelectionIndex() {
        if (worldDropdown == null) {
            return;
        }
        String sw = selectedWorld == null ? "" : selectedWorld.trim();
        for (int i = 0; i < worldOptionIds.size(); i++) {
            if (worldOptionIds.get(i).equals(sw)) {
                worldDropdown.setSelectedIndex(i);
                return;
            }
        }
        if (!worldOptionIds.isEmpty()) {
            worldDropdown.setSelectedIndex(0);
            selectedWorld = worldOptionIds.get(0);
        }
    }

    /**
     * Null is stored as an empty string, which render treats as nothing to show.
     */
    public void setStatusMessage(String message) {
        this.statusMessage = message == null ? "" : message;
    }

    /**
     * Overwrites the whole draft with the current config state, including any unapplied list and
     * slider edits. It runs at init and again from onMusicConfigUpdated.
     */
    private void syncDraftFromState() {
        selectedMenu = ArdaMusicClient.getMusicConfigState().getMenuTrack();
        // The world rows are rebuilt before the tracks are reloaded, because the rebuild can
        // rewrite selectedWorld through syncWorldDropdownSelectionIndex.
        rebuildWorldDropdownOptions();
        reloadFallbackTracksFromState();
        if (fadeOutSlider != null) {
            fadeOutSlider.setSeconds(ArdaMusicClient.getMusicConfigState().getFallbackFadeOutSeconds());
        }
        if (fadeInSlider != null) {
            fadeInSlider.setSeconds(ArdaMusicClient.getMusicConfigState().getFallbackFadeInSeconds());
        }
        if (overlapSlider != null) {
            overlapSlider.setSeconds(ArdaMusicClient.getMusicConfigState().getFallbackCrossfadeOverlapSeconds());
        }
        if (gapMinSlider != null) {
            gapMinSlider.setGapSeconds(ArdaMusicClient.getMusicConfigState().getFallbackGapMinSeconds());
        }
        if (gapMaxSlider != null) {
            gapMaxSlider.setGapSeconds(ArdaMusicClient.getMusicConfigState().getFallbackGapMaxSeconds());
        }
    }

    /**
     * Sends three packets and then closes: the fallback tracks for the chosen world key, the menu
     * track, and the playback timing.
     */
    private void applyAndClose() {
        double fo = fadeOutSlider == null ? 2.0 : fadeOutSlider.getSeconds();
        double fi = fadeInSlider == null ? 2.0 : fadeInSlider.getSeconds();
        double ov = overlapSlider == null ? 0.0 : overlapSlider.getSeconds();
        // Overlap is clamped to the shorter of the two fades; fade out 3.0, fade in 1.5 and
        // overlap 5.0 sends overlap 1.5.
        double maxOv = Math.min(fo, fi);
        ov = Math.max(0.0, Math.min(ov, maxOv));

        String worldKey = selectedWorld == null ? "" : selectedWorld.trim();
        // Payload: the world key (empty for global), the track count, then each track in the
        // HashSet's iteration order, which follows no defined sorting.
        class_2540 fbBuf = new class_2540(Unpooled.buffer());
        fbBuf.method_10814(worldKey);
        fbBuf.method_10804(selectedFallbackTracks.size());
        for (String track : selectedFallbackTracks) {
            fbBuf.method_10814(track);
        }
        ClientPlayNetworking.send(ArdaMusicPackets.SET_FALLBACK_TRACKS, fbBuf);

        class_2540 mnBuf = new class_2540(Unpooled.buffer());
        mnBuf.method_10814(selectedMenu == null ? "" : selectedMenu);
        ClientPlayNetworking.send(ArdaMusicPackets.SET_MENU_TRACK, mnBuf);

        int gapMin = gapMinSlider == null ? 0 : gapMinSlider.getGapSeconds();
        int gapMax = gapMaxSlider == null ? 0 : gapMaxSlider.getGapSeconds();
        // Max is raised to at least min; min 120 with max 60 sends 120 for both.
        gapMax = Math.max(gapMin, gapMax);

        // Timing payload order is fade out, fade in, overlap as doubles, then gap min and gap max
        // as ints; the receiving side must read the values in this order.
        class_2540 pb = new class_2540(Unpooled.buffer());
        pb.writeDouble(fo);
        pb.writeDouble(fi);
        pb.writeDouble(ov);
        pb.method_10804(gapMin);
        pb.method_10804(gapMax);
        ClientPlayNetworking.send(ArdaMusicPackets.SET_FALLBACK_PLAYBACK, pb);
        method_25419();
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        if (parent != null) {
            parent.method_25410(client, width, height);
        }
        super.method_25410(client, width, height);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context) {
    }

    /** Left empty; the page chrome draws the backdrop in render. */
    @Override
    public void method_25434(class_332 context) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        boolean worldOpen = worldDropdown != null && worldDropdown.isOpen();
        int worldDropBottom = 0;
        if (worldOpen) {
            // Bottom of the open dropdown: its closed row of FIELD_HEIGHT plus the height of the
            // expanded list.
            worldDropBottom = worldDropdown.getY() + FIELD_HEIGHT + worldDropdown.getDropdownHeight();
        }
        if (fallbackFilter != null) {
            fallbackFilter.method_1862(!worldOpen);
        }
        if (menuFilter != null) {
            menuFilter.method_1862(!worldOpen || worldDropBottom <= yMenuFilter);
        }

        // The chrome draws the backdrop and panel before any text, because both background
        // overrides above draw nothing.
        ArdaMusicSubpageChrome.renderPage(context, this.field_22789, this.field_22790, panelLeft, panelTop,
            panelLeft + panelWidth, panelTop + panelHeight);
        context.method_27535(this.field_22793, ardaText("Settings"), panelLeft + 8, panelTop + 8, 0xFFF2AC00);

        context.method_27535(this.field_22793, ardaText("Fallback world"),
            innerLeft, yWorldLabel, 0xFFF2AC00);
        if (worldDropdown != null) {
            worldDropdown.renderButton(context, mouseX, mouseY, delta);
        }

        // The fallback section sits directly below the world row, so an open dropdown always
        // covers it and it is skipped.
        if (!worldOpen) {
            context.method_27535(this.field_22793, class_2561.method_43470("Tracks for this world (multi-select)"),
                innerLeft, yFallbackSectionLabel, 0xFFC4BAB0);
            drawTrackList(context, innerLeft, yFallbackList, innerW, listHeight, getFiltered(fallbackFilter, null), fallbackScroll, true);
        }

        // The menu label and list are each drawn only when the open dropdown ends above their top
        // edge.
        if (!worldOpen || worldDropBottom <= yMenuLabel) {
            context.method_27535(this.field_22793, ardaText("Menu / title music"),
                innerLeft, yMenuLabel, 0xFFF2AC00);
        }
        if (!worldOpen || worldDropBottom <= yMenuList) {
            drawTrackList(context, innerLeft, yMenuList, innerW, listHeight, getFiltered(menuFilter, selectedMenu), menuScroll, false);
        }

        context.method_27535(this.field_22793, ardaText("Fallback gap (s)"),
            innerLeft, yGapLabel, 0xFFF2AC00);
        context.method_27535(this.field_22793, ardaText("Fallback fade / crossfade (s)"),
            innerLeft, yFadeLabel, 0xFFF2AC00);

        if (statusMessage != null && !statusMessage.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470(statusMessage), innerLeft, yStatus, 0xFFFF6B6B);
        }
        // Widgets are drawn after the labels and lists, and the open dropdown list is drawn after
        // everything so it sits on top.
        super.method_25394(context, mouseX, mouseY, delta);
        if (worldDropdown != null && worldDropdown.isOpen()) {
            worldDropdown.renderDropdownList(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Returns up to 120 tracks whose lowercase name contains the lowercase trimmed query; an empty
     * query matches every track. When a selected track exists but is missing from the result, it
     * is put first so it stays visible and highlighted. For example, a query "rain" with menu
     * track "storm" yields "storm" followed by the matching tracks.
     */
    private List<String> getFiltered(class_342 field, String selected) {
        String q = field == null ? "" : field.method_1882().trim().toLowerCase(Locale.ROOT);
        List<String> all = ArdaMusicClient.getMusicLibrary().getAllTracks();
        List<String> base = all.stream()
            .filter(t -> q.isEmpty() || t.toLowerCase(Locale.ROOT).contains(q))
            .limit(120)
            .collect(Collectors.toCollection(ArrayList::new));
        if (selected != null && !selected.isBlank() && base.stream().noneMatch(selected::equals)) {
            base.add(0, selected);
        }
        return base;
    }

    /**
     * With the 56-pixel list height, 56 / 14 gives 4 visible rows. The offset is clamped to the
     * list length, so a stale scroll past the end still shows the last full page.
     */
    private void drawTrackList(class_332 context, int x, int y, int w, int h, List<String> rows, int scroll, boolean fallbackList) {
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, x, y, w, h);
        int maxRows = Math.max(1, h / LIST_ROW);
        int maxOff = Math.max(0, rows.size() - maxRows);
        int off = Math.max(0, Math.min(scroll, maxOff));
        for (int i = 0; i < maxRows && (off + i) < rows.size(); i++) {
            String t = rows.get(off + i);
            int ry = y + i * LIST_ROW;
            // The fallback list highlights every track in the draft set; the menu list highlights
            // only the single selected track.
            boolean sel = fallbackList ? selectedFallbackTracks.contains(t) : t.equals(selectedMenu);
            context.method_25294(x, ry, x + w, ry + LIST_ROW, 0xFF14141A);
            if (sel) {
                context.method_25294(x, ry, x + w, ry + LIST_ROW, 0xFF2A3448);
            }
            context.method_25303(this.field_22793, t, x + 3, ry + 3, 0xFFE4DED4);
        }
        // The frame edges are drawn last so row fills never cover them.
        ArdaMusicUiTheme.drawGoldFrameEdges(context, x, y, w, h, true, true, true, true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (worldDropdown != null && worldDropdown.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && (worldDropdown == null || !worldDropdown.isOpen())) {
            if (pickFromList(mouseX, mouseY, innerLeft, yFallbackList, innerW, listHeight, getFiltered(fallbackFilter, null), fallbackScroll, true)) {
                return true;
            }
            if (pickFromList(mouseX, mouseY, innerLeft, yMenuList, innerW, listHeight, getFiltered(menuFilter, selectedMenu), menuScroll, false)) {
                return true;
            }
        }
        // Any other click inside the panel is reported as handled, even when it hit nothing.
        return isInsidePanel(mouseX, mouseY);
    }

    private boolean isInsidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft
            && mouseX < panelLeft + panelWidth
            && mouseY >= panelTop
            && mouseY < panelTop + panelHeight;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Repeats drawTrackList's row and offset math, so the caller must pass the same rows list and
     * scroll that were drawn for the hit row to match. Fallback picks toggle membership; menu
     * picks replace the selection.
     */
    private boolean pickFromList(double mouseX, double mouseY, int x, int y, int w, int h, List<String> rows, int scroll, boolean fallback) {
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) {
            return false;
        }
        int maxRows = Math.max(1, h / LIST_ROW);
        int maxOff = Math.max(0, rows.size() - maxRows);
        int off = Math.max(0, Math.min(scroll, maxOff));
        // The row index comes from the distance below the list top: a click 30 pixels down gives
        // 30 / 14 = row 2 of the visible page.
        int idx = (int) ((mouseY - y) / LIST_ROW);
        if (idx < 0 || idx >= maxRows || (off + idx) >= rows.size()) {
            return false;
        }
        String pick = rows.get(off + idx);
        if (fallback) {
            if (selectedFallbackTracks.contains(pick)) {
                selectedFallbackTracks.remove(pick);
            } else {
                selectedFallbackTracks.add(pick);
            }
        } else {
            selectedMenu = pick;
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // An open dropdown under the cursor scrolls its own list before the widgets or track lists
        // are asked.
        if (worldDropdown != null && worldDropdown.isOpen() && worldDropdown.isMouseOverControlOrList(mouseX, mouseY)) {
            if (worldDropdown.mouseScrolled(mouseX, mouseY, 0.0, amount)) {
                return true;
            }
        }
        if (super.method_25401(mouseX, mouseY, amount)) {
            return true;
        }
        // Scrolling up (positive amount) moves one row toward the top; scrolling down moves one
        // row toward the end.
        int delta = amount > 0 ? -1 : 1;
        if (mouseX >= innerLeft && mouseX < innerLeft + innerW && mouseY >= yFallbackList && mouseY < yFallbackList + listHeight) {
            List<String> r = getFiltered(fallbackFilter, null);
            int maxRows = Math.max(1, listHeight / LIST_ROW);
            // The new offset is kept between 0 and the row count minus the visible rows, so a
            // 10-track list showing 4 rows stops at 6.
            fallbackScroll = Math.max(0, Math.min(fallbackScroll + delta, Math.max(0, r.size() - maxRows)));
            return true;
        }
        if (mouseX >= innerLeft && mouseX < innerLeft + innerW && mouseY >= yMenuList && mouseY < yMenuList + listHeight) {
            List<String> r = getFiltered(menuFilter, selectedMenu);
            int maxRows = Math.max(1, listHeight / LIST_ROW);
            menuScroll = Math.max(0, Math.min(menuScroll + delta, Math.max(0, r.size() - maxRows)));
            return true;
        }
        return isInsidePanel(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape first closes an open dropdown and only leaves the screen when none is open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (worldDropdown != null && worldDropdown.isOpen()) {
                worldDropdown.close();
                return true;
            }
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Slider showing seconds from 0 to maxSeconds, stored as a 0–1 fraction of that range and read
     * back rounded to tenths.
     */
    private static final class SecondsSlider extends class_357 {
        private final String label;
        private final double maxSeconds;

        private SecondsSlider(int x, int y, int w, int h, String label, double maxSeconds) {
            // The value starts at 0 and is then moved to 2.0 seconds by setSeconds, which also
            // sets the label.
            super(x, y, w, h, class_2561.method_43470(""), 0.0);
            this.label = label;
            this.maxSeconds = maxSeconds;
            setSeconds(2.0);
        }

        private double getSeconds() {
            // Rounds to one decimal: a fraction of 0.0667 with a 30-second range gives 2.001,
            // shown and returned as 2.0.
            return Math.round(field_22753 * maxSeconds * 10.0) / 10.0;
        }

        private void setSeconds(double seconds) {
            // Input is clamped into range, so 45 seconds on a 30-second slider sets the fraction
            // to 1.0; a zero range always stores 0.
            double clamped = Math.max(0.0, Math.min(maxSeconds, seconds));
            this.field_22753 = maxSeconds <= 0.0 ? 0.0 : (clamped / maxSeconds);
            method_25346();
        }

        @Override
        protected void method_25346() {
            // The label shows the same rounded seconds that getSeconds returns and that Apply
            // sends.
            method_25355(class_2561.method_43470(label + ": " + String.format(Locale.ROOT, "%.1fs", getSeconds())));
        }

        @Override
        protected void method_25344() {
            method_25346();
        }
    }

    /**
     * Slider for whole seconds from 0 to 600, stored as a 0–1 fraction.
     */
    private static final class FallbackGapSlider extends class_357 {
        private static final int MAX_GAP_SECONDS = 600;
        private final String label;

        private FallbackGapSlider(int x, int y, int w, int h, String label) {
            super(x, y, w, h, class_2561.method_43470(label), 0.0);
            this.label = label;
            method_25346();
        }

        private int getGapSeconds() {
            // Rounds to the nearest whole second: a fraction of 0.25 gives 150.
            return (int) Math.round(this.field_22753 * MAX_GAP_SECONDS);
        }

        private void setGapSeconds(int gapSeconds) {
            // Values outside 0–600 are clamped, so -5 stores 0 and 900 stores 1.0.
            int clamped = Math.max(0, Math.min(MAX_GAP_SECONDS, gapSeconds));
            this.field_22753 = clamped / (double) MAX_GAP_SECONDS;
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + ": " + getGapSeconds() + "s"));
        }

        @Override
        protected void method_25344() {
            method_25346();
        }
    }
}
