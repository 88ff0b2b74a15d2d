package com.melmelix.quantum.realm.peoples;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Merchant trade tables for the tribefolk. Costs lean on the realm's own goods (creature parts, quantum
 *  ichor, gems) so a player must engage the realm to trade. Items are named by id string and resolved
 *  lazily, so a missing item just skips its line instead of crashing. */
public final class TribeTrades {

    /** Which slice of the shelf a merchant stocks. */
    public static final int OWN = 0;        // the tribe's own goods
    /**
     * Market slices override the tribe's own shelf; any other value falls through to OWN.
     */
    public static final int MARKET_FOOD = 1; // rations
    public static final int MARKET_CURIOS = 2; // navigation/light, practical fittings
    public static final int BAR = 3;        // drinks
    public static final int MOUNTS = 4;     // manta tack

    private TribeTrades() {}

    /** Creature parts the tribes value — the "engage the realm to trade" currency. */
    private static final String[] PARTS = {"realm_hide", "glimmer_scale", "drift_plume", "ember_gland",
            "geode_heart", "spore_sac", "iridescent_chitin", "quantum_ichor", "prism_shard"};

    private static Item item(String id) {
        // Ids without a namespace are taken from the mod's own namespace, so "realm_hide" and
        // "minecraft:string" both work.
        ResourceLocation rl = id.indexOf(':') >= 0 ? ResourceLocation.parse(id)
                : ResourceLocation.fromNamespaceAndPath("melmelix", id);
        // Returns null for an id the registry doesn't know, which callers treat as skip.
        return BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
    }

    /** Is this stack one of the creature parts the tribes value? */
    public static boolean offering(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the mod's own items count; a same-named path in another namespace is not an
        // offering.
        if (!"melmelix".equals(rl.getNamespace())) return false;
        for (String p : PARTS) if (p.equals(rl.getPath())) return true;
        return false;
    }

    /** Add one trade, silently skipping if either end didn't resolve. */
    private static void add(MerchantOffers offers, String cost, int costCount, String result, int count, int maxUses) {
        // Both ends must resolve; one unknown id drops the whole line, so a shelf can end up
        // shorter than listed.
        Item c = item(cost), r = item(result);
        if (c == null || r == null) return;
        // No second cost; each offer grants 2 merchant XP with a 0.05 price multiplier.
        offers.add(new MerchantOffer(new ItemCost(c, costCount), Optional.empty(),
                new ItemStack(r, count), maxUses, 2, 0.05F));
    }

