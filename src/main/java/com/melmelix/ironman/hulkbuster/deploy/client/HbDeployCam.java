package com.melmelix.ironman.hulkbuster.deploy.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.ironman.hulkbuster.deploy.HbDropPodEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side cinematic camera for the drop pod sequence: a fixed track of
 * shots relative to the pod, with input locked and a letterbox drawn while
 * it plays.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbDeployCam {

    private HbDeployCam() {}

    /** Each shot: {t0, t1, fromStart xyz, fromEnd xyz, atStart xyz, atEnd xyz}, body-local.
        Shots with t1 < 0 orbit: the from values are {angle, radius, y} in degrees and blocks. */
    private static final float[][] SHOTS = {
            {0f, 16f, -3.2f, 1.3f, -7.2f, -2f, 1.9f, -5.6f, 0f, 1.2f, -1f, 0f, 2f, 0f},
            {16f, -38f, 35f, 4.6f, 0.9f, 75f, 4.2f, 1.3f, 0f, 1.2f, 0f, 0f, 1.6f, 0f},
            {38f, 62f, -2.4f, 5.8f, -6.8f, -1.6f, 5.0f, -6.0f, 0f, 4.2f, 0f, 0f, 3.4f, 0f},
            {62f, 76f, 2.4f, 4.8f, 5.0f, 1.7f, 4.3f, 4.1f, 0f, 3.3f, 0.5f, 0f, 3.2f, 0.4f},
            {76f, -94f, -40f, 7.2f, 3.0f, 15f, 6.6f, 3.0f, 0f, 2.9f, 0f, 0f, 2.9f, 0f},
            {94f, 116f, 0.7f, 4.7f, -3.2f, 0.3f, 4.35f, -2.5f, 0f, 4.15f, -0.1f, 0f, 4.1f, -0.1f},
            {116f, 128f, 0.25f, 3.35f, -2.3f, 0.05f, 3.25f, -1.55f, 0f, 3.19f, -0.3f, 0f, 3.19f, -0.3f},
            {128f, 140f, -2.6f, 1.2f, -6.4f, -2.2f, 1.6f, -7.4f, 0f, 3f, 0f, 0f, 3.3f, 0f}};

    private static HbDropPodEntity pod;

    /** The drop pod this client rides: the vehicle, else a nearby pod whose rider id is this player. */
    private static HbDropPodEntity find(Minecraft mc) {
        LocalPlayer me = mc.player;
        if (me == null || mc.level == null) return null;
        if (me.getVehicle() instanceof HbDropPodEntity p) return p;
        // A fallback for when the vehicle link has not synced yet; it only searches within 12
        // blocks of the player.
        for (HbDropPodEntity candidate : mc.level.getEntitiesOfClass(
                HbDropPodEntity.class,
                new AABB(me.blockPosition()).inflate(12)))
            if (candidate.riderId() == me.getId()) return candidate;
        return null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Refreshed every client tick; every other handler here reads this cached pod.
        pod = find(Minecraft.getInstance());
    }

    /** True while the pod is climbing, assembling or powering up. */
    public static boolean playing() {
        HbDropPodEntity p = pod;
        if (p == null || p.isRemoved()) return false;
        HbDropPodEntity.State s = p.state();
        return s == HbDropPodEntity.State.CLIMB
                || s == HbDropPodEntity.State.ASSEMBLE
                || s == HbDropPodEntity.State.POWER;
    }

    /** Sequence time across all states, offsetting each state's own clock. */
    private static float tau(HbDropPodEntity p, float partial) {
        float t = p.time(partial);
        return switch (p.state()) {
            case CLIMB -> t;
            // The offsets line up with the shot table: climb covers 0–16, assembly starts at 16
            // and power at 116.
            case ASSEMBLE -> 16f + t;
            default -> 116f + t;
        };
    }

    /** Camera eye and look for the current frame, or null outside the sequence. */
    public static ForgeCamera.Shot shot(float partial) {
        if (!playing()) return null;
        HbDropPodEntity p = pod;
        float tau = tau(p, partial);
        // If tau falls outside every shot, the last shot is held.
        float[] s = SHOTS[SHOTS.length - 1];
        for (float[] c : SHOTS)
            if (tau >= c[0] && tau < Math.abs(c[1])) {
                s = c;
                break;
            }
        float len = Math.abs(s[1]) - s[0];
        float k = smooth(Mth.clamp((tau - s[0]) / len, 0f, 1f));
        Vec3 from;
        if (s[1] < 0f) {
            // orbit: angle, radius and height drift start->end
            double deg = Math.toRadians(Mth.lerp(k, s[2], s[5]));
            float r = Mth.lerp(k, s[3], s[6]);
            float y = Mth.lerp(k, s[4], s[7]);
            from = new Vec3(Math.sin(deg) * r, y,
                    -Math.cos(deg) * r);
        } else
            from = new Vec3(Mth.lerp(k, s[2], s[5]), Mth.lerp(k, s[3], s[6]),
                    Mth.lerp(k, s[4], s[7]));
        Vec3 at = new Vec3(Mth.lerp(k, s[8], s[11]), Mth.lerp(k, s[9], s[12]),
                Mth.lerp(k, s[10], s[13]));
        Vec3 wFrom = p.world(from.x, from.y, from.z);
        Vec3 wAt = p.world(at.x, at.y, at.z);
        // Moved before the shake is added, so the shake itself can still nudge the eye slightly
        // into blocks.
        wFrom = clear(p, wAt, wFrom); // never in geometry
        float shake = shake(p, tau);
        if (shake > 0f) {
            float time = tau * 2.7f;
            wFrom = wFrom.add(
                    Mth.sin(time * 7.1f) * shake * 0.12,
                    Mth.sin(time * 9.3f + 1f) * shake * 0.1,
                    Mth.sin(time * 6.2f + 2f) * shake * 0.12);
        }
        return look(wFrom, wAt);
    }

    /** Shake envelope: decays after each piece locks (torso strongest) and after the flare. */
    private static float shake(HbDropPodEntity p, float tau) {
        float best = 0f;
        // Piece lock times are counted from the start of assembly, which is 16 on the sequence
        // clock.
        float ta = tau - 16f;
        for (HbDropPodEntity.Piece piece : HbDropPodEntity.Piece.values()) {
            float since = ta - piece.lock;
            if (since >= 0f && since < 6f)
                best = Math.max(best, (piece == HbDropPodEntity.Piece.TORSO ? 1f : 0.6f)
                        * (1f - since / 6f));
        }
        // The flare is 112 ticks after assembly starts, i.e. tau 128; its shake fades over 10
        // ticks.
        float flare = ta - 100f - 12f;
        if (flare >= 0f && flare < 10f) best = Math.max(best, 1f - flare / 10f);
        return best;
    }

    /** Pulls the eye toward the look point if blocks are in between. */
    private static Vec3 clear(Entity anchor, Vec3 at, Vec3 want) {
        BlockHitResult hit = anchor.level().clip(new ClipContext(
                at, want, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, anchor));
        if (hit.getType() == HitResult.Type.MISS) return want;
        Vec3 d = want.subtract(at);
        double len = d.length();
        // Steps 0.3 blocks back from the hit toward the look point, so the near plane does not
        // clip into the block.
        return len < 1e-4 ? want : hit.getLocation().subtract(d.scale(0.3 / len));
    }

    private static ForgeCamera.Shot look(Vec3 from, Vec3 at) {
        Vec3 d = at.subtract(from);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // Yaw and pitch follow Minecraft's convention, where yaw 0 looks along +Z.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, h) * Mth.RAD_TO_DEG);
        return new ForgeCamera.Shot(from, yaw, pitch);
    }

    private static float smooth(float k) {
        return k * k * (3f - 2f * k);
    }

    /** Blocks the player's movement input while the sequence plays. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!playing() || event.getEntity() != Minecraft.getInstance().player) return;
        Input in = event.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /* Cinematic letterbox bars, top and bottom. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (!playing()) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Each bar takes a ninth of the screen height, e.g. 30 pixels on a 270-pixel-high GUI.
        int bar = h / 9;
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
    }
}
