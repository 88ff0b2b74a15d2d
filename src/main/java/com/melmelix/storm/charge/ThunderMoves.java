package com.melmelix.storm.charge;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Hooks through which the charge moves are supplied from outside this package.
 *
 * <p>Every hook is a no-op until an implementation is assigned.
 */
public final class ThunderMoves {

    private ThunderMoves() {}

    /** Charged hit on {@code target}. */
    @FunctionalInterface
    public interface ChargeHook {
        /**
         * Returns true when the hook handled the hit; the default returns false.
         */
        boolean hit(ThunderTier tier, ServerPlayer player, LivingEntity target, float damage);
    }

    /** Charged slam at a point. */
    @FunctionalInterface
    public interface SlamHook {
        boolean impact(ThunderTier tier, ServerPlayer player, Vec3 point, float damage);
    }

    /** Storm strike fired by the player. */
    @FunctionalInterface
    public interface StrikeHook {
        boolean fire(ThunderTier tier, ServerPlayer player, float damage);
    }

    /** Tick the Lightning Harness with {@code ticksLeft}. */
    @FunctionalInterface
    public interface HarnessHook {
        boolean tick(ThunderTier tier, ServerPlayer player, int ticksLeft);
    }

    /** Stun a target for a number of ticks. */
    @FunctionalInterface
    public interface StunHook {
        void stun(LivingEntity target, int ticks);
    }

    /** Charged-hit hook. */
    public static ChargeHook onCharge = (tier, p, target, dmg) -> false;
    /** Slam hook. */
    public static SlamHook onSlam = (tier, p, point, dmg) -> false;
    /** Storm-strike hook. */
    public static StrikeHook onStrike = (tier, p, dmg) -> false;
    /** Harness tick hook. */
    public static HarnessHook onHarness = (tier, p, left) -> false;
    /** Harness end hook. */
    public static Consumer<ServerPlayer> onHarnessEnd = p -> {};

    /**
     * The stun applied to a target. The default uses slowness, weakness and a navigation stop.
     */
    public static StunHook stun = ThunderMoves::basicStun;

    public static void basicStun(LivingEntity target, int ticks) {
        // Zero or negative ticks, or a dead target, leave the target untouched.
        if (ticks <= 0 || !target.isAlive()) return;
        // Slowness, weakness, and a nav freeze read as "stunned", and clear when it ends.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, false, false));
        // Weakness amplifier 4 is level V; the slowness above is amplifier 9, level X. Neither
        // shows particles or an icon.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 4, false, false, false));
        // Horizontal velocity drops to a tenth and vertical is kept, so a stunned target still
        // falls.
        target.setDeltaMovement(target.getDeltaMovement().multiply(0.1, 1, 0.1));
        // Marks the velocity change so the server sends it to clients.
        target.hurtMarked = true;
        if (target instanceof Mob mob) mob.getNavigation().stop();
    }

    // ───────────────────────────────── God Mode ─────────────────────────────────

    /** Decides whether a player has God Mode; nobody does by default. */
    private static Predicate<Player> godMode = p -> false;

    /**
     * A null player never has God Mode, whatever predicate is installed.
     */
    public static boolean godMode(Player p) {
        return p != null && godMode.test(p);
    }

    /** Installs the God Mode predicate; null resets it to "never". */
    public static void setGodMode(Predicate<Player> test) {
        // A null test is replaced rather than stored, so godMode never throws on a null predicate.
        godMode = test == null ? p -> false : test;
    }
}
