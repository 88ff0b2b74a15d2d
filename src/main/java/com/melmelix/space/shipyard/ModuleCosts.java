/*
 * Maps a ship module to the list of item costs it takes to forge, and turns such a list into item
 * stacks. The bill switches first on module type and then on tier, and each inner default catches
 * the top tier along with any tier not listed. Weapons are built in two parts: a base shared by
 * every gun (scaled by 1.5 for turrets) and a kind-specific extra, which ItemCost.merge then
 * combines. The stacks method is the last step, turning any bill into ItemStacks and dropping
 * entries that cannot form a real stack.
 */
package com.melmelix.space.shipyard;

import com.melmelix.ironman.design.ItemCost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What a module costs to forge at the fabricator - only vanilla and
 *  Melmelix items. */
public final class ModuleCosts {

    private ModuleCosts() {}

    /**
     * Forwards to ItemCost.of so that each tier's bill fits on one line; the string ids are
     * resolved to items inside ItemCost.
     */
    private static ItemCost c(String id, int n) { return ItemCost.of(id, n); }

    /**
     * Namespaced item ids shared by the bills below; they are package-private, so other shipyard
     * classes can use the same ids.
     */
    static final String TI     = "melmelix:titanium_ingot";
    static final String CHIP   = "melmelix:electronic_chip";
    static final String WIRE   = "melmelix:copper_wiring";
    static final String VIB    = "melmelix:vibranium_ingot";
    static final String URU    = "melmelix:uru_ingot";
    static final String ALLOY  = "melmelix:chitauri_alloy";
    static final String PLATE  = "melmelix:salvaged_hull_plate";
    static final String CIRC   = "melmelix:salvaged_circuitry";
    static final String CELL   = "melmelix:derelict_power_cell";
    static final String QC     = "melmelix:quantum_component";
    static final String CORE   = "melmelix:chitauri_power_core";
    static final String SHARD  = "melmelix:chitauri_data_shard";
    static final String CONVERTER = "melmelix:advanced_energy_converter";
    static final String COIL   = "melmelix:thruster_coil";
    static final String IRIDIUM  = "melmelix:iridium_ingot";
    static final String KREE     = "melmelix:kree_composite";
    static final String NEUTRONIUM = "melmelix:neutronium_shard";
    static final String MATRIX   = "melmelix:targeting_matrix";
    static final String GRAVITON = "melmelix:graviton_crystal";
    static final String FILAMENT = "melmelix:quantum_filament";

