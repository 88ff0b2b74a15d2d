package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.suitfx.SuitBreak;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.item.ItemStack;

/**
 * Per-part wear, fitment and charge of custom suits, all stored on the suit's
 * stacks.
 *
 * <p>A part-less piece derives a part table from its design the first time
 * anything reads it; {@link #ensure} writes that table to the stack.
 */
public final class SuitState {

    /** Ticks for the charge to accrue from empty to full. */
    public static final int CHARGE_TICKS = 1200;

    /** Highest damage a derived part starts with. */
    private static final int LEGACY_CAP = 900;

    private SuitState() {}

    /** A part and where it lives: which stack and which table entry. */
    public record Ref(int stack, int entry, SuitPartsData.Part part) {
        public SuitParts.Type kind() { return part.kind(); }
    }

    /**
     * A stack's part table — stored where present, derived where not. Null
     * for anything that isn't custom-suit equipment. A stored table is
     * reconciled against the design each read: same slots → returned
     * untouched; otherwise parts are kept where their slot still exists,
     * fresh where added, dropped where gone.
     */
    public static SuitPartsData of(ItemStack stack) {
        // Empty stacks and anything other than a custom suit piece yield null.
        if (stack.isEmpty() || !(stack.getItem() instanceof CustomSuitItem piece)) return null;
        SuitPartsData have = stack.get(FabRegistry.SUIT_PARTS.get());
        CustomSuitData data = CustomSuitItem.data(stack);
        // Without design data nothing can be derived or reconciled, so whatever is stored is
        // returned as is.
        if (data == null) return have;
        return have == null ? derive(stack, data, piece.piece())
                : reconcile(have, data, piece.piece());
    }

    private static SuitPartsData reconcile(SuitPartsData have, CustomSuitData data,
                                           ArmourPiece piece) {
        List<SuitParts.Slot> want = new ArrayList<>();
        for (SuitParts.Slot s : SuitParts.of(data))
            if (s.type().piece == piece) want.add(s);
        // The stored table is unchanged only if it lists exactly the wanted slots in the same
        // order by type id and number.
        boolean same = want.size() == have.parts().size();
        for (int i = 0; same && i < want.size(); i++) {
            SuitPartsData.Part p = have.parts().get(i);
            same = p.type().equals(want.get(i).type().id) && p.n() == want.get(i).n();
        }
        // Returning the same instance lets ensure skip the write when nothing changed.
        if (same) return have; // layout unchanged

        // New parts take the design tier rounded, never below 1; for example a tier of 2.4 gives 2
        // and 0.3 gives 1.
        int tier = Math.max(1, (int) Math.round(data.tier()));
        List<SuitPartsData.Part> parts = new ArrayList<>(want.size());
        for (SuitParts.Slot s : want) {
            SuitPartsData.Part kept = null;
            for (SuitPartsData.Part p : have.parts())
                if (p.type().equals(s.type().id) && p.n() == s.n()) kept = p;
            parts.add(kept != null ? kept
                    : new SuitPartsData.Part(s.type().id, s.n(), tier, 0));
        }
        return have.withParts(parts);
    }

