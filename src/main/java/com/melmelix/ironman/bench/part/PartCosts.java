package com.melmelix.ironman.bench.part;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.SuitCosts;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.FabCosts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Bill of materials for {@link SuitPartItem}s:
 * <ul>
 *   <li>the frame parts: fixed costs;</li>
 *   <li>each plating piece: a share of its area's plating plus its
 *       {@link FabCosts#split piece share} of the dye items;</li>
 *   <li>each weapon or flight unit: an equal share of its module's fit cost.</li>
 * </ul>
 */
public final class PartCosts {

    private PartCosts() {}

    // ---------------------------------------------------------------- frame rates

    /** The full skeleton frame. */
    public static final List<ItemCost> EXOSKELETON = List.of(
            new ItemCost("minecraft:iron_ingot", 20),
            new ItemCost("melmelix:titanium_ingot", 10),
            new ItemCost("melmelix:electronic_chip", 6),
            new ItemCost("melmelix:copper_wiring", 10),
            new ItemCost("minecraft:redstone", 6));

    /** Torso frame. */
    public static final List<ItemCost> EXO_TORSO = List.of(
            new ItemCost("minecraft:iron_ingot", 8),
            new ItemCost("melmelix:titanium_ingot", 4),
            new ItemCost("melmelix:electronic_chip", 2),
            new ItemCost("melmelix:copper_wiring", 4),
            new ItemCost("minecraft:redstone", 2));

    /** Both arms. */
    public static final List<ItemCost> EXO_ARMS = List.of(
            new ItemCost("minecraft:iron_ingot", 6),
            new ItemCost("melmelix:titanium_ingot", 3),
            new ItemCost("melmelix:electronic_chip", 2),
            new ItemCost("melmelix:copper_wiring", 6),
            new ItemCost("minecraft:redstone", 4));

    /** Both legs. */
    public static final List<ItemCost> EXO_LEGS = List.of(
            new ItemCost("minecraft:iron_ingot", 8),
            new ItemCost("melmelix:titanium_ingot", 4),
            new ItemCost("melmelix:electronic_chip", 2),
            new ItemCost("melmelix:copper_wiring", 4),
            new ItemCost("minecraft:redstone", 4));

    // --------------------------------------------------------- fabrication rates

    /**
     * Compressed count of a line: up to 4 stays as it is, above that a
     * {@code 2·sqrt} curve, never above the count itself and capped at 48.
     */
    public static int compress(int amount) {
        // Epsilon guards against float drift before rounding up.
        return amount <= 4 ? Math.max(0, amount) : Math.min(48,
                Math.min(amount, (int) Math.ceil(2.0 * Math.sqrt(amount) - 1e-6)));
    }

    /** {@link #compress} over every line of a bill; zeroed lines are dropped. */
    private static List<ItemCost> compress(List<ItemCost> costs) {
        // Compressed lines keep their input order; a line whose count is zero or negative
        // compresses to 0 and is left out.
        List<ItemCost> out = new ArrayList<>(costs.size());
        for (ItemCost c : costs) {
            int n = compress(c.count());
            if (n > 0) out.add(new ItemCost(c.itemId(), n));
        }
        return out;
    }

    /** A fraction of a bill, each line rounded up; zeroed lines are dropped. */
    private static List<ItemCost> share(List<ItemCost> costs, double fraction) {
        List<ItemCost> out = new ArrayList<>(costs.size());
        for (ItemCost c : costs) {
            // The epsilon stops a product such as 10 × 0.6 drifting just above 6 from rounding up
            // to 7; with fraction 0.35 a count of 10 gives ceil(3.5) = 4.
            int n = (int) Math.ceil(c.count() * fraction - 1e-6);
            if (n > 0) out.add(new ItemCost(c.itemId(), n));
        }
        return out;
    }

    /** Half a bill, rounded up or down; zeroed lines are dropped. */
    private static List<ItemCost> half(List<ItemCost> costs, boolean roundUp) {
        List<ItemCost> out = new ArrayList<>(costs.size());
        for (ItemCost c : costs) {
            // Paired halves always sum to the original count: 7 gives 4 with roundUp and 3
            // without, so the boots carry the odd unit of the thrusters.
            int n = roundUp ? (c.count() + 1) / 2 : c.count() / 2;
            if (n > 0) out.add(new ItemCost(c.itemId(), n));
        }
        return out;
    }

    /** Which weapon part slices out of a fit, by its equip module; null = module-free. */
    private static String moduleOf(String fitId) {
        if (fitId.equals(Attachment.REPULSORS.id())) return "repulsor_module";
        if (fitId.equals(Attachment.MINI_TURRETS.id())
                || fitId.equals(Attachment.MINI_JERICHO.id())
                || fitId.equals(Attachment.SHOULDER_MISSILES.id())) return "mini_turret";
        if (fitId.equals(Attachment.SHOULDER_LASERS.id())
                || fitId.equals(Attachment.WRIST_LASERS.id())
                || fitId.equals(Attachment.WRIST_FLECHETTES.id())) return "laser";
        if (fitId.equals(Attachment.HIP_FLARES.id())) return "flare";
        if (fitId.equals(Attachment.UNIBEAM.id())) return "unibeam";
        return null; // every other fit stays loose
    }

    /**
     * @param design the design, or null
     * @param typeId the part's {@link SuitPartItem#type()}
     */
    public static List<ItemCost> of(SuitDesignData design, String typeId) {
        // Frame parts have fixed costs, independent of the design.
        if ("exoskeleton".equals(typeId)) return EXOSKELETON;
        if ("exo_torso".equals(typeId)) return EXO_TORSO;
        if ("exo_arms".equals(typeId)) return EXO_ARMS;
        if ("exo_legs".equals(typeId)) return EXO_LEGS;
        if (design == null || typeId == null) return List.of();

        SuitCosts costs = design.costs();
        List<AttachmentFit> fits = design.fits();

        // Arc thrusters are split between the gauntlets and the boots; every other
        // fit goes to its module's part, or stays loose on the chest plate.
        List<ItemCost> thrusters = List.of();
        List<ItemCost> loose = new ArrayList<>();
        List<ItemCost> module = new ArrayList<>();
        int units = 0;
        for (int i = 0; i < fits.size(); i++) {
            AttachmentFit f = fits.get(i);
            // Precomputed fit costs are matched to fits by index; a fit beyond the list falls back
            // to its own cost scaled by the built-in Mark discount.
            List<ItemCost> c = i < costs.fitCosts().size() ? costs.fitCosts().get(i)
                    : ItemCost.scaled(f.cost(), SuitCosts.discount(design.builtinMark()));
            if (Attachment.ARC_THRUSTERS.id().equals(f.id())) {
                thrusters = c;
                // Repulsor units count at least the arms the thrusters are rigged to.
                if (typeId.equals("repulsor_module"))
                    units = Math.max(units, Integer.bitCount(f.limbs() & Limb.ARMS));
                continue;
            }
            String m = moduleOf(f.id());
            if (m == null) {
                loose = ItemCost.merge(loose, c);
            } else if (m.equals(typeId)) {
                module = ItemCost.merge(module, c);
                // Sided fits count one unit per side; repulsors take the largest count,
                // other modules add theirs up.
                int n = f.sided() ? f.side().count() : 1;
                // Repulsor fits take the maximum so that arm thrusters and a repulsor fit covering
                // the same arms are not counted twice; other modules sum, so a sided laser on 2
                // sides plus a one-unit laser makes 3.
                units = typeId.equals("repulsor_module") ? Math.max(units, n) : units + n;
            }
        }

        // Each plating share is taken before compress, and extra fixed lines are merged in before
        // compressing, so compress sees the whole line count of a part.
        return switch (typeId) {
            // Helmet: 60% of the helmet plating to the shell, 40% to the faceplate.
            case "helmet_shell" -> compress(ItemCost.merge(
                    share(plating(costs, ArmourPiece.HELMET), 0.6),
                    List.of(new ItemCost("melmelix:copper_wiring", 1))));
            case "faceplate" -> compress(ItemCost.merge(
                    share(plating(costs, ArmourPiece.HELMET), 0.4),
                    List.of(new ItemCost("minecraft:glass_pane", 2),
                            new ItemCost("melmelix:electronic_chip", 1),
                            new ItemCost("minecraft:redstone", 1))));

            // Chest plate: 65% of the chest plating plus the loose fits.
            case "chest_plate" -> compress(ItemCost.merge(
                    share(plating(costs, ArmourPiece.CHEST), 0.65), loose,
                    List.of(new ItemCost("melmelix:copper_wiring", 2),
                            new ItemCost("melmelix:electronic_chip", 1))));

            // Gauntlets: the rest of the chest plating plus half the thrusters, rounded down.
            case "gauntlets" -> compress(ItemCost.merge(
                    share(plating(costs, ArmourPiece.CHEST), 0.35),
                    half(thrusters, false),
                    List.of(new ItemCost("melmelix:copper_wiring", 2))));

            // Legs: the full leg plating.
            case "leg_plating" -> compress(ItemCost.merge(
                    plating(costs, ArmourPiece.LEGS),
                    List.of(new ItemCost("melmelix:copper_wiring", 2))));

            // Boots: the boot plating plus the other half of the thrusters, rounded up.
            case "boot_thrusters" -> compress(ItemCost.merge(
                    plating(costs, ArmourPiece.BOOTS),
                    half(thrusters, true),
                    List.of(new ItemCost("melmelix:copper_wiring", 2),
                            new ItemCost("minecraft:fire_charge", 1))));

            // Weapon and flight-unit parts: an equal share of the module per unit.
            default -> {
                // An empty module means no fit maps to this part type, or every matched line
                // rounded away; either way the single-unit attachment cost is used.
                if (module.isEmpty()) {
                    // Module not fitted: the attachment's single-unit cost, discounted by Mark.
                    Attachment a = switch (typeId) {
                        case "repulsor_module" -> Attachment.REPULSORS;
                        case "mini_turret" -> Attachment.MINI_TURRETS;
                        case "laser" -> Attachment.SHOULDER_LASERS;
                        case "flare" -> Attachment.HIP_FLARES;
                        case "unibeam" -> Attachment.UNIBEAM;
                        default -> null;
                    };
                    yield a == null ? List.of()
                            : compress(ItemCost.scaled(a.cost(1), SuitCosts.discount(design.builtinMark())));
                }
                // Max(1, units) guards against dividing by zero when a fit matched but counted no
                // units; each line is then rounded up, so the per-unit shares can exceed the
                // module total.
                yield compress(share(module, 1.0 / Math.max(1, units)));
            }
        };
    }

    /** The piece's plating plus its share of the dye items. */
    private static List<ItemCost> plating(SuitCosts costs, ArmourPiece piece) {
        // A piece with no plating entry still gets its share of the dye items.
        return ItemCost.merge(
                costs.platingByPiece().getOrDefault(piece, List.of()),
                FabCosts.split(costs.dyeItems(), piece));
    }

    /**
     * Expands costs into item stacks, counts split into max-size stacks.
     */
    public static List<ItemStack> stacks(List<ItemCost> costs) {
        List<ItemStack> out = new ArrayList<>(costs.size());
        for (ItemCost c : costs) {
            // Unknown ids resolve to AIR and are skipped.
            Item item = c.item();
            if (item == Items.AIR) continue;
            int left = c.count();
            // Splitting by the item's own max stack size keeps each produced stack valid; the
            // Math.max keeps the loop from stalling if that size were 0.
            int max = Math.max(1, new ItemStack(item).getMaxStackSize());
            while (left > 0) {
                int n = Math.min(max, left);
                out.add(new ItemStack(item, n));
                left -= n;
            }
        }
        return out;
    }
}
