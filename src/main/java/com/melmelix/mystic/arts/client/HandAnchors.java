package com.melmelix.mystic.arts.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Where the fists are.
 *
 * <p>Arm matrices are recorded while rendering, either in world space
 * ({@link #recordWorld}) or in first-person view space ({@link #recordView}).
 * A recent record matching the current camera mode is used; otherwise the arm
 * pose is estimated from the player's state.</p>
 */
public final class HandAnchors {

    private static final float PX = 1f / 16f;

    private record Rec(Matrix4f m, long frame, boolean view) {}

    private static final Map<Long, Rec> RECS = new HashMap<>();
    private static long frame;
    /** The world projection fov. */
    static double worldFov = 70;
    /** The first-person hand fov. */
    static double handFov = 70;
    /** While set, world-space arm records are not updated. */
    public static boolean frozen;
    /** Read the third-person arm even when first person is active. */
    public static boolean forceThird;

    private HandAnchors() {}

    private static long key(Player p, boolean right) {
        // Shifting the entity id left by one leaves the low bit for the side, so each arm of each
        // player has its own key.
        return ((long) p.getId() << 1) | (right ? 1 : 0);
    }

    static void newFrame() {
        frame++;
        // Sweep occasionally so stale records do not pile up.
        if (RECS.size() > 256) {
            RECS.values().removeIf(r -> r.frame < frame - 40);
        }
    }

    static void recordWorld(Player p, boolean right, Matrix4f armWorld) {
        // Only world records are frozen; view records keep updating.
        if (frozen) { return; }
        RECS.put(key(p, right), new Rec(new Matrix4f(armWorld), frame, false));
    }

    static void recordView(Player p, boolean right, Matrix4f armView) {
        RECS.put(key(p, right), new Rec(new Matrix4f(armView), frame, true));
    }

    /** World matrix of a player's arm: a recent record, else an estimate. */
    public static Matrix4f arm(Player p, boolean right, float partial) {
        Minecraft mc = Minecraft.getInstance();
        boolean fp = !forceThird && p == mc.player && mc.options.getCameraType().isFirstPerson();
        Rec r = RECS.get(key(p, right));
        // A record is used only if it is at most 2 frames old and was taken in the current camera
        // mode; otherwise the pose is estimated.
        if (r != null && r.frame >= frame - 2 && r.view == fp) {
            if (!r.view) {
                // A copy, so callers can change the result without touching the stored record.
                return new Matrix4f(r.m);
            }
            return viewToWorld(mc.gameRenderer.getMainCamera()).mul(r.m);
        }
        return estimate(p, right, partial, fp);
    }

    /** Maps first-person view space to world space, correcting for the
     *  difference between the world fov and the hand fov. */
    static Matrix4f viewToWorld(Camera cam) {
        Vec3 c = cam.getPosition();
        // The ratio of half-angle tangents scales view x and y so a hand drawn with its own fov
        // lands where the world fov shows it; equal fovs give 1. Both fovs are clamped to 1..179
        // so the tangent stays finite and nonzero.
        float k = (float) (Math.tan(Math.toRadians(Mth.clamp(worldFov, 1, 179)) * 0.5)
                / Math.tan(Math.toRadians(Mth.clamp(handFov, 1, 179)) * 0.5));
        return new Matrix4f()
                .translate((float) c.x, (float) c.y, (float) c.z)
                .rotate(new Quaternionf(cam.rotation()))
                .scale(k, k, 1f);
    }

    /** World position of a fist. */
    public static Vec3 fist(Player p, boolean right, float partial) {
        Vector3f v = arm(p, right, partial).transformPosition(
                (right ? -1f : 1f) * PX, 10.5f * PX, 0f, new Vector3f());
        return new Vec3(v.x, v.y, v.z);
    }

    /** World-space direction of the arm's long axis. */
    public static Vec3 along(Player p, boolean right, float partial) {
        Vector3f v = arm(p, right, partial).transformDirection(0, 1, 0, new Vector3f());
        // A degenerate matrix gives a zero axis, so straight down is returned instead of
        // normalising it.
        if (v.lengthSquared() < 1.0E-8f) { return new Vec3(0, -1, 0); }
        v.normalize();
        return new Vec3(v.x, v.y, v.z);
    }

    /** Midpoint between the two fists, pushed slightly forward along the view. */
    public static Vec3 between(Player p, float partial) {
        Vec3 a = fist(p, true, partial);
        Vec3 b = fist(p, false, partial);
        Vec3 look = p.getViewVector(partial);
        // Pushed 0.15 forward along the view so effects sit in front of the hands.
        return a.add(b).scale(0.5).add(look.scale(0.15));
    }

    private static Matrix4f estimate(Player p, boolean right, float partial, boolean fp) {
        float[] a = CastAnim.armAngles(p, right, partial);
        if (fp) {
            // First person: the vanilla rest pose, blended with the cast pose.
            Matrix4f own = new Matrix4f()
                    .translate((right ? -5f : 5f) * PX, 2f * PX, 0)
                    .rotateZ(right ? 0.1f : -0.1f);
            boolean main = right == (p.getMainArm() == HumanoidArm.RIGHT);
            // The off hand uses a pose value of 1 rather than 0.
            Matrix4f rest = FpArm.vanilla(right, main ? 0f : 1f, own);
            float[] pose = CastAnim.pose(p, right, partial);
            Matrix4f view = pose == null ? rest
                    : FpArm.blend(rest, FpArm.cast(pose[0], pose[1], pose[2], right), pose[3]);
            return viewToWorld(Minecraft.getInstance().gameRenderer.getMainCamera()).mul(view);
        }
        // Third person: rebuild the body and shoulder transforms.
        Vec3 pos = p.getPosition(partial);
        float bodyYaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        Matrix4f m = new Matrix4f()
                .translate((float) pos.x, (float) pos.y, (float) pos.z);
        if (p.isCrouching()) { m.translate(0, -0.125f, 0); }
        // Mirrors the model layout: turned by body yaw, flipped on x and y, scaled by player
        // scale, then moved by -1.501 in this flipped space.
        m.rotateY((180f - bodyYaw) * Mth.DEG_TO_RAD)
                .scale(-p.getScale(), -p.getScale(), p.getScale())
                .translate(0, -1.501f, 0);
        // Shoulder offset, then the arm angles (a default when none are known).
        m.translate((right ? -5f : 5f) * PX, (p.isCrouching() ? 5.2f : 2f) * PX, 0);
        // With no known angles, only the rest tilt of 0.1 outward is used.
        if (a == null) { a = new float[]{0, 0, right ? 0.1f : -0.1f}; }
        float[] aim = ShieldFx.aim(p, partial);
        // The aim adds to pitch and yaw only; the roll is kept.
        if (aim != null) { a = new float[]{a[0] + aim[0], a[1] + aim[1], a[2]}; }
        m.rotate(new Quaternionf().rotationZYX(a[2], a[1], a[0]));
        return m;
    }

}
