/*
 * Moves the local player along a scripted escape on the client. escape() arms phase 0 (hover in
 * place) or phase 1 (arc) starting from the player's current position; code 2 cancels, and reset()
 * simply switches it off. While a phase is active, the player-tick handler overrides gravity and
 * velocity on every tick, steering toward points on a curve through apex to dest. The FOV handler
 * reads the same static phase and tick counters to swell the view and let it settle.
 */
package com.melmelix.mystic.cloak.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Takes full control of the local player for the escape arc and adds an FOV punch
 *  while it flies. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CloakEscapeClient {
    private CloakEscapeClient() {}

    private static int phase = -1; // -1 off, 0 abduct (hover), 1 jump (arc)
    private static int tick, ticks;
    private static Vec3 from, apex, dest;
    private static float fov = 1f;

    static boolean active() {
        return phase == 0 || phase == 1;
    }

    static void escape(int p, Vec3 d, Vec3 a, int dur) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null) return;
        // Cancelling restores gravity only if a phase was running, keeps 20% of horizontal speed
        // and zeroes vertical speed.
        if (p == 2) { // cancel
            if (active()) {
                self.setNoGravity(false);
                self.setDeltaMovement(self.getDeltaMovement().multiply(0.2, 0, 0.2));
            }
            phase = -1;
            return;
        }
        phase = p;
        dest = d;
        apex = a;
        // Clamped to at least 1 so the tick / ticks divisions never divide by zero; from is
        // captured here so the arc begins where the player stands.
        ticks = Math.max(1, dur);
        tick = 0;
        from = self.position();
    }

    static void reset() {
        phase = -1;
    }

    /** Smooth 0→1 ease for the jump arc. */
    private static float ease(float u) {
        u = Math.max(0f, Math.min(1f, u));
        return 0.5f - 0.5f * (float) Math.cos(Math.PI * u);
    }

    /**
     * Quadratic Bezier whose control point makes the curve pass through apex at u = 0.5, since
     * 0.25·from + 0.5·(2·apex − mid) + 0.25·dest = apex.
     */
    private static Vec3 at(float u) {
        Vec3 mid = from.add(dest).scale(0.5);
        Vec3 ctrl = apex.scale(2.0).subtract(mid);
        float s = 1 - u;
        return from.scale(s * s).add(ctrl.scale(2 * s * u)).add(dest.scale(u * u));
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer p) || !active()) return;
        // full control: no self-gravity, no flight abilities, overriding velocity each tick
        p.getAbilities().flying = false;
        p.setNoGravity(true);
        p.fallDistance = 0f;
        p.setSprinting(false);
        if (phase == 0) { // abduction: hover in place
            p.setDeltaMovement(0, 0, 0);
            return;
        }
        tick++;
        // Samples one tick ahead so this tick's velocity lands on the next point; for example
        // ticks 20 and tick 10 give ease(0.55) ≈ 0.58.
        float u = ease((tick + 1f) / ticks);
        Vec3 goal = (tick >= ticks) ? dest : at(u);
        Vec3 vel = goal.subtract(p.position());
        double cap = 4.0;
        // Caps the correction at 4 blocks per tick so a far-off goal cannot fling the player.
        if (vel.length() > cap) vel = vel.normalize().scale(cap);
        p.setDeltaMovement(vel);
        // Phase stays 1 after the arc, so from 40 ticks past the end the player is held motionless
        // until cancelled or reset.
        if (tick > ticks + 40) // stop well past the end of the arc
            p.setDeltaMovement(0, 0, 0);
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getPlayer() != mc.player) return;
        float target = 1f;
        if (phase == 1 && tick < ticks)       // launch punch, settles over the arc
            target = 1f + 0.18f * (float) Math.sin(Math.PI * tick / ticks);
        // Eases the multiplier 15% toward the target on each FOV event, so it lags the punch (peak
        // 1.18 half way through the arc) and decays back toward 1.
        fov += (target - fov) * 0.15f;
        if (Math.abs(fov - 1f) > 0.002f)
            event.setNewFovModifier(event.getNewFovModifier() * fov);
    }
}
