package com.melmelix.ironman.story;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The captive journal's pages in reading order: lang keys for the text pages and
 * {@code recipe:} entries for pages showing a recipe, which are unlocked when turned to.
 */
public final class JournalPages {
    /** Number of text pages. */
    public static final int TEXT = 18;

    public static final String CONVERTER = "advanced_energy_converter";
    public static final String WORKBENCH = "advanced_workbench";
    public static final String BATTERY = "car_battery";

    public static final List<String> PAGES = build();

    private JournalPages() {}

    private static List<String> build() {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= TEXT; i++) {
            out.add("journal.melmelix.captive." + i);
            // The converter recipe sits right after text page 12, at index 12.
            if (i == 12) out.add("recipe:" + CONVERTER);
        }
        out.add("recipe:" + WORKBENCH);
        out.add("recipe:" + BATTERY);
        return List.copyOf(out);
    }

    public static int spreads() {
        // Rounds up: 21 pages give 11 spreads, and the last holds only the battery page.
        return (PAGES.size() + 1) / 2;
    }

    /** The recipe a page shows, or {@code null} for a text page or an out-of-range index. */
    public static ResourceLocation recipe(int page) {
        // Returns null for text pages and for indexes out of range.
        if (page < 0 || page >= PAGES.size() || !PAGES.get(page).startsWith("recipe:")) return null;
        return MelmeLixMod.id(PAGES.get(page).substring("recipe:".length()));
    }
}
