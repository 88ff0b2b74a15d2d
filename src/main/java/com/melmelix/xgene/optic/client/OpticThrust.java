package com.melmelix.xgene.optic.client;

import com.melmelix.xgene.optic.OpticBeam;
import com.melmelix.xgene.optic.OpticOutput;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Thruster controller — pushes the local player away from where the beam
 * points while thrust is held.
 *
 * <p>Fall damage is reset for a short grace period after each push. When an
 * overheat ends a push in mid-air, a landing window opens in which the fall
 * is eased and fall distance is reset until the player lands. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OpticThrust {

    /** Base acceleration, blocks/tick². */
    static final double ACCEL = 0.20;
    /** Speed the push builds toward, blocks/tick, at output 1. */
    static final double VMAX = 0.80;
    /** Fraction of the 80-block span at which thrust starts to fade. */
    static final double FADE_FROM = 0.72;
    /** Share of the way to the target velocity closed each tick. */
    static final double SMOOTH = 0.35;
    /** Upper bound of the per-tick correction factor. */
    static final double BRAKE = 2.20;

    /** Kick away from the look direction on lighting at full output,
     * blocks/tick. */
    static final double KICK = 0.45;
    /** Fall speed the landing window eases toward, blocks/tick. */
    static final double EASE_FALL = 0.32;

    /** Length of the landing window, in ticks. */
    static final int LANDING = 600;

    /** Thrust velocity, smoothed — what is added to the player each tick. */
    private static Vec3 thrust = Vec3.ZERO;
    /** Ticks of fall protection left after the last push. */
    private static int grace;
    /** Ticks left in the landing window. */
    private static int landing;
    /** The level lit last tick — zero while off, so re-lighting kicks again. */
    private static int lastLevel;
    /** True only on a tick that actually pushed. Set by {@link #onPlayerTick}
     * and read by {@link #overheated}. */
    private static boolean pushing;

    private OpticThrust() {}

    /** Full thrust out to 57.6 blocks, easing to nothing by 80. */
    static double fade(double gap) {
        // 0.72 of 80 puts the fade start at 57.6 blocks, so at 68.8 blocks smooth gets 0.5.
        double from = FADE_FROM * 80.0;
        return 1 - OpticDraw.smooth((float) ((gap - from)
                / (80.0 - from)));
    }

    // ---- Thrust ------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player p = event.getEntity();
        if (!p.level().isClientSide()) return;
        // Only the local player is driven; other clients' players also tick here and must be left
        // alone.
        if (p != Minecraft.getInstance().player) return;

        int level = OpticClient.selfThrust();
        // Vehicles, spectating, elytra and creative flight all move the player their own way, so
        // thrust yields to them.
        boolean on = level > 0 && !p.isPassenger() && !p.isSpectator()
                && !p.isFallFlying()
                && !(p.getAbilities().flying && p.isCreative());

        Vec3 want = Vec3.ZERO;

        // Survival flight would hold the player still; drop it while thrusting
        // or protected.
        if ((on || grace > 0 || landing > 0) && p.getAbilities().flying && !p.isCreative()
                && !p.isSpectator()) {
            // Turned off before the kick check below, so a survival flier still gets the lighting
            // kick.
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }

        float mult = on ? OpticOutput.thrust(level) : 1;

        // Only on the tick thrust lights; lastLevel is 0 while off so each relight kicks again.
        // Level 1 gives no kick.
        if (on && lastLevel == 0 && level > 1
                && !p.getAbilities().flying) {
            Vec3 look = p.getLookAngle();
            // Kick scales linearly, e.g. 0.45 * 4 / 9 = 0.2 at level 5.
            double kick = KICK * (level - 1) / 9.0;
            // No downward kick while grounded and looking up, and the vertical part is cut to 60%.
            p.push(-look.x * kick,
                    look.y > 0 && p.onGround() ? 0 : -look.y * kick * 0.6,
                    -look.z * kick);
        }

        lastLevel = on ? level : 0;
        pushing = false;
        if (on) {
            // Active thrust closes any landing window; the grace counter protects instead.
            landing = 0;
            Vec3 eye = p.getEyePosition();
            Vec3 target = OpticBeam.end(p, 1F);
            // When the beam is spent no force is wanted, so thrust eases down through the lerp
            // below rather than stopping at once.
            if (!OpticBeam.spent(p, target, 1F)) {
                Vec3 dir = p.getLookAngle().scale(-1);
                want = dir.scale(ACCEL * mult * fade(target.distanceTo(eye)));
                grace = 40;
                pushing = true;
            }
        }

        // Closing 35% of the gap each tick ramps thrust up and down over several ticks.
        thrust = thrust.lerp(want, SMOOTH);
        double speed = thrust.length();
        if (speed < 1.0E-4) {
            // Settled: park it, rather than carry a drift residue forever.
            thrust = Vec3.ZERO;
        } else {
            Vec3 dir = thrust.scale(1 / speed);
            Vec3 vel = p.getDeltaMovement();
            double along = vel.dot(dir);
            // Higher output raises the speed the push builds toward.
            double limit = VMAX * (1 + 0.5 * (mult - 1));
            // The push weakens as speed along it nears the limit, and strengthens up to 2.2x when
            // moving against it, e.g. against a fall.
            double brake = Mth.clamp(1 - along / limit, 0, BRAKE);
            p.setDeltaMovement(vel.add(dir.scale(speed * brake)));
            // An upward push lifts the player off the ground.
            if (dir.y > 0.2 && p.onGround()) p.setOnGround(false);
        }

        // ---- Landing window ----------------------------------------------
        // On the ground, in water, mounted, spectating or gliding, it closes
        // outright.
        if (landing > 0) {
            if (p.onGround() || p.isInWater() || p.isPassenger()
                    || p.isSpectator() || p.isFallFlying()) {
                landing = 0;
            } else {
                // At most 600 ticks; a fall that long stops being eased.
                landing--;
                // Ease a fast fall toward EASE_FALL; a gentler fall is left alone.
                Vec3 vel = p.getDeltaMovement();
                if (vel.y < -EASE_FALL) {
                    // Horizontal speed is damped by 10% a tick too while easing.
                    p.setDeltaMovement(vel.x * 0.9,
                            Mth.lerp(SMOOTH, vel.y, -EASE_FALL), vel.z * 0.9);
                }
                p.resetFallDistance();
            }
        }

        if (grace > 0) {
            grace--;
            p.resetFallDistance();
        }
    }

    /** Whether the local player actually pushed this tick. */
    static boolean pushing() { return pushing; }

    /** Opens the landing window when an overheat cuts off a push while the
     * player is airborne, out of water and not mounted. */
    static void overheated(Player p) {
        if (p.onGround() || p.isInWater() || p.isPassenger()) return;
        // Opens only if the player was pushing or still inside grace; an overheat long after the
        // last push does nothing.
        if (grace > 0 || pushing) landing = LANDING;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Static state outlives the connection, so all of it is cleared for the next session.
        OpticThrust.thrust = Vec3.ZERO;
        grace = 0;
        landing = 0;
        lastLevel = 0;
        pushing = false;
    }
}
