/*
 * Builds and hands out a written book that describes the five kit pieces, then unlocks their
 * recipes for the receiving player. PAGES drives both steps. page() turns each entry into one
 * formatted page, either a 3x3 crafting grid with a legend or, when rows is null, a list of
 * ingredient counts, and give() looks up a recipe with the same id under the mod namespace. Most
 * text comes from translation keys. The grid glyphs, counts, separators and the book's title and
 * author are literal.
 */
package com.melmelix.helicarrier.interior;

import net.minecraft.world.item.Items;

/**
 * The kit manual: a written book with a cover page, then one page per piece
 * showing its recipe, built from translation keys.
 */
public final class KitManual {
    private KitManual() {}

    /**
     * Ends with a dot so suffixes like "cover" or "bench.vibranium_shield" form complete keys.
     */
    private static final String KEY = "book.melmelix.kit_manual.";

    /** A page: the piece id, its recipe grid rows, and the legend pairs (glyph, item key). */
    private record Page(String id, String[] rows, String[] legend) {}

    /**
     * Order here is the page order after the cover. Legend arrays alternate glyph and translation
     * key and need an even length, since page() reads them in pairs; grid rows are three
     * characters, with '-' for an empty slot.
     */
    private static final Page[] PAGES = {
            new Page("super_soldier_helmet",
                    new String[]{"LBL", "L-L", "---"},
                    new String[]{"L", "item.minecraft.leather", "B", "item.minecraft.blue_dye"}),
            new Page("super_soldier_chestplate",
                    new String[]{"L-L", "BWB", "LRL"},
                    new String[]{"L", "item.minecraft.leather", "B", "item.minecraft.blue_dye",
                            "W", "item.minecraft.white_dye", "R", "item.minecraft.red_dye"}),
            new Page("super_soldier_leggings",
                    new String[]{"LRL", "B-B", "L-L"},
                    new String[]{"L", "item.minecraft.leather", "B", "item.minecraft.blue_dye", "R", "item.minecraft.red_dye"}),
            new Page("super_soldier_boots",
                    new String[]{"---", "B-B", "L-L"},
                    new String[]{"L", "item.minecraft.leather", "B", "item.minecraft.blue_dye"}),
            // No grid for the shield: its page lists ingredient counts instead.
            new Page("vibranium_shield",
                    null,
                    new String[]{"8", "item.melmelix.vibranium_ingot", "1", "item.minecraft.shield"})
    };

    /** Hands the player the kit manual (a written book) and awards every piece recipe. */
    public static void give(net.minecraft.server.level.ServerPlayer player) {
        // Builds the book in this order: cover, one page per PAGES entry (six pages in all), book
        // content, then custom name.
        net.minecraft.world.item.ItemStack book = new net.minecraft.world.item.ItemStack(Items.WRITTEN_BOOK);
        java.util.List<net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component>> pages =
                new java.util.ArrayList<>();
        // The cover is a bold dark-blue translated title, a blank line, then the translated cover
        // text. passThrough supplies the same text for filtered and unfiltered views.
        pages.add(net.minecraft.server.network.Filterable.passThrough(
                net.minecraft.network.chat.Component.empty()
                        .append(net.minecraft.network.chat.Component.translatable(KEY + "cover_title")
                                .withStyle(net.minecraft.ChatFormatting.BOLD, net.minecraft.ChatFormatting.DARK_BLUE))
                        .append("\n\n")
                        .append(net.minecraft.network.chat.Component.translatable(KEY + "cover"))));
        for (Page p : PAGES) {
            pages.add(net.minecraft.server.network.Filterable.passThrough(page(p)));
        }
        // Title and author are literal strings, generation 0 marks an original copy, and true
        // marks the page components as already resolved.
        book.set(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
                new net.minecraft.world.item.component.WrittenBookContent(
                        net.minecraft.server.network.Filterable.passThrough("Field Manual: Super Soldier Kit"),
                        "Project Rebirth", 0, pages, true));
        // The custom name replaces the book title shown on the item, and italics are switched off
        // because custom names render italic by default.
        book.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.translatable(KEY + "name")
                        .withStyle(net.minecraft.ChatFormatting.AQUA)
                        .withStyle(s -> s.withItalic(false)));
        // The book goes to the inventory when it fits; otherwise it is dropped at the player
        // rather than lost.
        if (!player.getInventory().add(book)) player.drop(book, false);
        // Unlock the pieces in the recipe book too.
        java.util.List<net.minecraft.world.item.crafting.RecipeHolder<?>> unlock = new java.util.ArrayList<>();
        // Recipe ids mirror page ids, such as "melmelix:vibranium_shield"; a page whose recipe is
        // not loaded is skipped without error.
        for (Page p : PAGES) {
            player.server.getRecipeManager()
                    .byKey(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("melmelix", p.id()))
                    .ifPresent(unlock::add);
        }
        // Awards only the recipes that were found, and skips the call when none were.
        if (!unlock.isEmpty()) player.awardRecipes(unlock);
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.cryo.manual")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    private static net.minecraft.network.chat.Component page(Page p) {
        // Every page opens with the piece's item name, bold and dark blue, from "item.melmelix."
        // plus the page id.
        var c = net.minecraft.network.chat.Component.empty()
                .append(net.minecraft.network.chat.Component.translatable("item.melmelix." + p.id())
                        .withStyle(net.minecraft.ChatFormatting.BOLD, net.minecraft.ChatFormatting.DARK_BLUE))
                .append("\n");
        // A null rows array selects the count layout, and the method returns from inside this
        // branch.
        if (p.rows() == null) {
            // No grid to draw: list the ingredient counts.
            c.append(net.minecraft.network.chat.Component.translatable(KEY + "bench")
                            .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
                    .append("\n\n");
            // Each pair becomes one line, such as "8 x " followed by the translated ingot name,
            // then "1 x " and the shield.
            for (int i = 0; i < p.legend().length; i += 2) {
                c.append(net.minecraft.network.chat.Component.literal(p.legend()[i] + " x ")
                                .withStyle(net.minecraft.ChatFormatting.DARK_RED))
                        .append(net.minecraft.network.chat.Component.translatable(p.legend()[i + 1]))
                        .append("\n");
            }
            // After the counts come a blank line and a per-piece note keyed "bench." plus the page
            // id.
            return c.append("\n").append(net.minecraft.network.chat.Component.translatable(KEY + "bench." + p.id())
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        c.append(net.minecraft.network.chat.Component.translatable(KEY + "grid")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
                .append("\n\n");
        for (String row : p.rows()) {
            // Render each row as bracketed glyphs ('-' = empty).
            StringBuilder b = new StringBuilder("   ");
            // Each glyph is bracketed and '-' becomes two spaces, so "L-L" renders as "   [L][
            // ][L]" after the three-space indent.
            for (char ch : row.toCharArray()) b.append('[').append(ch == '-' ? "  " : String.valueOf(ch)).append(']');
            c.append(net.minecraft.network.chat.Component.literal(b.toString())
                            .withStyle(net.minecraft.ChatFormatting.BLACK))
                    .append("\n");
        }
        c.append("\n");
        // Legend lines read glyph, " = ", then the translated item, for example "L = " followed by
        // the leather name.
        for (int i = 0; i < p.legend().length; i += 2) {
            c.append(net.minecraft.network.chat.Component.literal(p.legend()[i] + " = ")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED))
                    .append(net.minecraft.network.chat.Component.translatable(p.legend()[i + 1]))
                    .append("\n");
        }
        // A closing note under the legend, keyed "empty", ends the page with no trailing newline.
        return c.append(net.minecraft.network.chat.Component.translatable(KEY + "empty")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
