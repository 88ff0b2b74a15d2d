package com.melmelix.vibranium.client;

import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.vibranium.ShieldCharge;
import com.melmelix.vibranium.ShieldNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the shield charge: starts a run on a sprint press while the
 * shield is raised, or when the server says so, and drives the player's
 * horizontal motion every tick until the run ends.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShieldChargeClient {

    /**
     * Client-only state for the single local player; it is never synced by itself.
     */
    private static boolean charging;
    /** The run was started by the server rather than by a local press. */
    private static boolean bar;
    private static Vec3 dir;
    /** Horizontal distance still to run. */
    private static double left;
    /**
     * Placeholder until begin sets the run speed.
     */
    private static double speed = 0.78;
    private static int ticks;
    /** Position at the previous tick, used to count the distance actually moved. */
    private static Vec3 last;

    /** Game time before which a new charge can't be started. */
    private static long cooldownUntil;

    private ShieldChargeClient() {}

    /**
     * The server's ruling: a run at the given speed, or an end to the current one.
     */
    public static void accept(Boolean on, Float runSpeed) {
        // An end from the server is not echoed back, so end(false).
        if (!on) {
            end(false);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        // Fall back to the body's yaw when looking straight up or down.
        Vec3 look = ShieldCharge.flat(player.getLookAngle());
        if (look == null) {
            look = ShieldCharge.flat(Vec3.directionFromRotation(0.0F, player.getYRot()));
        }
        if (look == null) {
            return;
        }
        // A missing or non-positive speed from the server falls back to the locally computed
        // speed.
        begin(player, look, true, runSpeed != null && !(runSpeed <= 0.0F) ? runSpeed : ShieldCharge.speed(player));
    }

    private static void begin(final LocalPlayer player, final Vec3 heading, final boolean fromBar, final double runSpeed) {
        charging = true;
        bar = fromBar;
        dir = heading;
        speed = runSpeed;
        // Every run is 50 blocks of horizontal distance at most, whatever its speed.
        left = 50.0;
        ticks = 0;
        last = player.position();
    }

    private static void end(boolean tell) {
        // Repeated ends are ignored, so the cooldown is set only once per run.
        if (!charging) {
            return;
        }
        charging = false;
        bar = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // 30 ticks must pass after any end before a new local charge can start.
            cooldownUntil = mc.level.getGameTime() + 30L;
        }
        if (mc.player != null) {
            SoldierAnims.stopLocal(mc.player, SoldierMove.CHARGE);
        }
        // Only tell the server when the end was decided here.
        if (tell) {
            PacketDistributor.sendToServer(new ShieldNetwork.Charge(false));
        }
    }

    public static boolean charging() {
        return charging;
    }

    /** Starts a charge on a sprint press while the shield is raised. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        boolean pressed = false;
        // All queued sprint clicks are drained every tick, even when no charge starts, so a stale
        // press can't fire one later.
        while (mc.options.keySprint.consumeClick()) {
            pressed = true;
        }
        if (player == null || mc.level == null) {
            // Leaving the world drops the run without cooldown or packet.
            charging = false;
            return;
        }
        if (charging || !pressed) {
            return;
        }
        if (mc.screen != null || !ShieldCharge.raising(player) || player.isPassenger() || player.isSpectator() || SoldierMoves.locked(player)) {
            return;
        }
        if (!ShieldCharge.allowed(player)) {
            return;
        }
        if (mc.level.getGameTime() < cooldownUntil) {
            return;
        }
        Vec3 heading = ShieldCharge.flat(player.getLookAngle());
        if (heading == null) {
            return;
        }
        begin(player, heading, false, ShieldCharge.speed(player));
        // The run starts locally at once and the server is told afterwards; a later ruling can
        // still end it.
        PacketDistributor.sendToServer(new ShieldNetwork.Charge(true));
        // Animation length: the time the run needs at this speed plus a few ticks, capped at 90.
        SoldierAnims.playLocal(player, SoldierMove.CHARGE, Math.min(90,
                (int) Math.ceil(50.0 / speed) + 4));
    }

    /** Drives the run: sets the horizontal velocity each tick, keeping the vertical one. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        // Only the local player is driven; other players' ticks pass through.
        if (!charging || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        LocalPlayer player = (LocalPlayer) event.getEntity();
        // A server-started run only needs the shield in hand; a local one needs it still raised.
        if (!player.isAlive() || !(bar ? ShieldCharge.holding(player) : ShieldCharge.raising(player)) || player.isPassenger()) {
            end(true);
            return;
        }
        // Hard cap of 90 ticks, matching the animation cap.
        if (++ticks > 90) {
            end(true);
            return;
        }
        // Distance covered since the last tick, horizontally.
        Vec3 at = player.position();
        left -= new Vec3(at.x - last.x, 0.0, at.z - last.z).length();
        last = at;
        // A server-started run steers a third as much per tick as a local one (0.015 vs 0.045).
        dir = ShieldCharge.turn(dir, player.getLookAngle(), bar ? 0.015 : 0.045);
        if (left <= 0.0) {
            end(true);
            return;
        }
        // Stop as soon as a wall is ahead.
        if (ticks > 2 && ShieldCharge.wallAhead(player, dir)) {
            // A wall stop is not sent to the server.
            end(false);
            return;
        }
        Vec3 motion = player.getDeltaMovement();
        // Speed ramps up from start: tick 1 gives 0.65, tick 2 0.85, and from tick 3 on it is full
        // speed.
        double step = speed * Math.min(1.0, 0.45 + 0.20 * ticks);
        player.setDeltaMovement(dir.x * step, motion.y, dir.z * step);
    }
}
