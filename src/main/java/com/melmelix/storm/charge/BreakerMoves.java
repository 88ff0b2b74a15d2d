package com.melmelix.storm.charge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Replaceable hooks for the hammer's moves. Each hook defaults to doing nothing and
 * returning {@code false}; a hook returns {@code true} when it handled the move.
 */
public final class BreakerMoves {

    private BreakerMoves() {}

    /** Decides which players count as being in god mode; nobody by default. */
    private static java.util.function.Predicate<Player> godMode = p -> false;

    public static boolean godMode(Player player) {
        // A null player is never in god mode, and the predicate is never called with null.
        return player != null && godMode.test(player);
    }

    public static void setGodMode(java.util.function.Predicate<Player> test) {
        // Passing null restores the default, so godMode never holds null.
        godMode = test == null ? p -> false : test;
    }

    /** Thunder tier for the player: OVERCHARGE in god mode, otherwise GOD. */
    public static ThunderTier tier(Player player) {
        return godMode(player) ? ThunderTier.OVERCHARGE : ThunderTier.GOD;
    }

    /** Charged strike. */
    public static StrikeHook onStrike = (player, charge) -> false;

    /**
     * Charged cleave.
     *
     * @param dir the aim direction
     */
    public static CleaveHook onCleave = (player, dir, charge) -> false;

    /** Start of an orbit. */
    public static OrbitHook onOrbit = p -> false;

    /** Each tick of an orbit. */
    public static OrbitTickHook onOrbitTick = (p, axe, ticks) -> false;

    /** Ground slam. */
    public static SlamHook onSlam = (p, center, half) -> false;

    @FunctionalInterface
    public interface StrikeHook { boolean fire(ServerPlayer player, float charge); }

    @FunctionalInterface
    public interface CleaveHook { boolean cleave(ServerPlayer player, net.minecraft.world.phys.Vec3 dir, float charge); }

    @FunctionalInterface
    public interface OrbitHook { boolean start(ServerPlayer player); }

    @FunctionalInterface
    public interface OrbitTickHook { boolean tick(ServerPlayer player, net.minecraft.world.entity.Entity axe, int ticks); }

    @FunctionalInterface
    public interface SlamHook { boolean impact(ServerPlayer player, net.minecraft.world.phys.Vec3 center, float charge); }
}
