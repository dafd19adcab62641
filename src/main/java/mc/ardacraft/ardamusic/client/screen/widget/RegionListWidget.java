package mc.ardacraft.ardamusic.client.screen.widget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.ardacraft.ardamusic.client.screen.ArdaMusicPanelScreen;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

/**
 * Widget that displays a hierarchical list of regions with a search field.
 * Drawn inside a styled panel with scissor clipping and a custom scrollbar.
 */
public class RegionListWidget extends class_4265<RegionListWidget.RegionEntry> {
    private static final class_2960 ARDA_FONT = new class_2960("arda-regions", "ardafont");
    private static final int PADDING = 8;
    private static final int ARROW_WIDTH = 12; // Width for the arrow icon that acts as button
    private static final int INDENT_STEP = 0; // Pixels per indentation level (no indentation for flat list)
    private final ArdaMusicPanelScreen parent;
    private final Set<String> expandedRegions = new HashSet<>();
    private java.util.List<RegionRow> rows = new java.util.ArrayList<>();
    private final int originalTop;
    private final int originalBottom;

    private final class_342 regionSearchField;

    /** Exclusive right bound (screen X) for region row backgrounds when scrolled (matches scrollbar lane). */
    private int listRowClipRightX;

    public RegionListWidget(ArdaMusicPanelScreen parent, int width, int height, int top, int bottom) {
        // Rows start below the header and the search band; row height matches the search field height.
        super(parent.getClient(), width, height, top + listHeaderHeight(parent) + searchBandHeight(parent), bottom,
                searchFieldHeight(parent));
        this.parent = parent;
        this.originalTop = top;
        this.originalBottom = bottom;
        // Sets the base scroll amount to zero.
        this.method_25333(0);
        int searchH = searchFieldHeight(parent);
        this.regionSearchField = new class_342(parent.getTextRenderer(), 0, 0, width, searchH, class_2561.method_43470(""));
        this.regionSearchField.method_1880(128);
        this.regionSearchField.method_1888(true);
        this.regionSearchField.method_47404(ardaText("Search regions..."));
        // Every edit to the search text rebuilds the visible rows at once.
        this.regionSearchField.method_1863(s -> refreshRegions());
    }

    private class_2561 ardaText(String value) {
        return class_2561.method_43470(value)
            .method_10862(class_2583.field_24360.method_27704(ARDA_FONT));
    }
    
    private static final int PANEL_MARGIN = 0;
    
    private double getScaleAdjustment() {
        // Keep base widget sizing stable regardless of current Minecraft GUI scale.
        double actualScale = parent.getClient().method_22683().method_4495();
        // At GUI scale 3 this factor is 1.0; at scale 2 it is 1.5 and at scale 4 it is 0.75, so
        // sizes keep their base-scale-3 look in real pixels.
        return 3.0 / actualScale; // Adjust to match base scale 3
    }
    
    private int scaleToSize3(int value) {
        // The cast truncates toward zero: scaleToSize3(4) at GUI scale 4 is (int) 3.0 = 3, and
        // small values can round down to 0 at large scales.
        return (int)(value * getScaleAdjustment());
    }

    /** Text x: placed to the right of the compass icon. */
    private int regionsTitleTextX(int panelX) {
        return panelX + scaleToSize3(14) + scaleToSize3(4);
    }

