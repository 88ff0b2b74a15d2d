package com.melmelix.ironman.workshop;

import com.melmelix.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/** The Mark 1 build recipes: how much material each piece costs. */
public final class SuitRecipe {
    private SuitRecipe() {}

    public static final int HELMET = 0, CHEST = 1,
            LEGS = 2, BOOTS = 3;
    public static final String[] NAMES = {
            "helmet", "chest", "legs", "boots"};

    /** Materials one Mark 1 piece consumes, indexed by piece. */
    private static final int[][] NEEDS = {
            // { iron, scrap, wiring }
            {  6,  2,  2 },    // helmet
            {  10,  4,  3 },    // chest
            {  8,  3,  2 },    // legs
            {  4,  2,  2 },    // boots
    };

    /**
     * The piece must be 0..3 (HELMET..BOOTS); any other index throws from the array. Example:
     * iron(CHEST) is 10.
     */
    public static int iron(int piece)   { return NEEDS[piece][0]; }
    public static int scrap(int piece)  { return NEEDS[piece][1]; }
    public static int wiring(int piece) { return NEEDS[piece][2]; }

    /**
     * One-line, translatable cost summary (iron, scrap, wiring),
     * built from the NEEDS table.
     */
    public static Component needs(int piece) {
        // The three numbers are passed in the order iron, scrap, wiring, which the translation's
        // placeholders must follow.
        return Component.translatable(
                "message.melmelix."
                        + "suit.needs",
                iron(piece), scrap(piece),
                wiring(piece));
    }


    public static Item result(int piece) {
        // Any piece other than 0, 1 or 2 falls to the default and yields boots, so an out-of-range
        // index never throws here, unlike the NEEDS lookups.
        return (Item) switch (piece) {
            case 0  -> ModItems.MARK1_HELMET.get();
            case 1  -> ModItems.MARK1_CHESTPLATE.get();
            case 2  -> ModItems.MARK1_LEGGINGS.get();
            default -> ModItems.MARK1_BOOTS.get();
        };
    }

    public static Item blueprint(int piece) {
        return (Item) Workshop.BLUEPRINTS.get(
                piece).get();
    }
}
