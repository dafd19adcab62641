/*
 * Builds a two-column panel for editing per-region music: a RegionListWidget on the left picks a
 * region, and the right column edits that region's playlist, priority track and playback timing.
 * Region music data is read from ArdaMusicClient's config state and the track library, and every
 * edit is sent to the server as a packet rather than changed locally. The layout* fields are
 * filled by computeRightPanelLayout and shared between widget creation, drawing, click hit-testing
 * and wheel scrolling. Each of those paths recomputes them first, so drawn rows and clickable rows
 * stay in step. selectedRegionId, selectedLibraryTrack and the two scroll offsets are the
 * selection state that all of these read.
 */
package mc.ardacraft.ardamusic.client.screen;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.screen.widget.RegionListWidget;
import mc.ardacraft.ardamusic.client.ui.ArdaMusicUiTheme;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Everything on the right depends on selectedRegionId. While it is null, both track lists are
 * empty and updateActionButtons disables every edit control.
 */
public class ArdaMusicPanelScreen extends class_437 {
    /**
     * Font identifier used only by ardaText, which styles the section headings and the search
     * field placeholder.
     */
    private static final class_2960 ARDA_FONT = new class_2960("arda-regions", "ardafont");

    /**
     * The left column is LEFT_FRACTION of field_22789, clamped to LEFT_MIN_PX..LEFT_MAX_PX. For
     * example, 1000 gives 300, which is clamped to 260.
     */
    private static final int LEFT_MIN_PX = 120;
    private static final int LEFT_MAX_PX = 260;
    private static final float LEFT_FRACTION = 0.30f;
    /** Minimum width reserved for the right column. */
    private static final int MIN_RIGHT_COLUMN_WIDTH = 240;

    /**
     * Created in method_25426, so it is null before that call; every public entry point checks for
     * null first.
     */
    private RegionListWidget listWidget;
    /**
     * Null means no region is chosen; see setSelectedRegion for what changes with it.
     */
    private String selectedRegionId;
    private class_342 addTrackSearchField;
    private class_4185 setPriorityButton;
    private class_4185 addTrackButton;
    private class_4185 clearPriorityButton;
    private class_4185 applyPlaybackButton;
    private class_4185 refreshLibraryButton;
    private class_4185 volumeButton;
    private class_4185 creditsButton;
    private class_4185 settingsButton;

    /**
     * Name of the library row picked by clicking. It is cleared on region change, on any edit of
     * the search text and after Add Track.
     */
    private String selectedLibraryTrack;
    /**
     * Never null: setStatusMessage maps null to an empty string, and blank text is not drawn.
     */
    private String statusMessage = "";
    /**
     * Scroll positions in rows, not pixels. They are clamped against the current list size on each
     * render and wheel event.
     */
    private int assignedScrollOffset;
    private int libraryScrollOffset;

    private RegionSecondsSlider gapMinSlider;
    private RegionSecondsSlider gapMaxSlider;
    private RegionFloatSecondsSlider fadeOutSlider;
    private RegionFloatSecondsSlider fadeInSlider;
    private RegionFloatSecondsSlider overlapSlider;

    /**
     * Upper bound for the gap sliders: a slider position of 0..1 maps to 0..600 whole seconds.
     */
    private static final int MAX_GAP_SECONDS = 600;

    /**
     * Written only by computeRightPanelLayout. layoutBtnRow2Y is -1 whenever the toolbar fits on
     * one row.
     */
    private int layoutSearchX;
    private int layoutSearchY;
    private int layoutSearchW;
    private int layoutSearchH;
    private int layoutBtnRow1Y;
    private int layoutBtnRow2Y;
    private boolean layoutToolbarWrapped;
    private int layoutGapY;
    private int layoutAssignedY;
    private int layoutAssignedH;
    private int layoutLibraryY;
    private int layoutLibraryH;
    private int layoutPanelX;
    private int layoutPanelRight;
    private int layoutPanelY;
    private int layoutPanelBottom;
    private int layoutCogX;
    private int layoutCogY;
    private int layoutRefreshX;
    private int layoutRefreshY;
    private int layoutVolumeX;
    private int layoutVolumeY;
    private int layoutVolumeW;
    private int layoutCreditsX;
    private int layoutCreditsY;
    private int layoutCreditsW;

    public ArdaMusicPanelScreen() {
        super(class_2561.method_43470("ArdaMusic Panel"));
    }

    public class_310 getClient() {
        return this.field_22787;
    }

    public class_327 getTextRenderer() {
        return this.field_22793;
    }

    /**
     * The desired width is capped so the right column keeps MIN_RIGHT_COLUMN_WIDTH plus a scaled
     * 24, but the result never drops below LEFT_MIN_PX. At scale factor 1 with width 1000: desired
     * 260, maxLeft max(120, 736) = 736, result 260. At width 300 on a scale of 2, maxLeft is
     * max(120, 24) = 120, so the result is 120 even though 240 no longer fits on the right.
     */
    public int getLeftMargin() {
        int desired = Math.max(LEFT_MIN_PX, Math.min(LEFT_MAX_PX, (int) (this.field_22789 * LEFT_FRACTION)));
        int maxLeft = Math.max(LEFT_MIN_PX, this.field_22789 - MIN_RIGHT_COLUMN_WIDTH - scaleToSize3(24));
        return Math.min(desired, maxLeft);
    }

    /**
     * Public hook that forwards an element to method_25395.
     */
    public void applyScreenKeyboardFocus(class_364 element) {
        this.method_25395(element);
    }

    /**
     * Identity comparison between method_25399() and the list widget's search field. Returns false
     * before method_25426 has created the widget.
     */
    public boolean isSearchFieldKeyboardFocused() {
        return listWidget != null && this.method_25399() == listWidget.getSearchField();
    }