    /** Fill the offers for this merchant's {@link TribefolkEntity#stock} slice, or its tribe's own shelf. */
    static void fill(TribefolkEntity e, MerchantOffers o) {
        // The market slices return early, so a market merchant never also stocks its tribe's own
        // shelf.
        int s = e.stock();
        if (s == TribeTrades.MARKET_FOOD) {           // keep feeding yourself on the road
            add(o, "realm_hide", 1, "quill_skewer", 2, 16);
            add(o, "spore_sac", 1, "quantum_broth", 1, 12);
            add(o, "drift_plume", 2, "minecraft:cooked_cod", 3, 12);
            add(o, "glimmer_scale", 1, "minecraft:glow_berries", 4, 12);
            add(o, "quantum_ichor", 1, "minecraft:honey_bottle", 1, 8);
            return;
        }
        if (s == TribeTrades.MARKET_CURIOS) {         // light, ways, fine fittings
            add(o, "prism_shard", 3, "minecraft:spyglass", 1, 3);
            add(o, "iridescent_chitin", 2, "minecraft:lantern", 2, 8);
            add(o, "geode_heart", 1, "facet_lozenge", 3, 6);
            add(o, "ember_gland", 2, "wick_oil", 1, 6);
            add(o, "glimmer_scale", 3, "minecraft:ender_pearl", 1, 4);
            add(o, "quantum_ichor", 2, "minecraft:experience_bottle", 2, 8);
            return;
        }
        if (s == TribeTrades.BAR) {                   // the barkeep's bottled odds & ends
            add(o, "quantum_ichor", 1, "gel_fizz", 1, 16);
            add(o, "spore_sac", 1, "quantum_broth", 1, 12);
            add(o, "ember_gland", 1, "dusk_draught", 1, 8);
            add(o, "drift_plume", 1, "minecraft:honey_bottle", 1, 12);
            add(o, "glimmer_scale", 1, "quill_skewer", 2, 12);
            return;
        }
        if (s == TribeTrades.MOUNTS) {                // manta tack
            add(o, "drift_plume", 2, "manta_treat", 2, 12);
            add(o, "realm_hide", 6, "minecraft:saddle", 1, 2);
            add(o, "glimmer_scale", 2, "minecraft:lead", 1, 6);
            return;
        }
        // The tribe's own shelf.
        switch (e.tribe()) {
            case GELFOLK:                 // field medic
                add(o, "quantum_ichor", 1, "gel_fizz", 1, 16);
                add(o, "spore_sac", 1, "minecraft:slime_ball", 3, 8);
                break;
            case QUILLORB:               // skinner/knapper — barbs and arrows
                add(o, "realm_hide", 1, "quill_skewer", 2, 16);
                add(o, "glimmer_scale", 2, "minecraft:arrow", 8, 8);
                break;
            case HORNVEIL:               // geode gems and navigation
                add(o, "geode_heart", 1, "facet_lozenge", 3, 6);
                add(o, "prism_shard", 3, "minecraft:spyglass", 1, 3);
                add(o, "glimmer_scale", 3, "minecraft:ender_pearl", 1, 4);
                break;
            case THATCHLING:            // soft goods + rigging
                add(o, "drift_plume", 1, "minecraft:string", 4, 12);
                add(o, "realm_hide", 1, "minecraft:bread", 3, 12);
                add(o, "iridescent_chitin", 1, "minecraft:lead", 1, 6);
                break;
            case FACETBORN:              // gem-cutter
                add(o, "prism_shard", 2, "facet_lozenge", 1, 12);
                add(o, "geode_heart", 1, "minecraft:amethyst_shard", 6, 8);
                add(o, "glimmer_scale", 3, "minecraft:spyglass", 1, 3);
                add(o, "drift_plume", 2, "minecraft:end_rod", 2, 8);
                add(o, "quantum_ichor", 2, "minecraft:experience_bottle", 2, 8);
                break;
            case MYCEL_SEER:             // dream-herbwife — prized spore goods
                add(o, "spore_sac", 2, "spore_poultice", 1, 12);
                add(o, "drift_plume", 1, "glimcap", 2, 12);
                add(o, "glimmer_scale", 1, "sporelung_pod", 2, 12);
                add(o, "realm_hide", 1, "minecraft:bone_meal", 6, 12);
                add(o, "quantum_ichor", 1, "minecraft:glow_berries", 4, 8);
                break;
            case BROTHLING:              // brewer — mycelium brews
                add(o, "spore_sac", 1, "quantum_broth", 1, 16);
                add(o, "realm_hide", 1, "minecraft:mushroom_stew", 1, 8);
                add(o, "drift_plume", 2, "minecraft:honey_bottle", 1, 8);
                add(o, "ember_gland", 1, "minecraft:slime_ball", 3, 8);
                add(o, "quantum_ichor", 1, "gel_fizz", 1, 8);
                break;
            case WICKWRIGHT:             // chandler & tinker — lanterns, lamp-oil, tinkering
                add(o, "iridescent_chitin", 2, "wick_oil", 1, 12);
                add(o, "quantum_ichor", 1, "minecraft:redstone", 4, 12);
                add(o, "ember_gland", 1, "minecraft:lantern", 2, 8);
                add(o, "realm_hide", 3, "minecraft:iron_ingot", 2, 8);
                add(o, "geode_heart", 1, "minecraft:compass", 1, 3);
                add(o, "glimmer_scale", 4, "minecraft:piston", 1, 4);
                break;
            case DUSKVEIL:               // rider — draughts, arrows and mount gear
                add(o, "ember_gland", 1, "dusk_draught", 1, 8);
                add(o, "realm_hide", 2, "minecraft:arrow", 12, 12);
                add(o, "glimmer_scale", 2, "minecraft:lead", 1, 6);
                add(o, "realm_hide", 6, "minecraft:saddle", 1, 2);
                add(o, "drift_plume", 2, "manta_treat", 2, 8);
                add(o, "geode_heart", 2, "minecraft:ender_pearl", 1, 4);
                break;
        }
    }

    // ---- Elder gift ---------------------------------------------

    /** Once per in-game day, a tribe's elder gifts the player two items of that tribe's craft.
     *  Returns true if a gift was given (so the elder can speak of it). */
    static boolean elderGift(TribefolkEntity e, Player p) {
        String key = "melmelix_elder_gift_" + e.tribe().id;
        // One in-game day is 24000 ticks, so ticks 0 to 23999 are day 0.
        long day = e.level().getGameTime() / 24_000L;
        // Stored as day + 1 so that the default 0 of a missing key never matches, even on day 0.
        if (p.getPersistentData().getLong(key) == day + 1L) return false;   // already gifted today
        String id = switch (e.tribe()) {
            case FACETBORN -> "facet_lozenge";
            case WICKWRIGHT -> "wick_oil";
            case BROTHLING -> "quantum_broth";
            case DUSKVEIL -> "dusk_draught";
            case MYCEL_SEER -> "spore_poultice";
            case GELFOLK -> "gel_fizz";
            case HORNVEIL -> "facet_lozenge";
            // Any tribe not listed, such as QUILLORB or THATCHLING, gifts quill skewers.
            default -> "quill_skewer";
        };
        Item gift = item(id);
        // An unknown gift item returns before the day is recorded, so the player may try again
        // later.
        if (gift == null) return false;
        p.getPersistentData().putLong(key, day + 1L);
        var stack = new net.minecraft.world.item.ItemStack(gift, 2);
        // What the inventory can't take is dropped at the player's feet instead of lost.
        if (!p.getInventory().add(stack)) p.drop(stack, false);
        return true;
    }
}
