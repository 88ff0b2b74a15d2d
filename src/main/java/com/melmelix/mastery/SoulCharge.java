package com.melmelix.mastery;

import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The SOUL charge stored on the Soul Stone. Its ceiling starts at
 * {@link #BASE} and rises by {@link #STEP} for every {@link #STEP_XP} of
 * stone XP, up to {@link #MAX}.
 */
public final class SoulCharge {

    /** The highest possible charge. */
    public static final int MAX = 500;
    /** The ceiling at zero XP. */
    public static final int BASE = 100;
    /** How much each XP step raises the ceiling. */
    public static final int STEP = 50;
    /** The stone XP per ceiling step. */
    public static final int STEP_XP = 750;

    private SoulCharge() {}

    /** The held gauntlet if it carries the Soul Stone, or empty otherwise. */
    private static ItemStack holder(Player player) {
        ItemStack g = Stones.gauntlet(player);
        return !g.isEmpty() && GauntletData.hasGem(g, GemType.SOUL) ? g : ItemStack.EMPTY;
    }

    /** The ceiling for a given stone XP, clamped to {@link #BASE}..{@link #MAX}. */
    public static int capFor(int xp) {
        // Integer division steps the ceiling: 1499 XP gives 100 + 50 * 1 = 150; at 6000 XP 100 +
        // 400 = 500, the clamp to MAX.
        return Mth.clamp(BASE + STEP * (Math.max(0, xp) / STEP_XP), BASE, MAX);
    }

    /** The player's current ceiling: {@link #BASE} without the stone,
     *  {@link #MAX} with mastery off, otherwise {@link #capFor} the
     *  stone's XP. */
    public static int cap(Player player) {
        ItemStack h = holder(player);
        if (h.isEmpty()) {
            return BASE;
        }
        // With mastery off, every player gets the full ceiling.
        if (!Mastery.enabled(player)) {
            return MAX;
        }
        return capFor(Mastery.xp(h, GemType.SOUL, player));
    }

    /**
     * The player's available SOUL charge: the stone's stored charge limited
     * to the current ceiling. The creative gauntlet grants {@link #MAX}.
     * Zero without the stone.
     */
    public static int get(Player player) {
        ItemStack h = holder(player);
        if (h.isEmpty()) {
            return 0;
        }
        if (CreativeGauntletItem.is(h)) {
            return MAX;
        }
        // Reads the charge from the stone in the SOUL slot, using the gem type's ordinal as the
        // slot index.
        return Math.min(cap(player), of(GauntletData.getGems(h).get(GemType.SOUL.ordinal())));
    }

    /** The charge stored on a Soul Stone, 0 when unset, clamped to {@link #MAX}. */
    public static int of(ItemStack soulStone) {
        Integer c = soulStone.get(ModComponents.SOUL_CHARGE.get());
        return c == null ? 0 : Mth.clamp(c, 0, MAX);
    }

    /** The player's charge as a 0–1 fraction of their ceiling. */
    public static float fraction(Player player) {
        // cap never returns below BASE, so the divisor is never zero.
        return (float) get(player) / cap(player);
    }

    /**
     * Adds {@code amount} (negative to spend) to the stone's stored charge,
     * clamped to the player's {@link #cap}.
     *
     * @return the resulting charge
     */
    public static int add(ServerPlayer player, int amount) {
        ItemStack h = holder(player);
        if (h.isEmpty() || CreativeGauntletItem.is(h) || amount == 0) {
            return get(player);
        }
        // A one-element array lets the lambda hand back the result; it stays 0 if no SOUL gem is
        // found.
        int[] now = new int[] {0};
        // Read before the edit so the lambda uses one ceiling throughout.
        int cap = cap(player);
        StoneXp.editGems(h, gem -> {
            if (StoneXp.typeOf(gem) != GemType.SOUL) return false;
            // Stored charge above the current ceiling is first cut down to it, so a spend works
            // from what is actually available.
            int before = Math.min(cap, of(gem));
            int after = Mth.clamp(before + amount, 0, cap);
            now[0] = after;
            if (after == before) return false;
            gem.set(ModComponents.SOUL_CHARGE.get(), after);
            return true;
        });
        return now[0];
    }

    /**
     * Spends {@code cost} if the charge covers it.
     *
     * @return whether the charge was sufficient
     */
    public static boolean tryUse(ServerPlayer player, int cost) {
        if (get(player) < cost) {
            return false;
        }
        // A zero or negative cost always succeeds without changing the charge.
        if (cost > 0) {
            add(player, -cost);
        }
        return true;
    }
}
