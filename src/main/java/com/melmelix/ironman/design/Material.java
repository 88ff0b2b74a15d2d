/*
 * Lists suit materials in ascending tier. Each has an item id, how many material units one item
 * supplies, and a base colour from which a five-step shade ramp is computed once. itemsFor turns a
 * unit count into an item count by rounding up, and costFor wraps that count as an ItemCost.
 */
package com.melmelix.ironman.design;

import java.util.Locale;

public enum Material {

    COPPER ( 1, "minecraft:copper_ingot",       1, 0xC47A4B),
    IRON   ( 2, "minecraft:iron_ingot",         1, 0xC8C8C8),
    GOLD   ( 3, "minecraft:gold_ingot",         1, 0xE8C04A),
    TITANIUM(4, "melmelix:titanium_ingot", 1, 0xB4BCC6),
    DIAMOND( 5, "minecraft:diamond",            1, 0x72DDE2),
    NETHERITE(6,"minecraft:netherite_ingot",    4, 0x4D4247),
    URU    ( 7, "melmelix:uru_ingot",      2, 0x45627F);

    static final int URU_GLOW = 0xFF86BEE6;

    public final int tier;
    public final String itemId;

    public final int unitsPerItem;

    private final int colour;

    private final int[] shades;

    Material(int tier, String itemId, int unitsPerItem, int rgb) {
        this.tier = tier;
        this.itemId = itemId;
        this.unitsPerItem = unitsPerItem;
        this.colour = 0xFF000000 | rgb;
        int[] ramp = ramp(rgb);
        // Uru's brightest shade is replaced with a fixed glow colour instead of the scaled base
        // colour.
        if ("melmelix:uru_ingot".equals(itemId)) ramp[4] = URU_GLOW;
        this.shades = ramp;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Material byId(String id) {
        for (Material m : values())
            if (m.id().equals(id)) return m;
        return null;
    }

    public int itemsFor(int units) {
        // Uses ceiling division, so netherite, at 4 units per item, needs (5 + 3) / 4 = 2 items
        // for 5 units. Zero or negative units cost nothing.
        return units <= 0 ? 0 : (units + unitsPerItem - 1) / unitsPerItem;
    }

    public ItemCost costFor(int units) {
        return new ItemCost(itemId, itemsFor(units));
    }

    public int baseColour() {
        return colour;
    }

    public int[] shades() {
        // Returns a copy so that callers cannot change the shared ramp.
        return shades.clone();
    }

    public String nameKey() {
        return "suit.melmelix.material." + id();
    }

    static int[] ramp(int rgb) {
        // Factors below 1 darken and factors above 1 brighten; index 2 keeps the base colour
        // unchanged.
        float[] k = {0.55f, 0.78f, 1.00f, 1.15f, 1.30f};
        int[] out = new int[k.length];
        for (int i = 0; i < k.length; i++) out[i] = scale(rgb, k[i]);
        return out;
    }

    static int scale(int rgb, float k) {
        // Each channel is capped at 255 so that brightening cannot spill into the next channel.
        // Gold's red, 232 × 1.30 = 302, becomes 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
