/*
 * Tests the string dropdown's mouse handling. A click on the control opens its list, a click on a
 * row selects that row's index and closes the list, and a click elsewhere only closes it.
 */
package mc.ardacraft.ardamusic.client.screen.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import org.junit.jupiter.api.Test;

class ArdaMusicStringDropdownTest {
    // Control at (10, 20), 100 x 20; the list starts at y 40 with 14 px rows.
    private final List<Integer> picks = new ArrayList<>();

    /**
     * Three rows with row 0 selected; every index passed to the select callback is appended to
     * picks.
     */
    private ArdaMusicStringDropdown dropdown() {
        ArdaMusicStringDropdown d = new ArdaMusicStringDropdown(new class_327(), 10, 20, 100, 20);
        d.setRowLabels(List.of("(Global default)", "minecraft:overworld", "minecraft:the_nether"));
        d.setSelectedIndex(0);
        d.setOnSelect(picks::add);
        return d;
    }

    @Test
    void clickOnSecondRowSelectsItAndCloses() {
        ArdaMusicStringDropdown d = dropdown();
        // (15, 25) lies inside the control's y range 20..39, so this click opens the list.
        assertTrue(d.mouseClicked(15, 25, 0));
        assertTrue(d.isOpen());
        // Second row spans y 54..67.
        assertTrue(d.mouseClicked(15, 60, 0));
        assertEquals(List.of(1), picks);
        assertFalse(d.isOpen());
    }

    @Test
    void clickOutsideWhileOpenClosesWithoutSelecting() {
        ArdaMusicStringDropdown d = dropdown();
        d.mouseClicked(15, 25, 0);
        // (300, 300) is off both the control and the open list.
        d.mouseClicked(300, 300, 0);
        assertFalse(d.isOpen());
        assertTrue(picks.isEmpty());
        // Closed, a click off the control is left to the screen.
        assertFalse(d.mouseClicked(300, 300, 0));
    }
}
