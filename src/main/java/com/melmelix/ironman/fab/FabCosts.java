package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitCosts;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Resolves what a printed suit costs for each piece, and checks / takes it
 * from a player.
 *
 * <p>Two rules:
 * <ul><li>The bill is <b>per piece</b>: shared costs are divided across the
 * pieces by {@link ArmourPiece#share}, so the pieces together cost what the
 * whole suit would.
 * <li>A <b>fit cost depends on the piece it's added to</b>: thrusters are split
 * between chest and boots, and every other fit rides on the chest.</ul>
 */
public final class FabCosts {
    private FabCosts() {}

    /** The per-piece bill for {@code design}. Exo builds pay their share of the exoskeleton cost instead. */
    public static List<ItemCost> of(SuitDesignData design, int bp) {
        final ArmourPiece piece = FabBuild.pieceOf(bp);
        final SuitCosts c = design.costs();
        // An exoskeleton build pays only its share of the exoskeleton cost, with no plating, dye
        // or fit costs.
        if (FabBuild.exo(bp)) return split(c.exoskeleton(), piece);

        final List<ItemCost> platingCosts = c.platingByPiece().getOrDefault(piece, List.of());
        final List<ItemCost> dye = split(c.dyeItems(), piece);
        final List<ItemCost> fits = new ArrayList<>();
        final var fitList = design.fits();
        for (int i = 0; i < fitList.size(); i++) {
            final AttachmentFit fit = fitList.get(i);
            // Stored fit costs are matched to fits by index; a fit past the stored list is priced
            // from its own cost, scaled by the built-in mark's discount.
            final List<ItemCost> full = i < c.fitCosts().size()
                    ? c.fitCosts().get(i)
                    : ItemCost.scaled(fit.cost(), SuitCosts.discount(design.builtinMark()));
            if (Attachment.ARC_THRUSTERS.id().equals(fit.id())) {
                // boots round up, chest rounds down, so an odd count is not lost
                if      (piece == ArmourPiece.BOOTS) fits.addAll(half(full, true));
                else if (piece == ArmourPiece.CHEST) fits.addAll(half(full, false));
            } else if (piece == ArmourPiece.CHEST) {
                fits.addAll(full);
            }
        }
        // Plating is not split, because it is already listed per piece, while dye and fits are
        // split or assigned above.
        return ItemCost.merge(platingCosts, dye, fits);
    }

    /** The whole bill across every piece. */
    public static List<ItemCost> bill(SuitDesignData design) {
        return design.costs().bill();
    }

    /** What is still missing from {@code inv} to cover {@code bill}. Empty means payable. */
    public static List<ItemCost> missing(Inventory inv, List<ItemCost> bill) {
        final List<ItemCost> out = new ArrayList<>();
        for (final ItemCost c : bill) {
            // Zero or negative lines are never reported as missing.
            if (c.count() <= 0) continue;
            // A null inventory counts as holding nothing, so every positive line comes back in
            // full.
            final int have = inv == null ? 0 : have(inv, c.item());
            if (have < c.count()) out.add(new ItemCost(c.itemId(), c.count() - have));
        }
        return out;
    }

    /** Each entry of {@code list} rounded up ({@code up}) or down to half. */
    private static List<ItemCost> half(List<ItemCost> list, boolean up) {
        final List<ItemCost> out = new ArrayList<>(list.size());
        for (final ItemCost c : list) {
            // A count of 5 gives 3 rounded up and 2 rounded down, so the two halves add back to 5.
            // A count of 1 gives nothing on the rounded-down side.
            final int n = up ? (c.count() + 1) / 2 : c.count() / 2;
            if (n > 0) out.add(new ItemCost(c.itemId(), n));
        }
        return out;
    }

    /** {@code whole}'s entries, divided across the armour pieces, with {@code piece}'s share. */
    public static List<ItemCost> split(List<ItemCost> whole, ArmourPiece piece) {
        final List<ItemCost> out = new ArrayList<>(whole.size());
        final ArmourPiece[] pieces = ArmourPiece.values();
        for (final ItemCost c : whole) {
            final int[] n = new int[pieces.length];
            final double[] rem = new double[pieces.length];
            int given = 0;
            for (int i = 0; i < pieces.length; i++) {
                final double exact = c.count() * pieces[i].share;
                // The small epsilon stops a product such as 2.9999999 from flooring to 2 when the
                // exact share is 3.
                n[i] = (int) Math.floor(exact + 1e-6);
                rem[i] = exact - n[i];
                given += n[i];
            }
            // the leftover goes, one at a time, to whoever lost most in rounding
            for (; given < c.count(); given++) {
                int best = 0;
                // A tie goes to the lowest ordinal.
                for (int i = 1; i < pieces.length; i++) if (rem[i] > rem[best]) best = i;
                n[best]++;
                // A piece that has taken a leftover unit is marked so it cannot take a second one
                // before the others.
                rem[best] = -1;
            }
            if (n[piece.ordinal()] > 0) out.add(new ItemCost(c.itemId(), n[piece.ordinal()]));
        }
        return out;
    }

    /** How many of {@code item} the player carries, across the whole inventory. */
    public static int have(Inventory inv, Item item) {
        // An unknown item reads as zero held rather than matching empty slots.
        if (item == null || item == Items.AIR) return 0;
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Whether every line of {@code costs} can be covered. */
    public static boolean canPay(Inventory inv, List<ItemCost> costs) {
        for (final ItemCost c : costs) {
            final Item item = c.item();
            // an item this build does not recognise must not read as free
            if (c.count() > 0 && (item == Items.AIR || have(inv, item) < c.count())) return false;
        }
        return true;
    }

    /**
     * Returns the first positive line that cannot be covered, or null when all can be. A line
     * whose item is not recognised counts as short, as it does in canPay.
     */
    public static ItemCost firstShort(Inventory inv, List<ItemCost> costs) {
        for (final ItemCost c : costs) {
            if (c.count() <= 0) continue;
            final Item item = c.item();
            if (item == Items.AIR || have(inv, item) < c.count()) return c;
        }
        return null;
    }

    /**
     * Removes {@code costs} from the inventory, <b>returning</b> what was
     * taken.
     */
    public static List<ItemStack> pay(Inventory inv, List<ItemCost> costs) {
        final List<ItemStack> taken = new ArrayList<>();
        for (final ItemCost c : costs) {
            final Item item = c.item();
            // Payment is not checked here. If the inventory runs short, it takes what it finds and
            // the rest goes unpaid, so callers check with canPay first.
            int left = c.count();
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                final ItemStack s = inv.getItem(i);
                if (!s.is(item)) continue;
                final int k = Math.min(left, s.getCount());
                // The copy is made before shrinking so that the returned stack holds the count
                // that was removed.
                taken.add(s.copyWithCount(k));
                s.shrink(k);
                left -= k;
            }
        }
        // Marked changed once, after all lines, even if nothing was taken.
        inv.setChanged();
        return taken;
    }
}
