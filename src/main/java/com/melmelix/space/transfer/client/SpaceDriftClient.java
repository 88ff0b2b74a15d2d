package com.melmelix.space.transfer.client;

import com.melmelix.client.flight.FlightClient;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.space.site.SpaceSites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The local player's drift in open space: the vanilla air drag applied during
 * the movement tick is undone, and the velocity mostly carries over from the
 * previous tick, with input only partly steering it.
 *
 * <p>Airborne only. On a collision the blocked components are taken as the
 * movement tick left them.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SpaceDriftClient {

    /**
     * KEEP stands in for air drag. After five seconds of unsteered drift, 0.9985^100 is about 0.86
     * of the speed left.
     */
    static final double KEEP = 0.9985;       // how much of last tick's velocity survives
    static final double PUSH = 0.35;         // how much of this tick's change is kept
    static final double NUDGE_CAP = 0.6;     // speed the pushes may raise you to
    static final double UP_NUDGE = 0.006;    // vertical nudge from jump / sneak
    /**
     * Vanilla's per-tick drag factors, divided back out below to recover the velocity before drag.
     */
    private static final double AIR_H = 0.91, AIR_V = 0.98;
    private static final double GLIDE_H = 0.99, GLIDE_V = 0.98;

    // Velocity at the start of the player's tick, held until the end of it.
    private static Vec3 before;

    private SpaceDriftClient() {
    }

    private static boolean drifting(LocalPlayer p) {
        return SpaceSites.open(p) && p.isAlive() && !p.isSpectator() && !p.getAbilities().flying
                && !p.isPassenger() && !p.onGround() && !p.isInWater()
                // Each of these controls the velocity itself.
                && !FlightClient.flying(p) && !SuitFlight.flying(p);
    }

    @SubscribeEvent
    public static void onPre(PlayerTickEvent.Pre event) {
        // before is set for the local player only. The null branch clears any stale value, and
        // onPost also nulls it, so one tick cannot leak into the next.
        before = event.getEntity() == Minecraft.getInstance().player
                && event.getEntity() instanceof LocalPlayer p && drifting(p)
                ? p.getDeltaMovement() : null;
    }

    @SubscribeEvent
    public static void onPost(PlayerTickEvent.Post event) {
        Vec3 v0 = before;
        before = null;
        if (v0 == null || event.getEntity() != Minecraft.getInstance().player
                || !(event.getEntity() instanceof LocalPlayer p) || !drifting(p)) return;

        Vec3 after = p.getDeltaMovement();

        if (p.isFallFlying()) {
            // While gliding, only the drag is swapped for KEEP; input goes through the vanilla
            // glide and is not blended.
            p.setDeltaMovement(after.x / GLIDE_H * KEEP, after.y / GLIDE_V * KEEP, after.z / GLIDE_H * KEEP);
            return;
        }

        // Undo the air drag, except on components blocked by a collision.
        double ux = p.horizontalCollision ? after.x : after.x / AIR_H;
        double uz = p.horizontalCollision ? after.z : after.z / AIR_H;
        Vec3 undone = new Vec3(ux, p.verticalCollision ? after.y : after.y / AIR_V, uz);

        // Only 35% of this tick's input and gravity change is kept. If undone.x rose by 0.1 over
        // v0.x, the x speed changes by only 0.035.
        double nx = PUSH * (undone.x - v0.x);
        double ny = PUSH * (undone.y - v0.y);
        double nz = PUSH * (undone.z - v0.z);
        double up = p.input == null ? 0.0 : p.input.jumping ? UP_NUDGE : p.input.shiftKeyDown ? -UP_NUDGE : 0.0;

        Vec3 v = new Vec3(v0.x * KEEP + nx, v0.y * KEEP + ny + up, v0.z * KEEP + nz);

        // Blocked components keep what the collision left.
        if (p.horizontalCollision) v = new Vec3(undone.x, v.y, undone.z);
        if (p.verticalCollision) v = new Vec3(v.x, undone.y, v.z);

        // Pushes may add speed up to 0.6 blocks per tick, but a faster entry speed is never cut
        // below its own value.
        double cap = Math.max(v0.length(), NUDGE_CAP);
        double len = v.length();
        if (len > cap && len > 1e-6) v = v.scale(cap / len);

        p.setDeltaMovement(v);
    }
}
