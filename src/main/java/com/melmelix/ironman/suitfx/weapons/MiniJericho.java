package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Mini Jericho pods. Pressing the ability starts a volley: after a short delay
 * the pods launch one at a time at a fixed cadence, each one a seeking
 * {@link MiniJerichoEntity} aimed at the player's target or aim point.
 *
 * Tier decides how many pods fire per volley and how hard each one hits.
 * The cooldown is stamped on {@code SUIT_JERICHO}.
 */
public final class MiniJericho {

    // Pods per volley, by tier.
    public static final int[] COUNT = {0, 1, 3};

    // Per-pod direct-hit / splash damage, by tier.
    public static final float[] DIRECT = {0f, 100f, 70f};
    /**
     * Arrays are indexed by tier directly, so index 0 is an unarmed placeholder; the entity clamps
     * tier to 1..2 before reading DIRECT or SPLASH.
     */
    public static final float[] SPLASH = {0f, 24f, 20f};

    public static final int SPACING = 4;          // ticks between pods in a volley
    public static final int PODS_TICKS = 30;      // how long a "pods out" state reads for
    public static final int FLAP_TICKS = 4;       // render-side panel lift before a pod clears the rack
    public static final double RANGE = 64.0;

    private MiniJericho() {}

    // {@code SUIT_JERICHO}'s cooldown scaled by the attachment tier.
    public static int cooldown(int tier) {
        return Math.round(GemAbility.SUIT_JERICHO.cooldownTicks() * Attachment.cooldownScale(tier));
    }

    // Ability state reported while pods are out (claimed) or not (ground).
    private static final int POSE_GROUND = 0;
    private static final int POSE_CLAIMED = 1;

    /**
     * One pending volley per player. left counts pods still to launch, next counts ticks to the
     * next launch, until is the server tick at which the pods-out window closes, and arm is +1 for
     * right or -1 for left.
     */
    private static final class Volley {
        int tier;
        int left;
        int next;
        int until;
        int targetId = -1;
        int arm = -1;
        Vec3 aimAt;
    }

