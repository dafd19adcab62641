package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's EntryListWidget: a vertically scrolling list of fixed-height rows. */
public abstract class class_350<E extends class_350.class_351<E>> implements class_4069, class_4068, class_6379 {
    protected final class_310 client;
    public int field_22742;
    protected int height;
    protected int field_19085;
    protected int field_19086;
    protected int field_19088;
    protected int field_19087;
    protected final int field_22741;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private E focused;

    public class_350(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.client = client;
        this.field_22742 = width;
        this.height = height;
        this.field_19085 = top;
        this.field_19086 = bottom;
        this.field_22741 = itemHeight;
        this.field_19088 = 0;
        this.field_19087 = width;
    }

    @Override
    public final List<E> method_25396() {
        return entries;
    }

    protected void method_25339() {
        entries.clear();
        focused = null;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public void method_25333(int left) {
        this.field_19088 = left;
        this.field_19087 = left + field_22742;
    }

    public double method_25341() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0.0, Math.min(amount, getMaxScroll()));
    }

    public int getMaxScroll() {
        return Math.max(0, entries.size() * field_22741 + 4 - (field_19086 - field_19085 - 4));
    }

    protected int method_25337(int index) {
        return field_19085 + 4 - (int) scrollAmount + index * field_22741;
    }

    public int method_25342() {
        return field_19088 + field_22742 / 2 - method_25322() / 2 + 2;
    }

    public int method_25322() {
        return 220;
    }

    protected E method_25336() {
        return focused;
    }

    @Override
    public class_364 method_25399() {
        return method_25336();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_25395(class_364 element) {
        E entry = element != null && entries.contains(element) ? (E) element : null;
        if (focused != null && focused != entry) {
            focused.method_25365(false);
        }
        if (entry != null) {
            entry.method_25365(true);
        }
        focused = entry;
    }

    protected void method_25325(class_332 context) {
    }

    /** The entry at a point, or null. */
    public E getEntryAt(double mouseX, double mouseY) {
        if (!method_25405(mouseX, mouseY)) {
            return null;
        }
        // Any x inside the list area counts here; Minecraft's EntryListWidget returns an entry
        // only when x lies within the row width and left of the scrollbar.
        int offset = (int) mouseY - field_19085 - 4 + (int) scrollAmount;
        int index = offset / field_22741;
        if (offset < 0 || index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= field_19088 && mouseX < field_19087 && mouseY >= field_19085 && mouseY < field_19086;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        E entry = getEntryAt(mouseX, mouseY);
        if (entry != null && entry.method_25402(mouseX, mouseY, button)) {
            // The click may have rebuilt the entries; only a remaining entry takes the focus.
            method_25395(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        setScrollAmount(scrollAmount - amount * field_22741 / 2.0);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25325(context);
        E hovered = getEntryAt(mouseX, mouseY);
        int rowLeft = method_25342();
        int rowWidth = method_25322();
        // Rows reaching past the top or bottom are drawn whole and no scrollbar is drawn, whereas
        // Minecraft's EntryListWidget clips rows to the list area and draws a scrollbar when the
        // list can scroll.
        for (int i = 0; i < entries.size(); i++) {
            int rowTop = method_25337(i);
            if (rowTop + field_22741 < field_19085 || rowTop > field_19086) {
                continue;
            }
            E entry = entries.get(i);
            entry.method_25343(context, i, rowTop, rowLeft, rowWidth, field_22741 - 4, mouseX, mouseY,
                    entry == hovered, delta);
        }
    }

    /** Stand-in for Minecraft's EntryListWidget.Entry: one row of the list. */
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta);
    }
}