    /**
     * Both scroll offsets and the library pick are reset because they index lists belonging to the
     * previous region. The sliders are reloaded before updateActionButtons runs, so the controls
     * show and enable for the new region in the same call.
     */
    public void setSelectedRegion(String regionId) {
        this.selectedRegionId = regionId;
        if (listWidget != null) {
            listWidget.setSelectedRegion(regionId);
        }
        this.selectedLibraryTrack = null;
        assignedScrollOffset = 0;
        libraryScrollOffset = 0;
        syncRegionPlaybackFromSelection();
        updateActionButtons();
    }

    /**
     * Pixel constants in this class are tuned for an actualScale of 3. At 3 the factor is 1.0, at
     * 2 it is 1.5 and at 4 it is 0.75.
     */
    private double getScaleAdjustment() {
        double actualScale = this.field_22787.method_22683().method_4495();
        return 3.0 / actualScale;
    }

    /**
     * The int cast truncates. At a factor of 0.75, scaleToSize3(18) is 13.5, which becomes 13; at
     * 1.5 it is 27.
     */
    private int scaleToSize3(int value) {
        return (int) (value * getScaleAdjustment());
    }

    /** Applies the Arda font to a literal text. */
    private class_2561 ardaText(String value) {
        // Uses an empty base style with only the ARDA_FONT font set, so colour comes from the draw
        // call.
        return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27704(ARDA_FONT));
    }

    /**
     * Lays the right column out top to bottom: a header, search field, action toolbar, two slider
     * rows, the assigned list and the library list. It also places the top-right buttons from
     * right to left. Worked example at factor 1 with size 1000x600: rightX 268, rightWidth 724,
     * panel spans x 264..994 and y 6..594.
     */
    private void computeRightPanelLayout() {
        int rightX = getLeftMargin() + scaleToSize3(8);
        int rightWidth = Math.max(MIN_RIGHT_COLUMN_WIDTH, field_22789 - rightX - scaleToSize3(8));

        layoutPanelX = getLeftMargin() + scaleToSize3(4);
        layoutPanelRight = field_22789 - scaleToSize3(6);
        layoutPanelY = scaleToSize3(6);
        layoutPanelBottom = field_22790 - scaleToSize3(6);

        int reservedBottom = scaleToSize3(28);
        int innerPad = scaleToSize3(10);
        int controlH = scaleToSize3(18);
        int rowGap = scaleToSize3(4);
        int sectionGap = scaleToSize3(8);

        layoutSearchX = rightX + innerPad;
        layoutSearchW = rightWidth - innerPad * 2;
        layoutSearchH = scaleToSize3(18);

        // The four steps (8, 12, 22, 16) reserve the title, the "Region:" line and the "Priority:"
        // line that renderRightPanel draws. With layoutPanelY 6 and factor 1, the search field
        // lands at y 64.
        int y = layoutPanelY + scaleToSize3(8);
        y += scaleToSize3(12);
        y += scaleToSize3(22);
        y += scaleToSize3(16);
        layoutSearchY = y;
        y += layoutSearchH + sectionGap;

        // Below a scaled width of 380 the three action buttons move to two rows, and a second
        // control row is added to the running y. At rightWidth 724 the toolbar stays on one row at
        // y 90.
        layoutToolbarWrapped = rightWidth < scaleToSize3(380);
        layoutBtnRow1Y = y;
        layoutBtnRow2Y = layoutToolbarWrapped ? (y + controlH + rowGap) : -1;
        y += controlH + (layoutToolbarWrapped ? (controlH + rowGap) : 0) + sectionGap;

        layoutGapY = y;
        // Two control rows, gap sliders plus Save and then the fade sliders, matching fadeY =
        // layoutGapY + 22 in method_25426. In the example y becomes 116 + 48 + 6 = 170.
        y += controlH + rowGap + controlH + sectionGap;
        y += scaleToSize3(6);

        // Vertical space left for the two lists after the reserved status strip at the bottom. In
        // the example: 594 - 28 - 170 = 396.
        int remaining = Math.max(0, layoutPanelBottom - reservedBottom - y);
        int minAssigned = scaleToSize3(56);
        int minLibrary = scaleToSize3(48);
        // Tight branch, used when there is not room for both minimum heights plus the 24 heading
        // gap. Example: remaining 100 gives half 48, assigned max(40, 28) = 40 and library max(36,
        // 36) = 36. The floors of 40 and 36 hold however small remaining is.
        if (remaining < minAssigned + minLibrary + scaleToSize3(24)) {
            int half = Math.max(minLibrary, (remaining - scaleToSize3(24)) / 2);
            layoutAssignedH = Math.max(scaleToSize3(40), remaining - half - scaleToSize3(24));
            layoutLibraryH = Math.max(scaleToSize3(36), remaining - layoutAssignedH - scaleToSize3(24));
        } else {
            // Normal branch: assigned takes 48% and library the rest after the heading gap.
            // Example: 396 gives 190 and 182, so the library ends at 384 + 182 = 566, the top of
            // the reserved strip.
            layoutAssignedH = Math.max(minAssigned, (int) (remaining * 0.48f));
            layoutLibraryH = Math.max(minLibrary, remaining - layoutAssignedH - scaleToSize3(24));
        }

        layoutAssignedY = y;
        // The scaled 24 between the lists holds the "Library Search Results" heading, drawn 14
        // above layoutLibraryY.
        layoutLibraryY = layoutAssignedY + layoutAssignedH + scaleToSize3(24);

        int topControls = layoutPanelY + scaleToSize3(8);
        int cogW = scaleToSize3(22);
        // All three widths use the same formula: a quarter of the search width clamped to 68..96.
        // A search width of 704 gives 176, which is clamped to 96.
        int refreshW = Math.min(scaleToSize3(96), Math.max(scaleToSize3(68), layoutSearchW / 4));
        int creditsW = Math.min(scaleToSize3(96), Math.max(scaleToSize3(68), layoutSearchW / 4));
        int volumeW = Math.min(scaleToSize3(96), Math.max(scaleToSize3(68), layoutSearchW / 4));
        int minX = layoutPanelX + scaleToSize3(8);

        // Each button sits 6 left of the previous one and is clamped to at least minX. Example:
        // cog at 994 - 22 - 6 = 966, then refresh at 864, credits at 762 and volume at 660.
        layoutCogX = Math.max(minX, layoutPanelRight - cogW - scaleToSize3(6));
        layoutCogY = topControls;
        layoutRefreshX = Math.max(minX, layoutCogX - refreshW - scaleToSize3(6));
        layoutRefreshY = topControls;
        layoutCreditsW = creditsW;
        layoutCreditsX = Math.max(minX, layoutRefreshX - creditsW - scaleToSize3(6));
        layoutCreditsY = topControls;
        layoutVolumeW = volumeW;
        layoutVolumeX = Math.max(minX, layoutCreditsX - volumeW - scaleToSize3(6));
        layoutVolumeY = topControls;
    }

    /**
     * Layout is computed first because every widget position comes from the layout fields. The
     * method ends by rescanning the library and sending both server requests; replies are not
     * awaited here. The sliders start at 0.0 and only receive region values once
     * syncRegionPlaybackFromSelection runs.
     */
    @Override
    protected void method_25426() {
        computeRightPanelLayout();

        // The list widget spans the full height, and its width is the left margin less a scaled
        // 16.
        int leftWidth = getLeftMargin() - scaleToSize3(16);
        this.listWidget = new RegionListWidget(this, leftWidth, this.field_22790, 0, this.field_22790);
        this.method_37063(this.listWidget);

        int rightX = getLeftMargin() + scaleToSize3(8);
        this.addTrackSearchField = new class_342(this.field_22793,
                layoutSearchX, layoutSearchY,
                layoutSearchW,
                layoutSearchH,
                class_2561.method_43470(""));
        this.addTrackSearchField.method_47404(ardaText("Search library tracks..."));
        // Any text change clears the picked library track, because the pick may no longer be among
        // the filtered results.
        this.addTrackSearchField.method_1863(text -> {
            this.selectedLibraryTrack = null;
            updateActionButtons();
        });
        this.method_37063(this.addTrackSearchField);

        int btnH = scaleToSize3(18);
        int bx = layoutSearchX;
        int gap = scaleToSize3(6);

        // Wrapped: Set Priority and Add Track split row 1 into halves, and Clear Priority spans
        // the full width on row 2. Unwrapped, at a search width of 704: colW = (704 - 12) / 3 =
        // 230, at x 278, 514 and 750.
        if (layoutToolbarWrapped) {
            int rowW = (layoutSearchW - gap) / 2;
            this.setPriorityButton = class_4185.method_46430(class_2561.method_43470("Set Priority"), btn -> setPriorityFromSelection())
                    .method_46434(bx, layoutBtnRow1Y, rowW, btnH)
                    .method_46431();
            this.addTrackButton = class_4185.method_46430(class_2561.method_43470("Add Track"), btn -> addSelectedTrack())
                    .method_46434(bx + rowW + gap, layoutBtnRow1Y, rowW, btnH)
                    .method_46431();
            this.clearPriorityButton = class_4185.method_46430(class_2561.method_43470("Clear Priority"), btn -> clearPriorityTrack())
                    .method_46434(bx, layoutBtnRow2Y, layoutSearchW, btnH)
                    .method_46431();
        } else {
            int colW = (layoutSearchW - gap * 2) / 3;
            this.setPriorityButton = class_4185.method_46430(class_2561.method_43470("Set Priority"), btn -> setPriorityFromSelection())
                    .method_46434(bx, layoutBtnRow1Y, colW, btnH)
                    .method_46431();
            this.addTrackButton = class_4185.method_46430(class_2561.method_43470("Add Track"), btn -> addSelectedTrack())
                    .method_46434(bx + colW + gap, layoutBtnRow1Y, colW, btnH)
                    .method_46431();
            this.clearPriorityButton = class_4185.method_46430(class_2561.method_43470("Clear Priority"), btn -> clearPriorityTrack())
                    .method_46434(bx + (colW + gap) * 2, layoutBtnRow1Y, colW, btnH)
                    .method_46431();
        }

        // Three equal columns with scaled gaps of 4. At a search width of 704, wThird is 232, and
        // the columns start at 278, 514 and 750. Save Playback shares the gap row with the two gap
        // sliders.
        int wThird = (layoutSearchW - scaleToSize3(8)) / 3;
        this.gapMinSlider = new RegionSecondsSlider(layoutSearchX, layoutGapY, wThird, btnH, "Gap min");
        this.gapMaxSlider = new RegionSecondsSlider(layoutSearchX + wThird + scaleToSize3(4), layoutGapY, wThird, btnH, "Gap max");
        this.applyPlaybackButton = class_4185.method_46430(class_2561.method_43470("Save Playback"), btn -> saveRegionPlayback())
                .method_46434(layoutSearchX + wThird * 2 + scaleToSize3(8), layoutGapY, wThird, btnH)
                .method_46431();
        int fadeY = layoutGapY + scaleToSize3(22);
        this.fadeOutSlider = new RegionFloatSecondsSlider(layoutSearchX, fadeY, wThird, btnH, "Fade out");
        this.fadeInSlider = new RegionFloatSecondsSlider(layoutSearchX + wThird + scaleToSize3(4), fadeY, wThird, btnH, "Fade in");
        this.overlapSlider = new RegionFloatSecondsSlider(layoutSearchX + wThird * 2 + scaleToSize3(8), fadeY, wThird, btnH, "Crossfade");

        // Recomputed with the same formula as in computeRightPanelLayout. In the usual case the
        // min() therefore returns layoutRefreshX unchanged, and the max() keeps the button inside
        // the panel.
        int refreshBtnW = Math.min(scaleToSize3(96), Math.max(scaleToSize3(68), layoutSearchW / 4));
        int refreshBtnX = Math.min(layoutRefreshX, layoutCogX - refreshBtnW - scaleToSize3(6));
        refreshBtnX = Math.max(layoutPanelX + scaleToSize3(8), refreshBtnX);
        // Rescans before updateActionButtons so the enabled state reflects the new library
        // contents.
        this.refreshLibraryButton = class_4185.method_46430(class_2561.method_43470("Refresh"), btn -> {
                    ArdaMusicClient.getMusicLibrary().rescan();
                    updateActionButtons();
                })
                .method_46434(refreshBtnX, layoutRefreshY, refreshBtnW, scaleToSize3(18))
                .method_46431();

        // Credits and Volume are chained from the actual refresh and credits x values computed
        // here, not from the layout fields alone. This keeps the 6-pixel spacing if an earlier
        // button was clamped.
        int creditsBtnW = layoutCreditsW;
        int creditsBtnX = Math.min(layoutCreditsX, refreshBtnX - creditsBtnW - scaleToSize3(6));
        creditsBtnX = Math.max(layoutPanelX + scaleToSize3(8), creditsBtnX);

        int volumeBtnW = layoutVolumeW;
        int volumeBtnX = Math.min(layoutVolumeX, creditsBtnX - volumeBtnW - scaleToSize3(6));
        volumeBtnX = Math.max(layoutPanelX + scaleToSize3(8), volumeBtnX);
        // Volume, Credits and the cog button each open another screen through method_1507, passing
        // this panel. Each is guarded against a null field_22787.
        this.volumeButton = class_4185.method_46430(class_2561.method_43470("Volume"), btn -> {
                    if (field_22787 != null) {
                        field_22787.method_1507(new ArdaMusicVolumeScreen(this));
                    }
                })
                .method_46434(volumeBtnX, layoutVolumeY, volumeBtnW, scaleToSize3(18))
                .method_46431();
        this.creditsButton = class_4185.method_46430(class_2561.method_43470("Credits"), btn -> {
                    if (field_22787 != null) {
                        field_22787.method_1507(new ArdaMusicCreditsScreen(this));
                    }
                })
                .method_46434(creditsBtnX, layoutCreditsY, creditsBtnW, scaleToSize3(18))
                .method_46431();
        this.settingsButton = class_4185.method_46430(class_2561.method_43470("\u2699"), btn -> {
            if (field_22787 != null) {
                field_22787.method_1507(new ArdaMusicSettingsModalScreen(this));
            }
        }).method_46434(layoutCogX, layoutCogY, scaleToSize3(22), scaleToSize3(18))
                .method_46431();

        this.method_37063(this.setPriorityButton);
        this.method_37063(this.addTrackButton);
        this.method_37063(this.clearPriorityButton);
        this.method_37063(this.gapMinSlider);
        this.method_37063(this.gapMaxSlider);
        this.method_37063(this.fadeOutSlider);
        this.method_37063(this.fadeInSlider);
        this.method_37063(this.overlapSlider);
        this.method_37063(this.applyPlaybackButton);
        this.method_37063(this.refreshLibraryButton);
        this.method_37063(this.volumeButton);
        this.method_37063(this.creditsButton);
        this.method_37063(this.settingsButton);

        // The rescan comes before the first updateActionButtons call, so the library lists are
        // fresh on the first frame.
        ArdaMusicClient.getMusicLibrary().rescan();
        updateActionButtons();
        requestRegionsFromServer();
        requestMusicConfigFromServer();
    }

    /**
     * Adds nothing beyond the inherited behaviour.
     */
    @Override
    public void method_25410(class_310 client, int width, int height) {
        super.method_25410(client, width, height);
    }

    /**
     * Besides ticking both search fields, enabled states are re-evaluated on every call. Config
     * changes that clear or set a priority are therefore reflected even without
     * onMusicConfigUpdated.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (listWidget != null) {
            listWidget.tickSearchField();
        }
        if (addTrackSearchField != null) {
            addTrackSearchField.method_1865();
        }
        updateActionButtons();
    }

    /**
     * Rows passed in before method_25426 has created the list widget are dropped.
     */
    public void setRegionRows(List<RegionListWidget.RegionRow> rows) {
        if (listWidget != null) {
            listWidget.setRows(rows);
        }
    }

    /**
     * Sends an empty payload. It returns silently when field_22787 or its method_1562 result is
     * null, so nothing is queued for later.
     */
    private void requestRegionsFromServer() {
        if (this.field_22787 == null || this.field_22787.method_1562() == null) {
            return;
        }
        ClientPlayNetworking.send(ArdaMusicPackets.REQUEST_REGIONS, new class_2540(Unpooled.buffer()));
    }

    private void requestMusicConfigFromServer() {
        if (this.field_22787 == null || this.field_22787.method_1562() == null) {
            return;
        }
        ClientPlayNetworking.send(ArdaMusicPackets.REQUEST_MUSIC_CONFIG, new class_2540(Unpooled.buffer()));
    }

    /**
     * Reloads the slider values from the updated config. Any slider change that has not been saved
     * with Save Playback is replaced.
     */
    public void onMusicConfigUpdated() {
        syncRegionPlaybackFromSelection();
        updateActionButtons();
    }

    /**
     * The message is drawn above the bottom edge of the right panel for as long as it is
     * non-blank.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage == null ? "" : statusMessage;
    }

    public String getSelectedRegionId() {
        return selectedRegionId;
    }

    @Override
    public void method_25420(class_332 context) {
        // Intentionally empty: the panel paints its own full-screen background.
    }

    /**
     * Draw order matters: the full-screen fill, then the left list, then the right panel text and
     * lists. super.method_25394 runs last, so registered widgets are painted over the panel.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF1C1B18);
        if (listWidget != null) {
            listWidget.renderPanelBackground(context);
            listWidget.renderContent(context, mouseX, mouseY, delta);
        }
        renderRightPanel(context, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Layout is recomputed every frame, so the drawn positions follow size changes without
     * rebuilding widgets. The header rows drawn here fill the space reserved by the first four y
     * steps in computeRightPanelLayout.
     */
    private void renderRightPanel(class_332 context, int mouseX, int mouseY) {
        computeRightPanelLayout();
        context.method_25294(layoutPanelX, layoutPanelY, layoutPanelRight, layoutPanelBottom, 0xFF161412);
        context.method_25294(layoutPanelX, layoutPanelY, layoutPanelRight, layoutPanelY + 1, 0xFF6B5A45);

        context.method_27535(field_22793, ardaText("Region Playlist"), layoutPanelX + scaleToSize3(8), layoutPanelY + scaleToSize3(8), 0xFFF2AC00);
        String regionLabel = selectedRegionId == null ? "Select a region from the left list." : "Region: " + selectedRegionId;
        context.method_25303(field_22793, regionLabel, layoutPanelX + scaleToSize3(10), layoutPanelY + scaleToSize3(28), 0xFFECE8E0);

        ClientMusicConfigState.RegionMusicView regionMusic = getSelectedRegionMusic();
        String priority = regionMusic == null || regionMusic.priorityTrack == null ? "(none)" : regionMusic.priorityTrack;
        // A priority track missing from the local library is drawn in the alternate colour, the
        // same rule the assigned list uses per row.
        int priorityColor = priority.equals("(none)") || ArdaMusicClient.getMusicLibrary().hasTrack(priority)
                ? 0xFFECE8E0 : 0xFFFF8888;
        context.method_25303(field_22793, "Priority: " + priority, layoutPanelX + scaleToSize3(10), layoutPanelY + scaleToSize3(46), priorityColor);

        context.method_27535(field_22793, ardaText("Assigned Tracks"), layoutSearchX, layoutAssignedY - scaleToSize3(14), 0xFFF2AC00);
        renderAssignedTracks(context, layoutSearchX, layoutAssignedY, layoutPanelRight - scaleToSize3(10), layoutAssignedH, mouseX, mouseY);

        context.method_27535(field_22793, ardaText("Library Search Results"), layoutSearchX, layoutLibraryY - scaleToSize3(14), 0xFFF2AC00);
        renderLibraryCandidates(context, layoutSearchX, layoutLibraryY, layoutPanelRight - scaleToSize3(10), layoutLibraryH, mouseX, mouseY);

        if (!statusMessage.isBlank()) {
            context.method_25303(field_22793, statusMessage, layoutSearchX, layoutPanelBottom - scaleToSize3(22), 0xFFFF8888);
        }
    }

    /**
     * Clamps assignedScrollOffset to 0..size-maxRows before drawing, so a list that shrank after a
     * removal does not show empty rows. Example: with heightPx 190 and rows of 16, maxRows is 11;
     * 20 tracks give a maxOffset of 9. The Remove box, from right-48 to right-2, must match the
     * hit test in handleTrackListClicks.
     */
    private void renderAssignedTracks(class_332 context, int x, int y, int right, int heightPx, int mouseX, int mouseY) {
        int listW = right - x;
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, x, y, listW, heightPx);
        List<String> tracks = getAssignedTracks();
        int rowHeight = scaleToSize3(16);
        // At least one row is counted even when the list is shorter than a row, which keeps the
        // offset arithmetic non-negative.
        int maxRows = Math.max(1, heightPx / rowHeight);
        int maxOffset = Math.max(0, tracks.size() - maxRows);
        assignedScrollOffset = Math.max(0, Math.min(assignedScrollOffset, maxOffset));
        int end = Math.min(tracks.size(), assignedScrollOffset + maxRows);
        for (int i = assignedScrollOffset; i < end; i++) {
            String track = tracks.get(i);
            int rowTop = y + (i - assignedScrollOffset) * rowHeight;
            int removeLeft = right - scaleToSize3(48);
            context.method_25294(x, rowTop, right, rowTop + rowHeight - 1, 0xFF14141A);
            int color = ArdaMusicClient.getMusicLibrary().hasTrack(track) ? 0xFFECE8E0 : 0xFFFF8888;
            context.method_25303(field_22793, track, x + scaleToSize3(5), rowTop + scaleToSize3(4), color);
            context.method_25294(removeLeft, rowTop + 1, right - 2, rowTop + rowHeight - 2, 0xFF402820);
            context.method_25303(field_22793, "Remove", removeLeft + 4, rowTop + scaleToSize3(4), 0xFFFFCCCC);
        }
        if (tracks.isEmpty()) {
            context.method_25303(field_22793, "No assigned tracks yet.", x + 2, y + 2, 0xFFC4BAB0);
        }
        renderSimpleScrollbar(context, right - scaleToSize3(6), y, heightPx, tracks.size(), maxRows, assignedScrollOffset);
        ArdaMusicUiTheme.drawGoldFrameEdges(context, x, y, listW, heightPx, true, true, true, true);
    }

    /**
     * Same windowing and clamping as renderAssignedTracks, over getFilteredLibraryCandidates. The
     * row whose name equals selectedLibraryTrack gets the highlight fill.
     */
    private void renderLibraryCandidates(class_332 context, int x, int y, int right, int heightPx, int mouseX, int mouseY) {
        int listW = right - x;
        ArdaMusicUiTheme.drawGoldFramedListPanel(context, x, y, listW, heightPx);
        List<String> candidates = getFilteredLibraryCandidates();
        int rowHeight = scaleToSize3(16);
        int maxRows = Math.max(1, heightPx / rowHeight);
        int maxOffset = Math.max(0, candidates.size() - maxRows);
        libraryScrollOffset = Math.max(0, Math.min(libraryScrollOffset, maxOffset));
        int end = Math.min(candidates.size(), libraryScrollOffset + maxRows);
        for (int i = libraryScrollOffset; i < end; i++) {
            String track = candidates.get(i);
            int rowTop = y + (i - libraryScrollOffset) * rowHeight;
            boolean selected = track.equals(selectedLibraryTrack);
            if (selected) {
                context.method_25294(x, rowTop, right, rowTop + rowHeight - 1, 0xFF2A3448);
            } else {
                context.method_25294(x, rowTop, right, rowTop + rowHeight - 1, 0xFF14141A);
            }
            context.method_25303(field_22793, track, x + scaleToSize3(5), rowTop + scaleToSize3(4), 0xFFECE8E0);
        }
        if (candidates.isEmpty()) {
            context.method_25303(field_22793, "No matching tracks in library.", x + 2, y + 2, 0xFFC4BAB0);
        }
        renderSimpleScrollbar(context, right - scaleToSize3(6), y, heightPx, candidates.size(), maxRows, libraryScrollOffset);
        ArdaMusicUiTheme.drawGoldFrameEdges(context, x, y, listW, heightPx, true, true, true, true);
    }

    /**
     * Not drawn when every row fits. The handle height is proportional to the visible share, with
     * a scaled floor of 16. Example: heightPx 190, 30 rows, 11 visible: handle = max(16, 69) = 69.
     * The maximum offset is 19, so offset 19 puts the handle at y + 121, with its bottom flush at
     * y + 190.
     */
    private void renderSimpleScrollbar(class_332 context, int x, int y, int heightPx, int totalRows, int visibleRows, int offset) {
        if (totalRows <= visibleRows || visibleRows <= 0) {
            return;
        }
        int widthPx = scaleToSize3(4);
        context.method_25294(x, y, x + widthPx, y + heightPx, 0xFF2A2624);
        int handleHeight = Math.max(scaleToSize3(16), (int) ((double) heightPx * visibleRows / totalRows));
        // Floored at 1 so the division below cannot be by zero.
        int maxOffset = Math.max(1, totalRows - visibleRows);
        int handleY = y + (int) ((double) (heightPx - handleHeight) * offset / maxOffset);
        context.method_25294(x, handleY, x + widthPx, handleY + handleHeight, 0xFF907868);
    }

    /**
     * Click precedence: the left list panel, then the right-hand track lists, then the inherited
     * handling for registered buttons and sliders. The layout is recomputed first because the hit
     * test reads the layout fields.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (listWidget != null && listWidget.handleListPanelMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        computeRightPanelLayout();
        if (handleTrackListClicks(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Only the primary button with a region selected is handled. On assigned rows only the Remove
     * box reacts; a click elsewhere on those rows falls through. Library rows react across their
     * full width. Bounds are inclusive, so a point on the shared edge of two rows matches the
     * upper row first.
     */
    private boolean handleTrackListClicks(double mouseX, double mouseY, int button) {
        if (button != 0 || selectedRegionId == null) {
            return false;
        }
        int rowHeight = scaleToSize3(16);
        int listRight = layoutPanelRight - scaleToSize3(10);

        List<String> tracks = getAssignedTracks();
        int maxAssignedRows = Math.max(1, layoutAssignedH / rowHeight);
        int assignedEnd = Math.min(tracks.size(), assignedScrollOffset + maxAssignedRows);
        for (int i = assignedScrollOffset; i < assignedEnd; i++) {
            int rowTop = layoutAssignedY + (i - assignedScrollOffset) * rowHeight;
            int removeLeft = listRight - scaleToSize3(48);
            if (mouseY >= rowTop && mouseY <= rowTop + rowHeight && mouseX >= removeLeft && mouseX <= listRight - 2) {
                // The local list is not edited. The row only disappears once the server sends an
                // updated config.
                sendRemoveTrack(selectedRegionId, tracks.get(i));
                return true;
            }
        }

        List<String> candidates = getFilteredLibraryCandidates();
        int maxLibraryRows = Math.max(1, layoutLibraryH / rowHeight);
        int libraryEnd = Math.min(candidates.size(), libraryScrollOffset + maxLibraryRows);
        for (int i = libraryScrollOffset; i < libraryEnd; i++) {
            int rowTop = layoutLibraryY + (i - libraryScrollOffset) * rowHeight;
            // Picking a row only records the name. Set Priority or Add Track must then be pressed
            // to send it.
            if (mouseY >= rowTop && mouseY <= rowTop + rowHeight && mouseX >= layoutSearchX && mouseX <= listRight) {
                selectedLibraryTrack = candidates.get(i);
                updateActionButtons();
                return true;
            }
        }
        return false;
    }

    /**
     * Wheel input over the left column goes to the list widget first. Over the right lists, each
     * event moves exactly one row whatever the magnitude of amount: a positive amount scrolls up.
     * Offsets are clamped to 0..size-maxRows, and events outside both lists fall through to super.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (listWidget != null) {
            int panelWidth = getLeftMargin();
            if (mouseX >= 0 && mouseX <= panelWidth && mouseY >= 0 && mouseY <= field_22790) {
                if (listWidget.method_25401(mouseX, mouseY, amount)) {
                    return true;
                }
            }
        }
        computeRightPanelLayout();
        if (mouseX >= layoutPanelX && mouseX <= layoutPanelRight) {
            int rowHeight = scaleToSize3(16);
            int delta = amount > 0 ? -1 : 1;
            if (mouseY >= layoutAssignedY && mouseY <= layoutAssignedY + layoutAssignedH) {
                int maxAssignedRows = Math.max(1, layoutAssignedH / rowHeight);
                int maxOffset = Math.max(0, getAssignedTracks().size() - maxAssignedRows);
                assignedScrollOffset = Math.max(0, Math.min(assignedScrollOffset + delta, maxOffset));
                return true;
            }
            if (mouseY >= layoutLibraryY && mouseY <= layoutLibraryY + layoutLibraryH) {
                int maxLibraryRows = Math.max(1, layoutLibraryH / rowHeight);
                int maxOffset = Math.max(0, getFilteredLibraryCandidates().size() - maxLibraryRows);
                libraryScrollOffset = Math.max(0, Math.min(libraryScrollOffset + delta, maxOffset));
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, amount);
    }

    /**
     * Key precedence: the left list's search field, then the add-track search field, then the
     * inherited handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (listWidget != null && listWidget.keyPressedSearchField(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (addTrackSearchField != null && addTrackSearchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Same precedence as key presses, applied to typed characters.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (listWidget != null && listWidget.charTypedSearchField(chr, modifiers)) {
            return true;
        }
        if (addTrackSearchField != null && addTrackSearchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Null checks let this run before method_25426 has created the widgets. Set Priority and Add
     * Track need both a region and a picked track. Clear Priority needs a region whose config
     * entry has a priority track. The sliders and Save need only a region.
     */
    private void updateActionButtons() {
        boolean hasRegion = selectedRegionId != null;
        boolean hasSelectedTrack = selectedLibraryTrack != null;
        if (setPriorityButton != null) {
            setPriorityButton.field_22763 = hasRegion && hasSelectedTrack;
        }
        if (addTrackButton != null) {
            addTrackButton.field_22763 = hasRegion && hasSelectedTrack;
        }
        if (clearPriorityButton != null) {
            ClientMusicConfigState.RegionMusicView region = getSelectedRegionMusic();
            clearPriorityButton.field_22763 = hasRegion && region != null && region.priorityTrack != null;
        }
        if (gapMinSlider != null) {
            gapMinSlider.field_22763 = hasRegion;
        }
        if (gapMaxSlider != null) {
            gapMaxSlider.field_22763 = hasRegion;
        }
        if (fadeOutSlider != null) {
            fadeOutSlider.field_22763 = hasRegion;
        }
        if (fadeInSlider != null) {
            fadeInSlider.field_22763 = hasRegion;
        }
        if (overlapSlider != null) {
            overlapSlider.field_22763 = hasRegion;
        }
        if (applyPlaybackButton != null) {
            applyPlaybackButton.field_22763 = hasRegion;
        }
    }

    /**
     * Returns null when no region is selected or the config state has no entry for it, for example
     * before the config reply arrives.
     */
    private ClientMusicConfigState.RegionMusicView getSelectedRegionMusic() {
        if (selectedRegionId == null) {
            return null;
        }
        return ArdaMusicClient.getMusicConfigState().getRegion(selectedRegionId);
    }

    /**
     * Returns the config's own list instead of a copy, and an immutable empty list when there is
     * no entry.
     */
    private List<String> getAssignedTracks() {
        ClientMusicConfigState.RegionMusicView region = getSelectedRegionMusic();
        if (region == null || region.tracks == null) {
            return List.of();
        }
        return region.tracks;
    }

    /**
     * Builds the library results: tracks already assigned or set as priority are excluded, and the
     * trimmed query is matched as a case-insensitive substring. For example, " Battle " matches
     * "Battle_Theme". Only the first 200 matches are kept, so scrolling and clicks never see more
     * than 200 rows.
     */
    private List<String> getFilteredLibraryCandidates() {
        if (selectedRegionId == null) {
            return List.of();
        }
        List<String> all = ArdaMusicClient.getMusicLibrary().getAllTracks();
        ClientMusicConfigState.RegionMusicView region = getSelectedRegionMusic();
        HashSet<String> blocked = region == null ? new HashSet<>() : new HashSet<>(region.tracks);
        if (region != null && region.priorityTrack != null) {
            blocked.add(region.priorityTrack);
        }
        String query = addTrackSearchField == null ? "" : addTrackSearchField.method_1882().trim().toLowerCase(Locale.ROOT);
        return all.stream()
                .filter(track -> !blocked.contains(track))
                .filter(track -> query.isEmpty() || track.toLowerCase(Locale.ROOT).contains(query))
                .limit(200)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Payload is two strings: the region id, then the picked track. The pick is kept, unlike
     * addSelectedTrack.
     */
    private void setPriorityFromSelection() {
        if (selectedRegionId == null || selectedLibraryTrack == null) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(selectedRegionId);
        out.method_10814(selectedLibraryTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.SET_PRIORITY_TRACK, out);
    }

    private void addSelectedTrack() {
        if (selectedRegionId == null || selectedLibraryTrack == null) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(selectedRegionId);
        out.method_10814(selectedLibraryTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.ADD_TRACK, out);
        // The added track leaves the library results, so the pick is cleared with it.
        selectedLibraryTrack = null;
        updateActionButtons();
    }

    /**
     * Reuses the SET_PRIORITY_TRACK packet with an empty string in the track slot.
     */
    private void clearPriorityTrack() {
        if (selectedRegionId == null) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(selectedRegionId);
        out.method_10814("");
        ClientPlayNetworking.send(ArdaMusicPackets.SET_PRIORITY_TRACK, out);
    }

    /**
     * Values are normalised before sending. A gap max below the gap min is raised to match: 120
     * and 60 are sent as 120 and 120. The crossfade is capped by the shorter fade: fades of 2.0
     * and 1.5 with a crossfade of 3.0 send 1.5. The sliders keep their unnormalised positions.
     * Payload order is the region id, two ints via method_10804, then three doubles.
     */
    private void saveRegionPlayback() {
        if (selectedRegionId == null || gapMinSlider == null || gapMaxSlider == null
                || fadeOutSlider == null || fadeInSlider == null || overlapSlider == null) {
            return;
        }
        int gapMin = gapMinSlider.getGapSeconds();
        int gapMax = Math.max(gapMin, gapMaxSlider.getGapSeconds());
        double fadeOut = fadeOutSlider.getSeconds();
        double fadeIn = fadeInSlider.getSeconds();
        double overlap = Math.min(overlapSlider.getSeconds(), Math.min(fadeOut, fadeIn));
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(selectedRegionId);
        out.method_10804(gapMin);
        out.method_10804(gapMax);
        out.writeDouble(fadeOut);
        out.writeDouble(fadeIn);
        out.writeDouble(overlap);
        ClientPlayNetworking.send(ArdaMusicPackets.SET_REGION_PLAYBACK, out);
    }

    /**
     * Without a selected region, or when the config has no entry for it, the sliders show defaults
     * of 0s gaps, 2.0s fades and 0.0s crossfade. Negative config values are clamped to 0 here; the
     * upper limits are applied by the slider setters.
     */
    private void syncRegionPlaybackFromSelection() {
        if (gapMinSlider == null || gapMaxSlider == null || fadeOutSlider == null
                || fadeInSlider == null || overlapSlider == null) {
            return;
        }
        if (selectedRegionId == null) {
            gapMinSlider.setGapSeconds(0);
            gapMaxSlider.setGapSeconds(0);
            fadeOutSlider.setSeconds(2.0);
            fadeInSlider.setSeconds(2.0);
            overlapSlider.setSeconds(0.0);
            return;
        }
        ClientMusicConfigState.RegionMusicView region = getSelectedRegionMusic();
        gapMinSlider.setGapSeconds(region == null ? 0 : Math.max(0, region.gapMinSeconds));
        gapMaxSlider.setGapSeconds(region == null ? 0 : Math.max(0, region.gapMaxSeconds));
        fadeOutSlider.setSeconds(region == null ? 2.0 : Math.max(0.0, region.fadeOutSeconds));
        fadeInSlider.setSeconds(region == null ? 2.0 : Math.max(0.0, region.fadeInSeconds));
        overlapSlider.setSeconds(region == null ? 0.0 : Math.max(0.0, region.crossfadeOverlapSeconds));
    }

    /**
     * Payload is the region id followed by the track name.
     */
    private void sendRemoveTrack(String regionId, String track) {
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(regionId);
        out.method_10814(track);
        ClientPlayNetworking.send(ArdaMusicPackets.REMOVE_TRACK, out);
    }

    /** Slider for a gap in whole seconds, from 0 to MAX_GAP_SECONDS. */
    private final class RegionSecondsSlider extends class_357 {
        /**
         * Kept apart from the displayed text so method_25346 can rebuild "label: Ns" on every
         * change.
         */
        private final String label;

        /**
         * The position starts at 0.0, and method_25346 is called at once so the initial text
         * reads, for example, "Gap min: 0s".
         */
        private RegionSecondsSlider(int x, int y, int width, int height, String label) {
            super(x, y, width, height, class_2561.method_43470(label), 0.0);
            this.label = label;
            method_25346();
        }

        /**
         * Rebuilds the text from the current position.
         */
        @Override
        protected void method_25346() {
            int gap = getGapSeconds();
            method_25355(class_2561.method_43470(label + ": " + gap + "s"));
        }

        /**
         * Only refreshes the text. The value is read on demand when Save Playback is pressed.
         */
        @Override
        protected void method_25344() {
            method_25346();
        }

        /**
         * Rounds rather than truncates. Position 0.5 gives 300, and 0.0012 gives 0.72, which
         * rounds to 1.
         */
        private int getGapSeconds() {
            return (int) Math.round(field_22753 * MAX_GAP_SECONDS);
        }

        /**
         * Out-of-range input is clamped first: 900 is stored as 600, position 1.0. The text is
         * refreshed at once.
         */
        private void setGapSeconds(int gapSeconds) {
            int clamped = Math.max(0, Math.min(MAX_GAP_SECONDS, gapSeconds));
            this.field_22753 = clamped / (double) MAX_GAP_SECONDS;
            method_25346();
        }
    }

    /** Slider for seconds in 0.1 steps, from 0 to 30. */
    private final class RegionFloatSecondsSlider extends class_357 {
        /**
         * Same role as in RegionSecondsSlider: it is the prefix for the formatted value.
         */
        private final String label;

        /**
         * Starts at position 0.0, so the initial text shows 0.0s until a value is synced in.
         */
        private RegionFloatSecondsSlider(int x, int y, int width, int height, String label) {
            super(x, y, width, height, class_2561.method_43470(label), 0.0);
            this.label = label;
            method_25346();
        }

        /**
         * Locale.ROOT keeps a '.' decimal separator regardless of the user's locale.
         */
        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + ": " + String.format(Locale.ROOT, "%.1fs", getSeconds())));
        }

        /**
         * Only refreshes the text; saving reads getSeconds later.
         */
        @Override
        protected void method_25344() {
            method_25346();
        }

        /**
         * Quantises to tenths. Position 0.0667 gives 20.01, which rounds to 20 and becomes 2.0.
         */
        private double getSeconds() {
            return Math.round(field_22753 * 300.0) / 10.0;
        }

        /**
         * The round trip holds: setSeconds(2.0) stores 0.0667, which getSeconds turns back into
         * 2.0. Input above 30 is clamped to 30.
         */
        private void setSeconds(double seconds) {
            double clamped = Math.max(0, Math.min(30.0, seconds));
            this.field_22753 = clamped / 30.0;
            method_25346();
        }
    }

}