    private static SuitPartsData derive(ItemStack stack, CustomSuitData data, ArmourPiece piece) {
        int tier = Math.max(1, (int) Math.round(data.tier()));
        int damage = 0;
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0)
            damage = Math.min(LEGACY_CAP, (int) Math.round(
                    1000.0 * stack.getDamageValue() / stack.getMaxDamage()));
        List<SuitPartsData.Part> parts = new ArrayList<>();
        for (SuitParts.Slot s : SuitParts.of(data))
            if (s.type().piece == piece)
                parts.add(new SuitPartsData.Part(s.type().id, s.n(), tier, damage));
        // Derived tables start at full charge (1000) with -1 meaning no accrual running.
        return new SuitPartsData(parts, 1000, -1L);
    }

    /**
     * The stack's table, materialised: a derived or reconciled table is
     * written to the component when it differs from what is stored.
     */
    public static SuitPartsData ensure(ItemStack stack) {
        SuitPartsData d = of(stack);
        // Writes only when the table differs, so reading a settled stack leaves the component
        // untouched.
        if (d != null && !d.equals(stack.get(FabRegistry.SUIT_PARTS.get())))
            stack.set(FabRegistry.SUIT_PARTS.get(), d);
        return d;
    }

    /** Every part of a suit's stacks, flat, in per-stack table order. */
    public static List<Ref> parts(List<ItemStack> suit) {
        List<Ref> out = new ArrayList<>();
        for (int i = 0; i < suit.size(); i++) {
            SuitPartsData d = of(suit.get(i));
            if (d == null) continue;
            for (int k = 0; k < d.parts().size(); k++)
                out.add(new Ref(i, k, d.parts().get(k)));
        }
        return out;
    }

    /** {@code [damaged parts, destroyed parts]}. */
    public static int[] tally(List<ItemStack> suit) {
        // A destroyed part also counts as damaged when its damage is above zero.
        int damaged = 0, destroyed = 0;
        for (Ref r : parts(suit)) {
            damaged += r.part().damage() > 0 ? 1 : 0;
            destroyed += r.part().destroyed() ? 1 : 0;
        }
        return new int[]{damaged, destroyed};
    }

    // ---- stamping --------------------------------------------------------

    /**
     * Gives every custom piece of the suit fresh parts at the given slots.
     * {@code tiers} maps a slot key to its tier; a missing map or a
     * non-positive entry reads as {@code fallbackTier}.
     */
    public static void stampNew(List<ItemStack> suit, List<SuitParts.Slot> slots,
                                Map<String, Integer> tiers, int fallbackTier) {
        for (ItemStack stack : suit) {
            if (!(stack.getItem() instanceof CustomSuitItem piece)) continue;
            List<SuitPartsData.Part> parts = new ArrayList<>();
            for (SuitParts.Slot s : slots) {
                if (s.type().piece != piece.piece()) continue;
                // A null map or a missing or non-positive entry falls back to fallbackTier.
                int tier = tiers == null ? 0 : tiers.getOrDefault(s.key(), 0);
                parts.add(new SuitPartsData.Part(s.type().id, s.n(), tier > 0 ? tier : fallbackTier, 0));
            }
            // Stamping replaces any existing table and resets charge to full with accrual stopped.
            stack.set(FabRegistry.SUIT_PARTS.get(), new SuitPartsData(parts, 1000, -1L));
        }
    }

    // ---- wear ------------------------------------------------------------

    /**
     * Routes item wear to one part: a roll weighted by part type picks an
     * intact part, which takes the wear scaled to the part table (fractions
     * are rounded up at random).
     */
    public static void onWear(ItemStack stack, int amount) {
        if (amount <= 0 || !stack.isDamageableItem()
                || !(stack.getItem() instanceof CustomSuitItem)) return;
        SuitPartsData d = ensure(stack);
        if (d == null || d.parts().isEmpty()) return;
        List<SuitPartsData.Part> parts = d.parts();
        int total = 0;
        for (SuitPartsData.Part p : parts) {
            SuitParts.Type k = p.kind();
            // Destroyed parts and parts of an unknown type weigh zero and can never be picked.
            total += p.destroyed() || k == null ? 0 : k.weight;
        }
        if (total <= 0) return; // every part destroyed or unknown
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int roll = rnd.nextInt(total);
        int hit = -1;
        for (int i = 0; i < parts.size() && hit < 0; i++) {
            SuitParts.Type k = parts.get(i).kind();
            if (parts.get(i).destroyed() || k == null) continue;
            roll -= k.weight;
            // Walking the cumulative weights picks part i with probability weight/total.
            if (roll < 0) hit = i;
        }
        if (hit < 0) return;
        // Wear is scaled so a piece's full durability spread across its parts equals 1000 per
        // part; 2 wear on a 100-durability piece with 3 parts adds 60.
        double add = 1000.0 * amount * parts.size()
                / Math.max(1, stack.getMaxDamage());
        int whole = (int) Math.floor(add);
        // The fraction becomes one extra point with matching probability, so 2.3 gives 3 about 30%
        // of the time and 2 otherwise.
        whole += rnd.nextDouble() < add - whole ? 1 : 0;
        if (whole <= 0) return;
        List<SuitPartsData.Part> next = new ArrayList<>(parts);
        next.set(hit, parts.get(hit).withDamage(parts.get(hit).damage() + whole));
        stack.set(FabRegistry.SUIT_PARTS.get(), d.withParts(next));
    }

    /** The piece broke: its most damaged part is destroyed outright. */
    public static void onBreak(ItemStack stack) {
        if (!(stack.getItem() instanceof CustomSuitItem)) return;
        SuitPartsData d = ensure(stack);
        if (d == null || d.parts().isEmpty()) return;
        // Starting at index 0 and replacing only on strictly greater damage keeps the earliest
        // part on ties.
        int worst = 0; // first part wins ties
        for (int i = 1; i < d.parts().size(); i++)
            if (d.parts().get(i).damage() > d.parts().get(worst).damage()) worst = i;
        List<SuitPartsData.Part> next = new ArrayList<>(d.parts());
        // 1000 damage marks the part destroyed.
        next.set(worst, next.get(worst).withDamage(1000));
        stack.set(FabRegistry.SUIT_PARTS.get(), d.withParts(next));
    }

    /**
     * A stack with damaged parts but no item damage left (repaired by other
     * means) sheds its part damage. Broken pieces are left alone.
     */
    public static void settle(ItemStack stack) {
        SuitPartsData d = stack.isEmpty() ? null : stack.get(FabRegistry.SUIT_PARTS.get());
        // Only a stored table is checked here; nothing is derived or written for a part-less
        // stack.
        if (d == null || !d.damaged() || SuitBreak.isBroken(stack)) return;
        // Part damage is cleared only once the item itself reads undamaged or cannot take damage
        // at all.
        if (!stack.isDamageableItem() || stack.getDamageValue() <= 0) {
            List<SuitPartsData.Part> next = new ArrayList<>(d.parts().size());
            for (SuitPartsData.Part p : d.parts()) next.add(p.withDamage(0));
            stack.set(FabRegistry.SUIT_PARTS.get(), d.withParts(next));
        }
    }

    /** Clears the damage of every part in the set (destroyed parts included). */
    public static void mendAll(List<ItemStack> suit) {
        for (ItemStack stack : suit) {
            SuitPartsData d = ensure(stack);
            if (d == null) continue;
            List<SuitPartsData.Part> next = new ArrayList<>(d.parts().size());
            for (SuitPartsData.Part p : d.parts()) next.add(p.withDamage(0));
            stack.set(FabRegistry.SUIT_PARTS.get(), d.withParts(next));
        }
    }

    // ---- the tool line ----------------------------------------------------

    /**
     * Mends the part at {@code index} at its stored tier, if it is damaged and
     * not destroyed. True when anything was mended.
     */
    public static boolean repair(List<ItemStack> suit, int index) {
        List<Ref> all = parts(suit);
        if (index < 0 || index >= all.size()) return false;
        Ref r = all.get(index);
        // Destroyed parts cannot be repaired; they need swap.
        if (r.part().damage() <= 0 || r.part().destroyed()) return false;
        mend(suit.get(r.stack()), r.entry(), r.part().tier());
        return true;
    }

    /**
     * Replaces the part at {@code index} with an intact one at {@code tier};
     * a non-positive tier keeps the part's tier. Returns the old tier, or -1
     * for an out-of-range index.
     */
    public static int swap(List<ItemStack> suit, int index, int tier) {
        List<Ref> all = parts(suit);
        if (index < 0 || index >= all.size()) return -1;
        Ref r = all.get(index);
        // Swap works on destroyed parts too, and a new tier shifts the suit's mean plate tier,
        // hence the retier.
        mend(suit.get(r.stack()), r.entry(), tier > 0 ? tier : r.part().tier());
        retier(suit);
        // r was read before the mend, so this is the part's tier from before the swap.
        return r.part().tier();
    }

    /**
     * Set one part intact at {@code tier} and bring the item damage down to
     * the parts' mean damage; the broken marker clears only when no part is
     * destroyed, and the piece is fully repaired when no part is damaged.
     */
    private static void mend(ItemStack stack, int entry, int tier) {
        SuitPartsData d = ensure(stack);
        if (d == null || entry < 0 || entry >= d.parts().size()) return;
        SuitPartsData.Part old = d.parts().get(entry);
        List<SuitPartsData.Part> next = new ArrayList<>(d.parts());
        next.set(entry, new SuitPartsData.Part(old.type(), old.n(), tier, 0));
        stack.set(FabRegistry.SUIT_PARTS.get(), d.withParts(next));
        boolean anyDamage = false, anyDestroyed = false;
        long sum = 0;
        for (SuitPartsData.Part p : next) {
            anyDamage |= p.damage() > 0;
            anyDestroyed |= p.destroyed();
            sum += p.damage();
        }
        // With no part damaged the whole piece is repaired and the item-damage sync below is
        // skipped.
        if (!anyDamage) {
            SuitBreak.repair(stack);
            return;
        }
        if (stack.isDamageableItem()) {
            int max = stack.getMaxDamage();
            // the parts' mean damage, never above the current damage
            int want = (int) Math.round(max * ((double) sum / next.size()) / 1000.0);
            // Item damage only ever falls here, and stays below max so the mend cannot itself
            // break the item.
            stack.setDamageValue(Math.max(0, Math.min(max - 1, Math.min(stack.getDamageValue(), want))));
        }
        if (!anyDestroyed) stack.remove(FabRegistry.SUIT_BROKEN.get());
    }

    /**
     * Sets every piece's design tier to the mean tier of the suit's plate
     * parts; pieces already within 0.01 of it are left as they are.
     */
    public static void retier(List<ItemStack> suit) {
        double sum = 0;
        int n = 0;
        for (Ref r : parts(suit)) {
            SuitParts.Type k = r.kind();
            // Only plate parts with a positive tier count toward the mean.
            if (k == null || !k.plate || r.part().tier() <= 0) continue;
            sum += r.part().tier();
            n++;
        }
        if (n == 0) return;
        double tier = sum / n;
        for (ItemStack stack : suit) {
            CustomSuitData d = CustomSuitItem.data(stack);
            // A 0.01 tolerance avoids restamping over rounding noise each time the mean is
            // recomputed.
            if (d == null || Math.abs(d.tier() - tier) < 0.01) continue;
            CustomSuitItem.restamp(stack, new CustomSuitData(
                    d.designId(), d.owner(), d.name(), d.builtinMark(), d.scale(),
                    d.core(), d.actives(), d.passives(), false, tier,
                    d.ices(), d.needsAdvanced(), d.uru(), d.plateGrade()));
        }
    }

    // ---- the battery -------------------------------------------------------

    private static ItemStack chest(List<ItemStack> suit) {
        // The chest is read as index 1, so suit lists are expected in head, chest, legs, feet
        // order.
        return suit.size() > 1 ? suit.get(1) : ItemStack.EMPTY;
    }

    /**
     * The charge: the stored level plus passive accrual since it was stored,
     * clamped to 0..1. A suit without a chest part table reads as full.
     */
    public static float charge(List<ItemStack> suit, long now) {
        SuitPartsData d = of(chest(suit));
        if (d == null) return 1f;
        float c = d.charge() / 1000.0F;
        if (d.chargedAt() >= 0 && now > d.chargedAt())
            c += (now - d.chargedAt()) / (float) CHARGE_TICKS;
        return Math.max(0f, Math.min(1f, c));
    }

    /**
     * Store a charge level and restart accrual from {@code now}. No-op
     * without a chest part table.
     */
    public static void setCharge(List<ItemStack> suit, float charge, long now) {
        ItemStack chest = chest(suit);
        SuitPartsData d = ensure(chest);
        if (d != null)
            chest.set(FabRegistry.SUIT_PARTS.get(), d.withCharge(
                    Math.round(Math.max(0f, Math.min(1f, charge)) * 1000.0F), now));
    }

    /**
     * Returns the current charge, stores it, and stops passive accrual.
     */
    public static float takeCharge(List<ItemStack> suit, long now) {
        float c = charge(suit, now);
        ItemStack chest = chest(suit);
        SuitPartsData d = ensure(chest);
        if (d != null)
            chest.set(FabRegistry.SUIT_PARTS.get(), d.withCharge(Math.round(c * 1000.0F), -1L));
        return c;
    }
}