    /** The bill for one module at one tier. Each type's ladder leans on a later
     *  resource so climbing tiers means climbing tech. */
    public static List<ItemCost> bill(ShipModule m) {
        // The cases are bare enum constants with no outer default, so the compiler rejects this
        // switch expression if a module type is added without a case here.
        return switch (m.type()) {
            // Tiers 1 to 5 are listed explicitly; default serves tier 6 and also any tier outside
            // the listed range, such as 0 or 7.
            case ENGINE -> switch (m.tier()) {
                case 1 -> List.of(c("minecraft:iron_ingot", 12), c("minecraft:copper_ingot", 8), c("minecraft:redstone", 4));
                case 2 -> List.of(c(TI, 10), c("minecraft:copper_ingot", 8), c(CHIP, 2), c(WIRE, 6));
                case 3 -> List.of(c(TI, 12), c(PLATE, 4), c(CIRC, 2), c(COIL, 1), c("minecraft:gold_ingot", 4));
                case 4 -> List.of(c(VIB, 6), c(ALLOY, 4), c(CELL, 1), c(COIL, 2), c(CIRC, 3));
                case 5 -> List.of(c(URU, 6), c(ALLOY, 8), c(CELL, 2), c(COIL, 3), c(SHARD, 2));
                default -> List.of(c(URU, 10), c(QC, 2), c(CORE, 1), c(SHARD, 4), c("minecraft:netherite_ingot", 2));
            };
            case REACTOR -> switch (m.tier()) {
                case 1 -> List.of(c("minecraft:iron_ingot", 10), c("minecraft:copper_ingot", 12),
                        c("minecraft:redstone", 8), c("minecraft:coal_block", 2));
                case 2 -> List.of(c(TI, 8), c("minecraft:copper_ingot", 16), c(CHIP, 4), c(CONVERTER, 1));
                case 3 -> List.of(c(TI, 10), c(CELL, 1), c(CIRC, 4), c(CONVERTER, 1));
                case 4 -> List.of(c(VIB, 10), c(CELL, 2), c(ALLOY, 4), c(CONVERTER, 2));
                case 5 -> List.of(c(URU, 12), c(CELL, 3), c(CORE, 1), c("minecraft:nether_star", 1));
                default -> List.of(c(URU, 16), c(QC, 3), c(CORE, 2), c("minecraft:nether_star", 1));
            };
            // Plating carries the hull, the void resistance and the armour, so its
            // ladder leans on the armour metals: iridium, Kree composite and neutronium.
            case PLATING -> switch (m.tier()) {
                case 1 -> List.of(c("minecraft:iron_ingot", 24));
                case 2 -> List.of(c(TI, 24));
                case 3 -> List.of(c(TI, 16), c(PLATE, 10), c(IRIDIUM, 4));
                case 4 -> List.of(c(VIB, 12), c(ALLOY, 8), c(KREE, 4));
                case 5 -> List.of(c(URU, 10), c(ALLOY, 16), c(NEUTRONIUM, 2), c("minecraft:netherite_scrap", 2));
                default -> List.of(c(URU, 16), c(ALLOY, 24), c(QC, 1), c("minecraft:netherite_ingot", 2));
            };
            case SHIELD -> switch (m.tier()) {
                case 1 -> List.of(c("minecraft:iron_ingot", 6), c("minecraft:quartz", 8),
                        c("minecraft:glowstone_dust", 4), c("minecraft:redstone", 4));
                case 2 -> List.of(c(TI, 6), c("minecraft:quartz", 12), c(CHIP, 4), c("minecraft:glowstone_dust", 8));
                case 3 -> List.of(c(CIRC, 4), c("minecraft:quartz", 16), c("minecraft:diamond", 2), c(CELL, 1));
                case 4 -> List.of(c(VIB, 4), c(CIRC, 6), c(CELL, 1), c("minecraft:amethyst_shard", 8));
                case 5 -> List.of(c(URU, 4), c(CELL, 2), c(SHARD, 3), c(GRAVITON, 2), c("minecraft:prismarine_crystals", 8));
                default -> List.of(c(URU, 6), c(QC, 2), c(CORE, 1), c(SHARD, 4));
            };
            // Cargo lists only tiers 1 to 4, so tier 5 and anything higher take the uru and
            // shulker bill.
            case CARGO -> switch (m.tier()) {
                case 1 -> List.of(c("minecraft:iron_ingot", 12), c("minecraft:chest", 2));
                case 2 -> List.of(c(TI, 10), c("minecraft:chest", 3));
                case 3 -> List.of(c(PLATE, 8), c(TI, 6), c("minecraft:chest", 4));
                case 4 -> List.of(c(VIB, 4), c(ALLOY, 4), c("minecraft:shulker_shell", 2));
                default -> List.of(c(URU, 4), c(ALLOY, 8), c("minecraft:shulker_shell", 4));
            };
            // Jump drive bills are listed from tier 4 up; any other tier takes the top bill.
            case JUMP_DRIVE -> switch (m.tier()) {
                case 4 -> List.of(c(VIB, 12), c(QC, 2), c(CELL, 2), c("minecraft:ender_eye", 4), c(ALLOY, 6));
                case 5 -> List.of(c(URU, 10), c(QC, 4), c(CORE, 1), c("minecraft:ender_eye", 8));
                default -> List.of(c(URU, 14), c(QC, 6), c(CORE, 2), c(SHARD, 4), c("minecraft:nether_star", 1));
            };
            case WEAPON -> {
                // Turrets pay one and a half times the shared weapon base.
                List<ItemCost> base = weaponBase(m.tier(), m.kind() == WeaponKind.TURRET ? 1.5 : 1.0);
                // Base and extra can name the same item; a tier 1 cannon lists iron ingots in
                // both. ItemCost.merge decides how such entries combine.
                yield ItemCost.merge(base, extra(m.kind(), m.tier()));
            }
        };
    }