    private void drawRegionsTitleWithCompass(class_332 context, class_327 textRenderer, int panelX, int titleY) {
        float scale = 0.62F;
        context.method_51448().method_22903();
        context.method_51448().method_46416(panelX, titleY - 1.0F, 200.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51427(new class_1799(class_1802.field_8251), 0, 0);
        context.method_51448().method_22909();
        context.method_27535(textRenderer, ardaText("Regions"), regionsTitleTextX(panelX), titleY, 0xFFF2AC00);
    }

    /** Header row scaled with the same factor as the rest of the widget. */
    private static int listHeaderHeight(ArdaMusicPanelScreen parent) {
        // This is static because it is called from the constructor's super(...) call before
        // instance fields exist, so it repeats the scale math of getScaleAdjustment instead of
        // calling it.
        return (int) (28.0 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    private static int searchFieldHeight(ArdaMusicPanelScreen parent) {
        return (int) (20.0 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    /**
     * Reserved height between the list header and the first region row: header divider + gap + search field + gap.
     */
    private static int searchBandHeight(ArdaMusicPanelScreen parent) {
        // The row area starts at top + header + this band; renderContent rebuilds the same offsets
        // from scaleToSize3 values, so a change here must be matched there.
        return (int) (27.0 * (3.0 / parent.getClient().method_22683().method_4495()));
    }

    /** Ticks the region search field (caret blink). */
    public void tickSearchField() {
        layoutSearchFieldForInteraction();
        regionSearchField.method_1865();
    }

    public class_342 getSearchField() {
        return regionSearchField;
    }

    /** Forwards key presses to the search field only. */
    public boolean keyPressedSearchField(int keyCode, int scanCode, int modifiers) {
        return regionSearchField.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean charTypedSearchField(char chr, int modifiers) {
        return regionSearchField.method_25400(chr, modifiers);
    }

    /**
     * Handles clicks inside the list panel: a click on the search field focuses it,
     * any other click unfocuses it and goes to the list rows.
     */
    public boolean handleListPanelMouseClicked(double mouseX, double mouseY, int button) {
        int panelRight = parent.getLeftMargin();
        // Clicks outside the panel rectangle, which spans from x 0 to the parent's left margin and
        // from the original top to the original bottom, are not handled here so the parent can
        // route them.
        if (mouseX < 0.0 || mouseX > panelRight || mouseY < originalTop || mouseY > originalBottom) {
            return false;
        }
        layoutSearchFieldForInteraction();
        if (regionSearchField.method_25405(mouseX, mouseY)) {
            regionSearchField.method_25402(mouseX, mouseY, button);
            parent.applyScreenKeyboardFocus(regionSearchField);
            return true;
        }
        // Any click in the panel but off the field clears its focus; screen focus is released only
        // if the parent says the search field holds it.
        regionSearchField.method_25365(false);
        if (parent.isSearchFieldKeyboardFocused()) {
            parent.applyScreenKeyboardFocus(null);
        }
        return this.method_25402(mouseX, mouseY, button);
    }

    /**
     * Must run before hit-testing the search field, which uses the field bounds.
     * render only runs when the panel is drawn; typing would otherwise use stale bounds.
     */
    private void layoutSearchFieldForInteraction() {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        // This width formula is the same in renderPanelBackground and renderContent; all three
        // must match or hit-testing will differ from what is drawn.
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int scaledTitleOffset = scaleToSize3(12);
        int scaledDividerOffset = scaleToSize3(10);
        int titleY = panelY + scaledTitleOffset;
        int dividerY = titleY + scaledDividerOffset;
        int searchY = dividerY + scaleToSize3(3);
        int searchX = panelX + scaleToSize3(4);
        int searchW = panelWidth - scaleToSize3(8);
        regionSearchField.method_46421(searchX);
        regionSearchField.method_46419(searchY);
        regionSearchField.method_25358(searchW);
    }

    protected void method_25325(class_332 context) {
        // Keep list widget transparent so the unified panel background is drawn in renderPanelBackground().
    }

    /**
     * Renders the panel background without drawing the list content.
     * Call at the start of parent screen's render(), before drawing any widgets.
     */
    public void renderPanelBackground(class_332 context) {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int panelHeight = originalBottom - originalTop;

        // Single unified background so header and list look like one panel (no dividing line).
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF161412);
    }

    /**
     * Renders divider, title, search field, and list content.
     * Call at the end of parent screen's render(), after tab buttons so content draws on top of them.
     */
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        int panelX = 0;
        int panelY = originalTop;
        int maxPanelWidth = parent.getLeftMargin();
        int rightMargin = scaleToSize3(4);
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int panelHeight = originalBottom - originalTop;
        class_327 textRenderer = parent.getTextRenderer();
        int scaledTitleOffset = scaleToSize3(12);
        int scaledDividerOffset = scaleToSize3(10);
        int titleY = panelY + scaledTitleOffset;
        int dividerY = titleY + scaledDividerOffset;
        // Header divider
        int dividerRightMargin = scaleToSize3(8);
        context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, 0xFF6B5A45);

        // List header: [compass in layout box] + spacing + title text (see regionsTitleTextX)
        drawRegionsTitleWithCompass(context, textRenderer, panelX, titleY);

        // Search field (always under the title), full width inside the panel padding
        layoutSearchFieldForInteraction();
        regionSearchField.method_25394(context, mouseX, mouseY, delta);

        // List viewport: same band as layoutSearchFieldForInteraction (searchBandHeight).
        int searchY = dividerY + scaleToSize3(3);
        int searchH = searchFieldHeight(parent);
        int listAreaY = searchY + searchH + scaleToSize3(4);
        int listAreaHeight = panelHeight - (listAreaY - panelY);
        // Reserve a lane for the scrollbar when the list can scroll.
        int entryCount = this.method_25396().size();
        int totalListContentHeight = entryCount * this.field_22741;
        // Scrolling exists only when the rows are taller than the viewport; for example, 12 rows
        // of 20 px in a 200 px area give a maxListScroll of 40, and a scrollbar lane is reserved.
        int maxListScroll = Math.max(0, totalListContentHeight - listAreaHeight);
        int scrollbarLaneReserve = 0;
        if (maxListScroll > 0) {
            int scrollbarWidth = scaleToSize3(6);
            int scrollbarEdgeInset = scaleToSize3(4);
            int textGapBeforeTrack = scaleToSize3(2);
            scrollbarLaneReserve = scrollbarWidth + scrollbarEdgeInset + textGapBeforeTrack;
        }
        // Row highlights read this value in RegionEntry, so it must be set before the entry loop
        // below; rows use the value from this frame, not the one before.
        listRowClipRightX = panelWidth - scrollbarLaneReserve;
        // Scissor box for the list viewport, in GUI coordinates from the top, as the draw context
        // takes them: a list area from y=80 to y=280 clips to exactly that band.
        int scissorLeft = panelX;
        int scissorRight = panelX + listRowClipRightX;
        context.method_44379(scissorLeft, listAreaY, scissorRight, listAreaY + listAreaHeight);
        // The try/finally pairs this scissor push with its pop, so a throw while drawing an entry
        // cannot leave clipping active for the rest of the screen.
        try {
            int maxEntryWidth = Math.max(scaleToSize3(24), listRowClipRightX - rightMargin);
            for (int i = 0; i < entryCount; i++) {
                RegionEntry entry = this.method_25396().get(i);
                int entryY = this.method_25337(i);
                int entryHeight = this.field_22741;
                int entryX = this.method_25342();
                int entryWidth = Math.min(this.method_25322(), maxEntryWidth);
                // Only rows that overlap the viewport are drawn; the scissor box still clips any
                // partly visible row at the edges.
                if (entryY + entryHeight >= listAreaY && entryY <= listAreaY + listAreaHeight) {
                    boolean hovered = mouseX >= entryX && mouseX <= entryX + entryWidth
                            && mouseY >= entryY && mouseY <= entryY + entryHeight;
                    entry.method_25343(context, i, entryY, entryX, entryWidth, entryHeight,
                            mouseX, mouseY, hovered, delta);
                }
            }
        } finally {
            context.method_44380();
        }
        // Erase any 1px region row background in the horizontal divider band (same pixels as title | search divider).
        context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, 0xFF6B5A45);
        drawRegionsTitleWithCompass(context, textRenderer, panelX, titleY);
        renderScrollbar(context, listAreaY, listAreaHeight, panelWidth);
    }
    
    private void renderScrollbar(class_332 context, int listAreaY, int listAreaHeight, int panelWidth) {
        // Render custom scrollbar that matches our panel style
        // Check if scrollbar is needed first
        int entryCount = this.method_25396().size();
        if (entryCount == 0) return;
        int totalContentHeight = entryCount * this.field_22741;
        int maxScroll = Math.max(0, totalContentHeight - listAreaHeight);
        if (maxScroll <= 0) return; // No scrollbar needed
        
        int scrollbarWidth = scaleToSize3(6);
        int scrollbarX = panelWidth - scrollbarWidth - scaleToSize3(4);
        int scrollbarY = listAreaY;
        int scrollbarHeight = listAreaHeight;
        
        // Calculate scrollbar handle position and size
        double visibleRatio = (double) listAreaHeight / totalContentHeight;
        int minHandleHeight = scaleToSize3(20);
        int handleHeight = Math.max(minHandleHeight, (int)(scrollbarHeight * visibleRatio));
        double scrollAmount = this.method_25341();
        double scrollRatio = maxScroll > 0 ? Math.max(0, Math.min(1, scrollAmount / maxScroll)) : 0;
        int handleY = scrollbarY + (int)(scrollRatio * (scrollbarHeight - handleHeight));
        handleY = Math.max(scrollbarY, Math.min(handleY, scrollbarY + scrollbarHeight - handleHeight));
        
        // Render scrollbar track
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0xFF2A2624);
        
        // Render scrollbar handle
        context.method_25294(scrollbarX, handleY, scrollbarX + scrollbarWidth, handleY + handleHeight, 0xFF907868);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderContent(context, mouseX, mouseY, delta);
    }
    
    private String truncateText(String text, int maxWidth) {
        if (text == null)
            return "";
        var textRenderer = parent.getTextRenderer();
        if (textRenderer.method_1727(text) <= maxWidth)
            return text;
        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        int availableWidth = maxWidth - ellipsisWidth;
        
        // If even the ellipsis does not fit, the ellipsis alone is returned, so the result can be
        // wider than maxWidth.
        if (availableWidth <= 0)
            return ellipsis;
        // Binary search to find the longest string that fits
        int left = 0;
        int right = text.length();
        
        while (left < right) {
            // The midpoint rounds up so that left = mid always moves forward; with a rounded-down
            // midpoint, the loop would stop advancing once right = left + 1.
            int mid = (left + right + 1) / 2;
            String candidate = text.substring(0, mid);
            if (textRenderer.method_1727(candidate) <= availableWidth)
                left = mid;
            else
                right = mid - 1;
        }
        
        // The answer keeps the longest prefix whose width is at most maxWidth minus the width of
        // "..."; left can be 0, which gives just the ellipsis.
        return text.substring(0, left) + ellipsis;
    }

    public record RegionRow(String regionId, String displayName, String parentId, List<String> childrenIds) {}

    public void refreshRegions() {
        // The entries are always cleared first, so an empty row set leaves an empty list instead
        // of stale entries.
        this.method_25339();
        java.util.Collection<RegionRow> allRegions = this.rows;
        if (allRegions.isEmpty()) return;
        
        java.util.Map<String, RegionRow> regionMap = new HashMap<>();
        for (RegionRow row : allRegions)
            regionMap.put(row.regionId(), row);

        String searchNeedle = regionSearchField.method_1882().trim();
        java.util.Set<String> visibleForSearch = buildSearchVisibleIds(allRegions, searchNeedle);

        // Find root regions (no parent)
        java.util.List<RegionRow> rootRegions = new java.util.ArrayList<>();
        for (RegionRow row : allRegions) {
            // Rows whose parent id is null or empty are roots; a row whose parent id names a
            // missing region is neither a root nor reachable, so it is never shown.
            if (row.parentId() == null || row.parentId().isEmpty())
                rootRegions.add(row);
        }

        // Sort root regions by name
        rootRegions.sort(java.util.Comparator.comparing(r -> r.displayName() != null ? r.displayName() : r.regionId()));

        // Add root regions and their visible children (no indentation for flat list)
        for (RegionRow root : rootRegions) {
            // With a filter, a root is kept only if it matches or is an ancestor of a match.
            if (visibleForSearch != null && !visibleForSearch.contains(root.regionId()))
                continue;
            addRegionEntry(root, 0, regionMap, new java.util.HashSet<>(), visibleForSearch);
        }
    }

    public void setRows(java.util.List<RegionRow> rows) {
        // A copy is stored so that later changes to the caller's list do not affect the rows.
        this.rows = new java.util.ArrayList<>(rows);
        this.refreshRegions();
    }

    /**
     * When search is empty, null (no filter). Otherwise ancestors of each match so matches not at root still appear under roots.
     */
    private java.util.Set<String> buildSearchVisibleIds(java.util.Collection<RegionRow> allRegions, String needle) {
        // A null result means "no filter"; callers test for null, not for an empty set, because an
        // empty set means that nothing matched.
        if (needle.isEmpty())
            return null;
        String q = needle.toLowerCase(java.util.Locale.ROOT);
        java.util.Map<String, RegionRow> byId = new java.util.HashMap<>();

        for (RegionRow r : allRegions)
            byId.put(r.regionId(), r);

        java.util.Set<String> matched = new java.util.HashSet<>();
        for (RegionRow r : allRegions) {
            if (regionNameOrIdContains(r, q))
                matched.add(r.regionId());
        }

        java.util.Set<String> visible = new java.util.HashSet<>();
        for (String id : matched) {
            RegionRow cur = byId.get(id);
            // This walks up the parent chain, adding each ancestor. It stops at a root, at a
            // parent id that is missing from the map, or at an id that is already visible, which
            // also ends a parent cycle.
            while (cur != null) {
                if (!visible.add(cur.regionId()))
                    break;
                String pid = cur.parentId();

                if (pid == null || pid.isEmpty())
                    break;
                cur = byId.get(pid);
            }
        }
        return visible;
    }

    private static boolean regionNameOrIdContains(RegionRow r, String qLower) {
        String id = r.regionId() != null ? r.regionId().toLowerCase(java.util.Locale.ROOT) : "";
        String name = r.displayName() != null ? r.displayName().toLowerCase(java.util.Locale.ROOT) : "";
        return id.contains(qLower) || name.contains(qLower);
    }

    private void addRegionEntry(RegionRow row, int indent, java.util.Map<String, RegionRow> regionMap, java.util.Set<String> visited,
            java.util.Set<String> visibleForSearch) {
        // The visited set holds only the current path, since it is removed again on exit, so a
        // cycle is cut while a region listed under two parents can still appear twice.
        if (visited.contains(row.regionId()))
            return; // Avoid circular references
        visited.add(row.regionId());
        
        RegionEntry entry = new RegionEntry(row, indent);
        this.method_25321(entry);
        
        // Add children (expanded if this region is expanded, or always expanded when search filters tree)
        if (!row.childrenIds().isEmpty()) {
            java.util.List<RegionRow> children = new java.util.ArrayList<>();
            for (String childId : row.childrenIds()) {
                RegionRow child = regionMap.get(childId);
                if (child != null)
                    children.add(child);
            }
            children.sort(java.util.Comparator.comparing(r -> r.displayName() != null ? r.displayName() : r.regionId()));
            // While filtering, children are shown whether or not their parent is expanded, but
            // only if they are on the path to a match; the expand state is ignored.
            if (visibleForSearch != null) {
                for (RegionRow child : children) {
                    if (visibleForSearch.contains(child.regionId()))
                        addRegionEntry(child, indent + 1, regionMap, visited, visibleForSearch);
                }
            } else if (expandedRegions.contains(row.regionId())) {
                for (RegionRow child : children)
                    addRegionEntry(child, indent + 1, regionMap, visited, null);
            }
        }
        
        // Removing the id on return is what limits the visited set to the current ancestor path.
        visited.remove(row.regionId());
    }

    public void setSelectedRegion(String regionId) {
        for (RegionEntry entry : this.method_25396()) {
            // This compares the entry's id to the argument, so a null regionId clears every
            // selection; a row whose own id is null would throw here.
            entry.setSelected(entry.row.regionId().equals(regionId));
        }
    }

    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }

    public class RegionEntry extends class_4265.class_4266<RegionEntry> {
        private final RegionRow row;
        private final int indent;
        private boolean selected = false;
        private final boolean hasChildren;

        public RegionEntry(RegionRow row, int indent) {
            this.row = row;
            this.indent = indent;
            java.util.Collection<String> childrenIds = row.childrenIds();
            this.hasChildren = childrenIds != null && !childrenIds.isEmpty();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            var textRenderer = RegionListWidget.this.parent.getTextRenderer();
            int scaledPadding = RegionListWidget.this.scaleToSize3(PADDING);
            int scaledArrowWidth = RegionListWidget.this.scaleToSize3(ARROW_WIDTH);
            
            int rowLeft = Math.max(x, 0);
            // INDENT_STEP is 0, so this term always adds nothing and every depth starts at the
            // same x.
            int baseX = rowLeft + scaledPadding + indent * RegionListWidget.this.scaleToSize3(INDENT_STEP);
            int arrowX = baseX;
            int arrowSpacing = RegionListWidget.this.scaleToSize3(4);
            int textX = baseX + (hasChildren ? scaledArrowWidth + arrowSpacing : 0);
            int textYOffset = RegionListWidget.this.scaleToSize3(9);
            // Text is centered vertically, treating the line as scaleToSize3(9) pixels high.
            int textY = y + (entryHeight - textYOffset) / 2;
            
            // Calculate available width for text (accounting for indentation and text start position)
            int maxTextWidth = entryWidth - (textX - rowLeft) - scaledPadding;
            
            // Selection/hover background
            int bgColor = 0;
            if (selected) {
                bgColor = 0xFF2A3448;
            } else if (hovered) {
                bgColor = 0xFF3A3A46;
            }
            
            if (bgColor != 0) {
                // Keep the highlight clear of the scrollbar lane
                int rightMargin = RegionListWidget.this.scaleToSize3(4);
                int highlightLeft = Math.max(rowLeft, 0);
                // The highlight stops a margin short of the scrollbar lane; the lower bound of
                // highlightLeft + 1 keeps clipRight from going below the left edge.
                int clipRight = Math.max(highlightLeft + 1, RegionListWidget.this.listRowClipRightX - rightMargin);
                int highlightRight = Math.min(rowLeft + entryWidth, clipRight);
                if (highlightLeft < highlightRight)
                    context.method_25294(highlightLeft, y, highlightRight, y + entryHeight, bgColor);
            }
            
            // Render arrow for expandable regions (always render, made clickable, scaled)
            if (hasChildren) {
                boolean isExpanded = expandedRegions.contains(row.regionId());
                String arrow = isExpanded ? "▼" : "▶";
                // Render arrow at the fixed position (x is already the content area start)
                context.method_25303(textRenderer, arrow, arrowX, textY, 0xFFE4DED4);
            }
            
            // Render text
            String displayName = row.displayName();
            if (displayName == null || displayName.isEmpty())
                displayName = row.regionId();
            
            // Add a visual indicator for indented regions (child regions)
            String displayText = indent > 0 ? "└ " + displayName : displayName;
            
            // Truncate text if it exceeds available width
            String truncatedName = truncateText(displayText, maxTextWidth);
            
            int textColor;
            if (selected)
                textColor = 0xFFECE8E0;
            else if (indent > 0)
                textColor = 0xFFC8BFB4;
            else
                textColor = 0xFFE4DED4;
            context.method_25303(textRenderer, truncatedName, textX, textY, textColor);
        }