    /**
     * Holds players whose next BOTH-side volley should launch from the right; membership toggles
     * on each such volley.
     */
    private static final Set<UUID> RIGHT_NEXT = new HashSet<>();
    private static final Map<UUID, Volley> VOLLEYS = new HashMap<>();

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_JERICHO, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return fire(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return MiniJericho.podsOut(player) ? POSE_CLAIMED : POSE_GROUND;
            }
        });
    }

    /** True while the player's current volley is still within its "pods out"
     *  window (server players only). */
    public static boolean podsOut(Player player) {
        // Non-server players always read false here, since the window is measured against the
        // server tick count.
        Volley volley = VOLLEYS.get(player.getUUID());
        return volley != null && player instanceof ServerPlayer serverPlayer
                && serverPlayer.server.getTickCount() < volley.until;
    }

    private static boolean fire(ServerPlayer player) {
        int tier = SuitWeapons.armed(player, Attachment.MINI_JERICHO);
        if (tier <= 0) {
            if (WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return false;
        }
        // A new press is refused while pods remain, but allowed once left reaches 0 even if the
        // pods-out window is still open, replacing that volley.
        if (VOLLEYS.containsKey(player.getUUID()) && VOLLEYS.get(player.getUUID()).left > 0) return false;

        var v = new Volley();
        v.tier = tier;
        // At tier 1 this is 1 pod; at tier 2 it is 3 pods.
        v.left = COUNT[tier];
        // With SPACING 4 at tier 2, pods leave on the 9th, 13th and 17th ticks after the press.
        v.next = 9; // delay before the first pod leaves the rack
        v.until = player.server.getTickCount() + PODS_TICKS;
        // Mount side decides the launch hand; BOTH alternates between volleys.
        var side = SuitRuntime.side(player, Attachment.MINI_JERICHO.id());
        if (side == Side.BOTH) {
            boolean next = RIGHT_NEXT.contains(player.getUUID());
            v.arm = next ? 1 : -1;
            if (next) RIGHT_NEXT.remove(player.getUUID());
            else RIGHT_NEXT.add(player.getUUID());
        } else {
            v.arm = side == Side.RIGHT ? 1 : -1;
        }
        LivingEntity target = SuitWeapons.aimedAt(player, RANGE);
        v.targetId = target == null ? -1 : target.getId();
        // The aim point is captured once at press, so every pod in the volley steers to the same
        // spot when no live target remains.
        v.aimAt = SuitWeapons.aim(player, RANGE);
        VOLLEYS.put(player.getUUID(), v);

        ServerLevel level = player.serverLevel();
        Vec3 pod = SuitWeapons.wristPod(player, 1.0f, v.arm);
        level.playSound(null, pod.x, pod.y, pod.z, SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 0.6f, 1.7f);
        // The cooldown starts at press, before any pod launches, and is not refunded if the volley
        // is cut short.
        ServerAbilities.startCooldown(player, GemAbility.SUIT_JERICHO, cooldown(tier));
        // Always returns false, even when a volley starts.
        return false;
    }

    /** Server tick — fires the next pod in an active volley on schedule, and
     *  keeps the "pods out" window open. */
    static void tick(ServerPlayer player) {
        Volley v = VOLLEYS.get(player.getUUID());
        if (v == null) return;
        if (v.left <= 0) {
            // A finished volley is kept until the window closes so that podsOut, fittedSide and
            // tier still report it.
            if (player.server.getTickCount() >= v.until) VOLLEYS.remove(player.getUUID());
            return;
        }
        // Pre-decrement means a volley with next = 9 launches on the 9th call.
        if (--v.next > 0) return;
        v.next = SPACING;
        v.left--;
        // Re-validate every interval, not only at press: the remaining pods
        // are dropped once the weapon is no longer armed.
        if (SuitWeapons.armed(player, Attachment.MINI_JERICHO) <= 0) {
            // Dropping the remaining count lets the entry expire via the until check on later
            // ticks instead of removing it at once.
            v.left = 0;
            return;
        }
        ServerLevel level = player.serverLevel();
        // The target is looked up again for each pod; if it has died or gone, that pod flies
        // without a target toward aimAt.
        LivingEntity target = v.targetId < 0 ? null
                : level.getEntity(v.targetId) instanceof LivingEntity l && l.isAlive() ? l : null;
        Vec3 from = SuitWeapons.wristPod(player, 1.0f, v.arm);
        // Launch slightly upward with a little random spread.
        Vec3 dir = player.getLookAngle().add(0, 0.25, 0).add(
                (player.getRandom().nextDouble() - 0.5) * 0.2, 0,
                (player.getRandom().nextDouble() - 0.5) * 0.2);
        level.addFreshEntity(MiniJerichoEntity.create(level, player, from, dir, v.tier, target, v.aimAt));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.4f, 1.9f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5f, 1.4f + player.getRandom().nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                from.x, from.y, from.z, 3, 0.08, 0.08, 0.08, 0.02);
        // The clamp is constant, giving 15, so each launch keeps the window open at least 15 ticks
        // beyond itself.
        v.until = Math.max(v.until, player.server.getTickCount() + Mth.clamp(15, 8, 30));
    }

    /** The side the pods launch from: the current volley's arm if one is
     *  active, otherwise the fitted side (LEFT unless fitted RIGHT). */
    public static Side fittedSide(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        if (v != null) return v.arm > 0 ? Side.RIGHT : Side.LEFT;
        var side = SuitRuntime.side(player, Attachment.MINI_JERICHO.id());
        return side == Side.RIGHT ? Side.RIGHT : Side.LEFT;
    }

    public static int tier(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        return v == null ? 0 : v.tier;
    }

    /**
     * Both maps are keyed by player, so entries stay until this runs or the volley expires in
     * tick.
     */
    static void forget(UUID id) {
        VOLLEYS.remove(id);
        RIGHT_NEXT.remove(id);
    }
}
