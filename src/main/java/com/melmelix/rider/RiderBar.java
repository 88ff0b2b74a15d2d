package com.melmelix.rider;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.steed.SteedSummon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;

/**
 * The Ghost Rider's crisis bar - the abilities it shows, in ring order, and the lock
 * and flame checks they share. The list starts from {@link RiderMastery#ORDER}; more
 * abilities can be seated at runtime with {@link #append}.
 */
public final class RiderBar {

    /** The abilities the crisis bar shows, extensible at runtime via {@link #append}. */
    private static final List<GemAbility> LIST =
            new CopyOnWriteArrayList<>(RiderMastery.ORDER);
    public static final List<GemAbility> ABILITIES = Collections.unmodifiableList(LIST);

    /** Seat more abilities; each new one goes just before the Hellfire Steed, or at the end. */
    public static void append(List<GemAbility> abilities) {
        // Duplicates are skipped, so calling this again with the same list has no effect.
        for (GemAbility a : abilities) {
            if (LIST.contains(a)) continue;
            // The steed index is looked up again for each new ability, so several new abilities
            // keep their given order, all placed just before the steed.
            int steed = LIST.indexOf(GemAbility.HELLFIRE_STEED);
            LIST.add(steed < 0 ? LIST.size() : steed, a);
        }
    }

    private RiderBar() {}

    /** The tier of an ability, straight off its arc position
     *  (0.1→1 … 1.0→5), so the gate math and the bars can't drift. */
    public static int tierOf(GemAbility ability) {
        float step = RiderMastery.step(ability);
        int tier = 1;
        for (int t = 1; t <= Rider.MAX_TIER; t++) {
            // The tier starts at 1, so a step below 0.1 still counts as tier 1 rather than 0.
            if (step + 1e-4f >= Rider.FRACTIONS[t - 1]) tier = t;
        }
        return tier;
    }

    /** Flame On is needed for everything but the toggle itself and the two summons
     *  (steed and cycle), which work off the contract alone. */
    public static boolean needsFlame(GemAbility ability) {
        // HELLFIRE_STEED and HELL_CYCLE never need the flame, so the summon checks in refuses
        // never change the result.
        return ability != GemAbility.FLAME_ON && ability != GemAbility.HELL_CYCLE
                && ability != GemAbility.HELLFIRE_STEED;
    }

    /** Mastery lock - one check shared by the perform gate, the bar and the hud. */
    public static boolean locked(Player player, GemAbility ability) {
        return player != null && RiderMastery.locked(player, ability);
    }

    /** Whether a press of the ability is refused: it is locked, or it needs the
     *  flame while the flame is out. */
    public static boolean refuses(Player player, GemAbility ability) {
        // && binds tighter than ||, so the flame checks apply only when the ability is not
        // mastery-locked.
        return locked(player, ability) || needsFlame(ability) && !Rider.isFlameOn(player)
                && (ability != GemAbility.HELLFIRE_STEED
                    || !SteedSummon.has(player))
                && (ability != GemAbility.HELL_CYCLE
                    || !CycleSummon.has(player));
    }
}
