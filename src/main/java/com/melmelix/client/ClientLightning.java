package com.melmelix.client;

import com.melmelix.storm.StormbreakerItem;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the lightning charge. Keeps the set of charged players and spawns spark, glow
 * and arc particles around each of them every tick, plus around a held Stormbreaker's head.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientLightning {

    /**
     * Static-only holder; the charged set is cleared on logout.
     */
    private ClientLightning() {}

    /** entity id → charged. */
    private static final Map<Integer, Boolean> CHARGED = new HashMap<>();

    /**
     * Apply a state update. {@code activated} turns the charge on or off for the entity;
     * {@code strike} (only with {@code activated}) also plays a one-shot particle burst.
     */
    public static void set(int entityId, boolean activated, boolean strike) {
        // strike is ignored when activated is false.
        if (activated) {
            CHARGED.put(entityId, Boolean.TRUE);
            if (strike) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The burst is only played for a player that is already loaded; an unknown id
                // still gets marked as charged.
                if (mc.level != null && mc.level.getEntity(entityId) instanceof net.minecraft.world.entity.player.Player p)
                    burst(mc.level, p);
            }
        } else {
            CHARGED.remove(entityId);
        }
    }

    public static boolean isCharged(net.minecraft.world.entity.Entity entity) {
        // Entries for ids that now belong to non-players read as uncharged.
        return entity instanceof net.minecraft.world.entity.player.Player
                && CHARGED.containsKey(entity.getId());
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        CHARGED.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        // Skipped while paused so particles do not pile up behind the pause screen.
        if (level == null || CHARGED.isEmpty() || mc.isPaused()) return;

        for (Integer id : CHARGED.keySet()) {
            // Ids of entities not loaded, or not players, are skipped but kept so they resume once
            // loaded.
            if (!(level.getEntity(id) instanceof net.minecraft.world.entity.player.Player player)) continue;
            if (player.isInvisible()) continue;
            // the local player in first person gets particles kept below the camera
            boolean self = player == mc.player
                    && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON;
            // Keeping first-person particles low keeps them out of the camera's view.
            ambient(level, player, self);
        }
    }

    // ---- ambient charge ----------------------------------------------------------------------

    /** Per-tick sparks, glow dust and occasional arcs around the player. In {@code focused}
     *  (first-person self) mode they only reach 55% of the body height. */
    private static void ambient(net.minecraft.client.multiplayer.ClientLevel level,
                                net.minecraft.world.entity.player.Player player, boolean focused) {
        net.minecraft.util.RandomSource r = level.random;
        // Example: with a 1.8 body height, focused particles reach at most 0.99 above the feet.
        double top = focused ? player.getBbHeight() * 0.55 : player.getBbHeight();
        for (int i = 0; i < 2; i++) {
            net.minecraft.world.phys.Vec3 p = bodyPoint(player, r, top);
            level.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    p.x, p.y, p.z, r.nextGaussian() * 0.05, r.nextGaussian() * 0.05, r.nextGaussian() * 0.05);
        }
        if (r.nextFloat() < 0.4f) {
            net.minecraft.world.phys.Vec3 p = bodyPoint(player, r, top);
            level.addParticle(LightningColours.lightningMode().glowDust, p.x, p.y, p.z, 0, 0.01, 0);
        }
        if (r.nextFloat() < 0.18f) {
            arc(level, bodyPoint(player, r, top), r, 5, 0.17);
        }
        // a held Stormbreaker sparks and arcs at its head
        net.minecraft.world.phys.Vec3 head = stormbreakerHead(player);
        if (head != null) {
            for (int i = 0; i < 2; i++)
                level.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        head.x + r.nextGaussian() * 0.18, head.y + r.nextGaussian() * 0.15, head.z + r.nextGaussian() * 0.18,
                        r.nextGaussian() * 0.04, r.nextGaussian() * 0.04, r.nextGaussian() * 0.04);
            if (r.nextFloat() < 0.3f) arc(level, head, r, 4, 0.14);
        }
    }

    /** One-shot burst of fast sparks and arcs over the whole body. */
    private static void burst(net.minecraft.client.multiplayer.ClientLevel level,
                              net.minecraft.world.entity.player.Player player) {
        net.minecraft.util.RandomSource r = level.random;
        for (int i = 0; i < 60; i++) {
            net.minecraft.world.phys.Vec3 p = bodyPoint(player, r, player.getBbHeight());
            level.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    p.x, p.y, p.z, r.nextGaussian() * 0.25, r.nextGaussian() * 0.25, r.nextGaussian() * 0.25);
        }
        for (int i = 0; i < 10; i++) arc(level, bodyPoint(player, r, player.getBbHeight()), r, 8, 0.22);
    }

    // ---- arc forms ---------------------------------------------------------------------------

    /**
     * A jittered zig-zag of {@code segments} short steps drawn with arc dust; skipped entirely
     * under low performance mode.
     */
    private static void arc(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.phys.Vec3 start,
                            net.minecraft.util.RandomSource r, int segments, double step) {
        // Checked first so the dust colour lookup and random draws are skipped as well.
        if (LowPerf.on()) return;
        net.minecraft.core.particles.DustParticleOptions dust =
                LightningColours.lightningMode().arcDust;
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian()).normalize();
        net.minecraft.world.phys.Vec3 p = start;
        for (int s = 0; s < segments; s++) {
            // the next corner: the base direction nudged by a random kink, scaled to the step length
            net.minecraft.world.phys.Vec3 jitter = new net.minecraft.world.phys.Vec3(
                    r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).scale(0.6);
            // The direction is normalized again after the jitter so every segment has length step.
            net.minecraft.world.phys.Vec3 next = p.add(dir.add(jitter).normalize().scale(step));
            // a few points along the segment so it reads as a stroke, not a single sprite
            for (int k = 0; k < 3; k++) {
                // k runs 0..2, so the end point is drawn as the first point of the next segment;
                // the final end is never drawn.
                net.minecraft.world.phys.Vec3 q = p.lerp(next, k / 3.0);
                level.addParticle(dust, q.x, q.y, q.z, 0, 0, 0);
            }
            p = next;
        }
    }

    /** A random point within a box around the player's body, from the feet up to {@code top}. */
    private static net.minecraft.world.phys.Vec3 bodyPoint(net.minecraft.world.entity.player.Player player,
                                                           net.minecraft.util.RandomSource r, double top) {
        // The box reaches 0.6 of the width to each side: for width 0.6 that is ±0.36, slightly
        // wider than the hitbox.
        double w = player.getBbWidth() * 0.6;
        return new net.minecraft.world.phys.Vec3(
                player.getX() + (r.nextDouble() - 0.5) * 2 * w,
                player.getY() + r.nextDouble() * top,
                player.getZ() + (r.nextDouble() - 0.5) * 2 * w);
    }

    /** Approximate world position of a held Stormbreaker's head — to the holding side and a bit
     *  forward at chest height — or null when the player holds none. */
    private static net.minecraft.world.phys.Vec3 stormbreakerHead(net.minecraft.world.entity.player.Player player) {
        boolean main = player.getMainHandItem().getItem() instanceof StormbreakerItem;
        boolean off = player.getOffhandItem().getItem() instanceof StormbreakerItem;
        if (!main && !off) return null;
        // true when the Stormbreaker is in the right hand: main hand on a right-handed player, or
        // the off hand on a left-handed one.
        boolean right = main == (player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
        double yaw = Math.toRadians(player.yBodyRot);
        // Yaw is in degrees, with 0 facing +Z, so forward is (-sin, 0, cos).
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-Math.cos(yaw), 0, -Math.sin(yaw))
                .scale(right ? 1.0 : -1.0);
        // The head sits 0.4 to the side, 0.55 forward and 1.45 up from the feet; this is a fixed
        // estimate, not the rendered item position.
        return player.position().add(side.scale(0.4)).add(forward.scale(0.55)).add(0, 1.45, 0);
    }

}
