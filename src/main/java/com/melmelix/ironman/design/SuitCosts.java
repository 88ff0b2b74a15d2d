package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Prices a build: the fixed exoskeleton, plating per section and per piece, dyes,
 * attachments and per-fit costs. Only item totals, no prices.
 */
public record SuitCosts(List<ItemCost> exoskeleton,
                        Map<Section, Map<Material, Integer>> platingBySection,
                        Map<ArmourPiece, List<ItemCost>> platingByPiece,
                        Map<Dye, Integer> dyes,
                        List<ItemCost> attachments,
                        List<List<ItemCost>> fitCosts) {

    /** The frame that carries the plating. Identical for every suit. */
    public static final List<ItemCost> EXOSKELETON = List.of(
            new ItemCost("minecraft:iron_ingot", 48),
            new ItemCost("melmelix:titanium_ingot", 24),
            new ItemCost("melmelix:electronic_chip", 36),
            new ItemCost("melmelix:copper_wiring", 36),
            new ItemCost("minecraft:redstone", 12));

    /** Built-in marks up to this one count as "beginner" and get {@link #BEGINNER_FACTOR}. */
    public static final int BEGINNER_MAX_MARK = 3;
    public static final double BEGINNER_FACTOR = 0.5;

    /** Built-in marks whose bills are retargeted by {@link #targets}. */
    public static final int RETARGET_MARK = 2;
    public static final int RETARGET_MARK3 = 3;
    /** Target count for iron and titanium (and gold at MK III, where present). */
    public static final int MARK2_METAL = 64;
    /** Items whose target is half the authored count, rounded up. */
    public static final List<String> MARK2_HALVED = List.of(
            "melmelix:electronic_chip",
            "melmelix:copper_wiring",
            "melmelix:deuterium_canister",
            "minecraft:fire_charge");

    /** 1.0 for full price, 0.5 for beginners. {@code builtinMark} 0 = a custom design. */
    public static double discount(int builtinMark) {
        // Mark 0 (custom) and marks above the beginner cap pay full price. Negative marks also pay
        // full price.
        return builtinMark > 0 && builtinMark <= BEGINNER_MAX_MARK ? BEGINNER_FACTOR : 1;
    }

    /**
     * The item quantities a rebalance must land on, built from the authored totals.
     * Empty for any mark other than {@link #RETARGET_MARK} and {@link #RETARGET_MARK3}.
     */
    public static Map<String, Integer> targets(int builtinMark, List<ItemCost> totals) {
        Map<String, Integer> out = new java.util.LinkedHashMap<>();
        // Other marks get an empty map, which makes rebalance a no-op.
        if (builtinMark != RETARGET_MARK && builtinMark != RETARGET_MARK3) return out;
        for (ItemCost c : totals) {
            if (MARK2_HALVED.contains(c.itemId()))
                out.put(c.itemId(), (c.count() + 1) / 2);
        }
        // Iron and titanium are always set to the fixed target, even if the authored bill had
        // none. Rebalance then books them whole on the first part.
        out.put("minecraft:iron_ingot", MARK2_METAL);
        out.put("melmelix:titanium_ingot", MARK2_METAL);
        if (builtinMark == RETARGET_MARK3) {
            // Gold is only targeted where the authored bill already has it.
            for (ItemCost c : totals) {
                if (c.itemId().equals("minecraft:gold_ingot"))
                    out.put("minecraft:gold_ingot", MARK2_METAL);
            }
        }
        return out;
    }

    /**
     * Shares each target count across the parts in proportion to the authored split, using
     * largest remainders so the total is exact. An id no part has is booked whole on the
     * first part.
     */
    public static List<List<ItemCost>> rebalance(List<List<ItemCost>> parts, Map<String, Integer> targets) {
        List<Map<String, Integer>> counts = new java.util.ArrayList<>(parts.size());
        for (List<ItemCost> part : parts) {
            Map<String, Integer> m = new java.util.LinkedHashMap<>();
            for (ItemCost c : part) m.merge(c.itemId(), c.count(), Integer::sum);
            counts.add(m);
        }
        targets.forEach((id, target) -> {
            int sum = 0;
            for (Map<String, Integer> m : counts) sum += m.getOrDefault(id, 0);
            // A sum of zero means no part has the id (counts are positive), so proportional shares
            // are undefined and would divide by zero.
            if (sum <= 0) {
                // Absent from every part: book the whole target on the first part.
                if (target > 0 && !counts.isEmpty()) counts.get(0).put(id, target);
                return;
            }
            int[] n = new int[counts.size()];
            double[] rem = new double[counts.size()];
            int given = 0;
            for (int i = 0; i < counts.size(); i++) {
                int have = counts.get(i).getOrDefault(id, 0);
                double exact = (double) have * target / sum;
                // The 1e-9 nudge keeps a share that should be whole, such as 2.9999999 from 3 * 64
                // / 64, from flooring one short.
                n[i] = (int) Math.floor(exact + 1e-9);
                // A part without the id gets a remainder of -2, below the -1 of an already
                // topped-up part, so it is picked only once every part has been topped up once.
                rem[i] = have > 0 ? exact - n[i] : -2; // a part that had none stays none
                given += n[i];
            }
            // Floors leave at most one unit short per part, so each loop pass tops up the largest
            // remaining fraction once. Example: shares 10.5, 21.3 and 32.2 of 64 floor to 63 in
            // total, and the 10.5 part gets the last unit.
            while (given < target) {
                int best = 0;
                for (int i = 1; i < n.length; i++) if (rem[i] > rem[best]) best = i;
                n[best]++; rem[best] = -1;
                given++;
            }
            for (int i = 0; i < counts.size(); i++) {
                // Only parts that already hold the id are rewritten, so a zero share never adds a
                // new entry. Entries left at zero are dropped when the lists are rebuilt.
                if (counts.get(i).containsKey(id)) counts.get(i).put(id, n[i]);
            }
        });
        List<List<ItemCost>> out = new java.util.ArrayList<>(parts.size());
        for (Map<String, Integer> m : counts) {
            List<ItemCost> list = new java.util.ArrayList<>(m.size());
            // Non-positive counts are dropped, so a part can lose an item entirely after
            // rebalancing.
            m.forEach((id, k) -> { if (k > 0) list.add(new ItemCost(id, k)); });
            out.add(List.copyOf(list));
        }
        return out;
    }

    /** Units of plating a section takes at the given scale and plate grade, rounded up. */
    public static int units(Section s, float scale, int plateGrade) {
        // Subtracting 1e-6 stops float error from pushing an exact product such as 12.000001 up to
        // 13.
        return (int) Math.ceil(s.baseUnits
                * Scale.costMultiplier(scale)
                * PlateGrade.costFactor(plateGrade) - 1e-6);
    }

    /** Everything to forge this, one pass. */
    public List<ItemCost> bill() { return total(); }

    /** What a section's plating takes, per material. */
    public List<ItemCost> plating(Section section) {
        Map<Material, Integer> units = platingBySection.get(section);
        // A section with no plating entry costs nothing rather than failing.
        if (units == null) return List.of();
        List<ItemCost> out = new ArrayList<>(units.size());
        units.forEach((m, n) -> out.add(m.costFor(n)));
        return out;
    }

    /** Everything plating takes, across all pieces. */
    public List<ItemCost> plating() {
        List<List<ItemCost>> all = new ArrayList<>();
        for (ArmourPiece p : ArmourPiece.values())
            all.add(platingByPiece.getOrDefault(p, List.of()));
        // Generic array creation is not allowed, so the raw List array is cast unchecked to feed
        // the varargs merge.
        @SuppressWarnings("unchecked")
        List<ItemCost>[] arr = all.toArray(new List[0]);
        return ItemCost.merge(arr);
    }

    public List<ItemCost> dyeItems() {
        List<ItemCost> out = new ArrayList<>(dyes.size());
        dyes.forEach((d, n) -> out.add(new ItemCost(d.itemId(), n)));
        return out;
    }

    /** Exoskeleton, plating, dyes and attachments merged into one list. */
    public List<ItemCost> total() {
        // Counts for an item that appears in several sources are combined into one entry by merge.
        return ItemCost.merge(exoskeleton, plating(), dyeItems(), attachments);
    }

    /** Plating rolled up per piece. */
    static Map<ArmourPiece, List<ItemCost>> byPiece(Map<Section, Map<Material, Integer>> bySection) {
        return byPiece(bySection, 1);
    }

    /**
     * {@code billFactor} scales the count actually booked. {@code Math.ceil} rounds up per
     * material of each piece.
     */
    static Map<ArmourPiece, List<ItemCost>> byPiece(Map<Section, Map<Material, Integer>> bySection, double billFactor) {
        // Sections merge into their piece before the factor is applied and rounded.
        Map<ArmourPiece, Map<Material, Integer>> units = new EnumMap<>(ArmourPiece.class);
        // Every piece gets an entry, so pieces without plating still map to an empty list.
        for (ArmourPiece p : ArmourPiece.values()) units.put(p, new EnumMap<>(Material.class));
        bySection.forEach((s, m) -> m.forEach((mat, n) ->
                units.get(s.piece).merge(mat, n, Integer::sum)));
        Map<ArmourPiece, List<ItemCost>> out = new EnumMap<>(ArmourPiece.class);
        units.forEach((piece, m) -> {
            List<ItemCost> list = new ArrayList<>();
            // Rounding happens once per material per piece, after its sections are summed.
            // Rounding each section instead could round up several times.
            m.forEach((mat, n) -> list.add(mat.costFor((int) Math.ceil(n * billFactor - 1e-6))));
            out.put(piece, List.copyOf(list));
        });
        return out;
    }
}