        @Override
        public java.util.List<? extends class_364> method_25396() {
            return java.util.Collections.emptyList();
        }

        @Override
        public java.util.List<? extends class_6379> method_37025() {
            return java.util.Collections.emptyList();
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (button == 0) {
                // Check if click is on the arrow (expand/collapse)
                // Click on arrow toggles expansion
                int scaledPadding = RegionListWidget.this.scaleToSize3(PADDING);
                int scaledArrowWidth = RegionListWidget.this.scaleToSize3(ARROW_WIDTH);
                int listLeft = 0;
                // The arrow hit box assumes the list starts at screen x 0, the same place where
                // renderContent places the panel; if the panel moves, this and the drawing code
                // will disagree.
                int arrowX = listLeft + scaledPadding + indent * RegionListWidget.this.scaleToSize3(INDENT_STEP);
                int arrowRight = arrowX + scaledArrowWidth;
                
                // If region has children, the arrow is clickable
                boolean clickedOnArrow = hasChildren && mouseX >= arrowX && mouseX <= arrowRight;
                
                if (clickedOnArrow) {
                    if (expandedRegions.contains(row.regionId()))
                        expandedRegions.remove(row.regionId());
                    else
                        expandedRegions.add(row.regionId());
                    // Toggling the arrow rebuilds the entries, so this entry object is replaced;
                    // no state here is used after this call.
                    RegionListWidget.this.refreshRegions();
                    return true;
                } else {
                    // Otherwise, notify parent of selection
                    parent.setSelectedRegion(row.regionId());
                    return true;
                }
            }
            return false;
        }
    }
}
