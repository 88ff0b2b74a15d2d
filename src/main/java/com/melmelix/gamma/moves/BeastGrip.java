package com.melmelix.gamma.moves;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mischief.chitauri.LeviathanEntity;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

/**
 * BRUTE's Beast Grip: lunge at the nearest part of an airborne Leviathan, latch onto it, ride along and
 * wrench it at a fixed interval. Ends on sneak, when the beast lands or stops gripping, or after a time limit.
 */
final class BeastGrip implements GammaMoves.Move {
    static final double REACH = 5.0;
    /**
     * Lunge range, scaled by the player's size: both the search box and the allowed gap to a
     * part's surface use LUNGE * size.
     */
    static final double LUNGE = 16.0;
    /**
     * Minimum dot product between the look vector and the unit direction to the part; 0.5 admits
     * parts within roughly 60 degrees of where the player looks.
     */
    static final double LUNGE_CONE = 0.5;
    static final float WRENCH = 60.0F;
    /**
     * With MAX_TICKS at 700, a full-length grip lands 50 wrenches, at t = 14, 28, … 700.
     */
    static final int WRENCH_EVERY = 14;
    /**
     * lungeT rises before this limit is checked, so the lunge steers for 26 ticks and gives up on
     * the 27th.
     */
    static final int LUNGE_TICKS = 26;
    static final int MAX_TICKS = 700;

    final LeviathanEntity beast;
    final GemAbility key;
    /**
     * Part index is retargeted every lunge tick and stays fixed once latched.
     */
    int part;
    /**
     * t counts grip ticks, lungeT counts lunge ticks, and on marks the switch from lunge to grip.
     */
    int t;
    int lungeT;
    boolean on;
    /**
     * The previous tick's anchor, so the grip can carry the player by the distance the anchor
     * moved.
     */
    Vec3 lastAnchor;

    private BeastGrip(LeviathanEntity beast, int part, GemAbility key) {
        this.beast = beast;
        this.part = part;
        this.key = key;
    }

    /**
     * Picks, among solid, airborne, hittable Leviathans, the one whose nearest part surface is
     * closest to the eye. It returns false without starting a move if none qualifies.
     */
    static boolean tryStart(ServerPlayer player, GemAbility key) {
        float size = GammaMoves.size(player);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        LeviathanEntity best = null;
        int bestPart = -1;
        double bestD = Double.MAX_VALUE;
        for (LeviathanEntity lv : player.serverLevel().getEntitiesOfClass(LeviathanEntity.class,
                player.getBoundingBox().inflate(LUNGE * size + 6.0))) {
            if (!lv.solid() || lv.grounded() || !GammaMoves.hittable(player, lv)) continue;
            int near = lv.nearestPart(eye);
            Vec3 toPart = lv.partPoint(near).subtract(eye);
            // Gap to the part's surface, clamped at zero when the eye is inside the part; a part
            // 10 away with radius 3 gives d = 7.
            double d = Math.max(0.0, toPart.length() - LeviathanEntity.partRadius(near));
            if (d > LUNGE * size) continue;
            // The cone test applies only beyond 2 * size, so a part that close can be grabbed in
            // any direction.
            if (d > 2.0 * size && toPart.normalize().dot(look) < LUNGE_CONE) continue;
            if (d < bestD) { bestD = d; best = lv; bestPart = near; }
        }
        if (best == null) return false;
        GammaMoves.start(player, new BeastGrip(best, bestPart, key));
        return true;
    }

    @Override
    public GemAbility ability() {
        return key;
    }

    /**
     * The anchor sits at 0.9 of the part's radius above its centre point.
     */
    private Vec3 anchor() {
        return beast.partPoint(part).add(0.0, LeviathanEntity.partRadius(part) * 0.9, 0.0);
    }