    /** The shared base of every gun - iron at tier 1, rare metal by tier 5. */
    private static List<ItemCost> weaponBase(int tier, double scale) {
        // Tier 5, and every tier above or outside 1 to 4, takes the default, so tier 5 and tier 6
        // guns share one base.
        List<ItemCost> base = switch (tier) {
            case 1 -> List.of(c("minecraft:iron_ingot", 8), c("minecraft:redstone", 6), c("minecraft:copper_ingot", 4));
            case 2 -> List.of(c(TI, 6), c("minecraft:redstone", 8), c(CHIP, 2));
            case 3 -> List.of(c(TI, 8), c(CIRC, 2), c("minecraft:diamond", 1), c("minecraft:gold_ingot", 4));
            case 4 -> List.of(c(VIB, 4), c(ALLOY, 3), c(CIRC, 3), c("minecraft:diamond", 2));
            default -> List.of(c(URU, 4), c(ALLOY, 6), c(SHARD, 2), c("minecraft:diamond", 4));
        };
        // Skipping ItemCost.scaled at 1.0 hands every non-turret the listed constants as they are;
        // only turrets go through scaling.
        return scale == 1.0 ? base : ItemCost.scaled(base, scale);
    }

    /** What makes a gun's class distinct. */
    private static List<ItemCost> extra(WeaponKind kind, int tier) {
        // This is an enum switch with no default, so every WeaponKind needs a case. Counts grow
        // with tier: a tier 3 laser adds 2 glass and 6 glowstone, and a tier 3 cannon adds 8 iron
        // and 5 TNT.
        return switch (kind) {
            case LASER   -> List.of(c("minecraft:glass", 2), c("minecraft:glowstone_dust", 2 * tier));
            case CANNON  -> List.of(c("minecraft:iron_ingot", 8), c("minecraft:tnt", 2 + tier));
            // Missiles add tier - 2 targeting matrices from tier 3 on, which is 1 at tier 3 and 3
            // at tier 5. Below tier 3 the entry is left out, because that count would be zero or
            // negative.
            case MISSILE -> tier >= 3
                ? List.of(c("minecraft:tnt", 3 + tier), c("minecraft:gunpowder", 4 * tier), c(MATRIX, tier - 2))
                : List.of(c("minecraft:tnt", 3 + tier), c("minecraft:gunpowder", 4 * tier));
            // Turrets gain exactly one targeting matrix from tier 3 onward, however high the tier
            // goes.
            case TURRET  -> tier >= 3
                ? List.of(c(CHIP, 2 + tier), c("minecraft:glowstone_dust", 2 * tier), c(MATRIX, 1))
                : List.of(c(CHIP, 2 + tier), c("minecraft:glowstone_dust", 2 * tier));
            // Math.max keeps the diamond count at 1 or more; at tier 1, tier - 1 would be 0, while
            // tier 4 asks for 3.
            case MINING  -> List.of(c("minecraft:amethyst_shard", 4), c("minecraft:diamond", Math.max(1, tier - 1)));
        };
    }

    /** The cost of the quantum modifier. */
    public static List<ItemCost> quantum() {
        // A fixed bill that does not depend on any module or tier.
        return List.of(c(FILAMENT, 2), c(CHIP, 2), c("minecraft:ender_pearl", 2), c(VIB, 1));
    }

    /** Bill to item stacks, skipping air and empty counts. */
    public static List<ItemStack> stacks(List<ItemCost> bill) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemCost x : bill) {
            Item it = x.item();
            // An id that resolves to air, or a count of zero or less, would make an empty stack,
            // so such entries are left out.
            if (it != Items.AIR && x.count() > 0) out.add(new ItemStack(it, x.count()));
        }
        return out;
    }
}
