package com.melmelix.rider.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Rider kit mastery: which abilities are open at the player's damnation
 * (or story progress), and the tier it amounts to.
 */
public final class RiderMastery {
    /** Fixed ability order; steps are indexed by slot in this list. */
    public static final List<GemAbility> ORDER = List.of(
            GemAbility.FLAME_ON,
            GemAbility.MANIFEST_CHAIN,
            GemAbility.HELLFIRE_TORRENT,
            GemAbility.HELLFIRE_SHOTGUN,
            GemAbility.DAMNATION_BREAKER,
            GemAbility.VENGEANCE_RUSH,
            GemAbility.CIRCLE_OF_DAMNATION,
            GemAbility.JUDGEMENT_STARE,
            GemAbility.SPIRIT_UNLEASHED,
            GemAbility.HELL_CYCLE,
            GemAbility.HELLFIRE_STEED);

    /** Default damnation thresholds, parallel to {@link #ORDER}. */
    static final double[] DEFAULT_STEPS = {
            0.0,        // Flame-On
            0.05,       // Manifest Chain
            0.12,       // Hellfire Torrent
            0.20,       // Hellfire Shotgun
            0.28,       // Damnation Breaker
            0.36,       // Vengeance Rush
            0.45,       // Circle of Damnation
            0.70,       // Judgement Stare
            0.55,       // Spirit Unleashed
            0.05,       // Hell Cycle
            0.05        // Hellfire Steed
    };

    private RiderMastery() {}

    /** Abilities whose step is read on its own rather than from the chain. */
    public static boolean ownStep(GemAbility ability) {
        return ability == GemAbility.HELL_CYCLE
                || ability == GemAbility.HELLFIRE_STEED;
    }

    /** Abilities excluded from the running-max chain in {@link #step}. */
    public static boolean freeStep(GemAbility ability) {
        return ownStep(ability) || ability == GemAbility.SPIRIT_UNLEASHED;
    }

    /** The player's mastery on a 0..1 scale. */
    public static float mastery(Player player) {
        // Null or creative players use damnation directly, bypassing story mode.
        if (player == null || player.isCreative()) return Rider.damnation(player);
        // Story mode: story XP mapped onto the 0..1 scale.
        if (RiderUnlocks.story(player)) return RiderUnlocks.storyXp(player) / 10000f;
        return Rider.damnation(player);
    }

    /** The step shown for an ability: the story step in story mode, the
     *  damnation step otherwise. */
    public static float shownStep(Player player, GemAbility ability) {
        return RiderUnlocks.story(player) ? RiderUnlocks.storyStep(ability) : step(ability);
    }

    /** The power tier: from story mastery in story mode, from {@link Rider#tier}
     *  otherwise. */
    public static int powerTier(Player player) {
        if (player == null || player.isCreative()) return Rider.tier(player);
        if (!RiderUnlocks.story(player)) return Rider.tier(player);
        float m = mastery(player);
        int tier = 0;
        for (int t = 1; t <= Rider.MAX_TIER; t++) {
            // The 1e-4 slack keeps float rounding from dropping a player just below a tier
            // fraction.
            if (m + 1e-4F >= Rider.FRACTIONS[t - 1]) tier = t;
        }
        return tier;
    }

    /**
     * The damnation this ability unlocks at, read live from
     * {@link RiderMovesConfig#step}. Driven by {@link #ORDER} slot; {@code 0}
     * means the move is always open.
     */
    public static float step(GemAbility ability) {
        int i = ORDER.indexOf(ability);
        // indexOf returns -1 for unlisted abilities, so they are treated as always open like slot
        // 0.
        if (i <= 0) return 0.0F; // first slot and unlisted abilities are open at 0
        if (freeStep(ability)) {
            return (float) net.minecraft.util.Mth.clamp(RiderMovesConfig.step(i), 0.0, 1.0);
        }
        // The gate is the running max up the chain, so no ability opens below
        // an earlier one.
        double s = 0.0;
        for (int k = 1; k <= i; k++) {
            // Example: steps 0.05, 0.30, 0.20 give the third ability 0.30, not 0.20.
            if (!freeStep(ORDER.get(k))) s = Math.max(s, RiderMovesConfig.step(k));
        }
        // Config values outside 0..1 are clamped, so a step never exceeds full damnation.
        return (float) net.minecraft.util.Mth.clamp(s, 0.0, 1.0);
    }

    /** Whether this ability is still locked for {@code player}. */
    public static boolean locked(Player player, GemAbility ability) {
        if (player == null || player.isCreative()) return false;
        float s = step(ability);
        // A step of 0 skips the unlock lookup entirely.
        if (s <= 0.0F) return false;
        return !RiderUnlocks.unlocked(player, ability);
    }

    /** Always {@code 0}. */
    public static int threshold(Player player, GemAbility ability) {
        return 0;
    }
}