    @Override
    public boolean tick(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Returning true ends the move. These checks run every tick in both phases, so losing the
        // beast, a level change or the beast landing ends the lunge as well as the grip.
        if (!beast.solid() || beast.isRemoved() || beast.level() != level || beast.grounded()) return true;
        Vec3 point = anchor();
        Vec3 toBeast = point.subtract(player.position());
        double dist = toBeast.length();

        if (!on) {
            if (lungeT == 0) {
                GammaActions.play(player, BruteAction.MASS_PUNCH_DASH, 0.6F);
                GammaMoves.sound(level, player.position(), SoundEvents.RAVAGER_ATTACK, 1.4F, 0.55F);
                GammaMoves.sound(level, player.position(), SoundEvents.WIND_CHARGE_BURST, 1.3F, 0.6F);
            }
            lungeT++;
            part = beast.nearestPart(player.getEyePosition()); // retarget the nearest part while closing in
            // Latching happens within 2.6 * size of the anchor. The latch tick then falls through
            // to the grip code below, so t reaches 1 on that same tick.
            if (dist < 2.6 * GammaMoves.size(player)) {
                on = true;
                lastAnchor = point;
                GammaActions.play(player, BruteAction.CRUSH_ONE_HAND, 0.4F);
                GammaMoves.sound(level, point, SoundEvents.ANVIL_LAND, 1.4F, 0.5F);
                GammaMoves.sound(level, point, SoundEvents.RAVAGER_ROAR, 1.8F, 0.7F);
                level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 30, 0.6, 0.4, 0.6, 0.5);
                ScreenFx.shake(player, 10, 0.6F);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.gamma.beast_grip").withStyle(ChatFormatting.GREEN), true);
            } else {
                if (lungeT > LUNGE_TICKS) return true;
                // The speed is 0.7 of the distance, kept between 0.9 and 2.4, or 3.0 with apex. A
                // distance of 2 gives 1.4, and a distance of 10 gives 2.4.
                double speed = Math.min(GammaMoves.apex(player) ? 3.0 : 2.4, Math.max(0.9, dist * 0.7));
                // Dividing by the distance makes the velocity's length equal speed; the 0.001
                // floor avoids dividing by zero at the anchor.
                player.setDeltaMovement(toBeast.scale(speed / Math.max(0.001, dist)));
                player.hurtMarked = true;
                player.resetFallDistance();
                Vec3 centre = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
                level.sendParticles(ParticleTypes.CLOUD, centre.x, centre.y, centre.z, 5, 0.5, 0.6, 0.5, 0.02);
                return false;
            }
        }

        t++;
        // The beast decides whether the grip holds; if it refuses, the move ends.
        if (!beast.grip(player)) return true;
        // Since lastAnchor is set on the latch tick, the first carry is zero.
        Vec3 carry = lastAnchor == null ? Vec3.ZERO : point.subtract(lastAnchor);
        lastAnchor = point;
        // Beyond 9 blocks, the player is placed on the anchor instead of being pulled.
        if (dist > 9.0) {
            player.teleportTo(level, point.x, point.y, point.z, EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT),
                    player.getYRot(), player.getXRot());
        } else {
            // Carry plus 45% of the gap, capped at length 3. With no carry and a gap of 8, 3.6 is
            // scaled down to 3.
            Vec3 pull = carry.add(toBeast.scale(0.45));
            double len = pull.length();
            if (len > 3.0) pull = pull.scale(3.0 / len);
            player.setDeltaMovement(pull);
            player.hurtMarked = true;
        }
        player.resetFallDistance();
        // Intensity starts near 0.4 and rises by t/120, reaching 1.0 at t = 72.
        GammaActions.intensity(player, Math.min(1.0F, 0.4F + t / 120.0F));

        if (t % WRENCH_EVERY == 0) {
            GammaMoves.hit(player, beast, GammaMoves.damage(player, WRENCH)); // chips the beast's HP
            level.sendParticles(ParticleTypes.CRIT, point.x, point.y - 0.5, point.z, 16, 0.6, 0.3, 0.6, 0.4);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, point.x, point.y - 0.5, point.z, 4, 0.5, 0.2, 0.5, 0.02);
            GammaMoves.sound(level, point, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.6F, 0.5F);
            GammaMoves.sound(level, point, SoundEvents.RAVAGER_HURT, 1.6F, 0.5F);
            GammaMoves.shake(level, point, 12.0, 6, 0.3F, player, 0.2F);
        }
        // Sneaking ends the grip only after 10 grip ticks.
        return (player.isShiftKeyDown() && t > 10) || t >= MAX_TICKS;
    }

    @Override
    public void end(ServerPlayer player, boolean interrupted) {
        // Stops the current action only if it is one this move started, leaving any other action
        // running.
        BruteAction current = GammaActions.current(player);
        if (current == BruteAction.CRUSH_ONE_HAND || current == BruteAction.MASS_PUNCH_DASH) {
            GammaActions.stop(player);
        }
        // Only after an uninterrupted latched grip on a landed beast does the player get a small
        // hop forward and up.
        if (on && !interrupted && beast.grounded() && player.isAlive()) {
            Vec3 off = GammaMoves.facing(player).scale(0.6).add(0.0, 0.45, 0.0);
            player.setDeltaMovement(off);
            player.hurtMarked = true;
            player.resetFallDistance();
        }
    }
}
