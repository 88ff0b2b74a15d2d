package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.anim.HbPose;
import com.melmelix.ironman.hulkbuster.anim.HbRig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * <b>The pilot-anchor core of the HULK FX system</b>: the live, in-world position
 * of each armored hand <i>right now</i>, so energy effects can be anchored to the
 * animated model.
 *
 * <p>The hand position is read from the animator’s current pose through {@link HbRig}
 * (fist, palm or core points), then transformed body-local → world: rotated by body yaw
 * and offset from the pilot’s feet position.</p>
 *
 * <p>The animator is driven at most once per render frame per pilot; a frame-stamped map
 * records which pilots were already updated in the current frame.</p>
 */
public final class HbHands {
    private HbHands() {}

    // Frame-stamp cache: pilot id -> frame its animator was last updated on.
    private static final Map<Integer, Long> POSED = new HashMap<>();
    private static long frame; // bumped once per rendered frame in nextFrame()

    /** Bump the frame counter — called once per rendered frame; the stamp map is cleared when it
     *  grows past 64 entries. */
    static void nextFrame() { frame++; if (POSED.size() > 64) POSED.clear(); }

    /**
     * The pilot’s rig pose. Drives the animator via {@link HulkbusterPilotClient#fill} unless it
     * was already driven this frame. Returns null while not piloting.
     */
    static HbPose pose(Player pilot, float partial) {
        HulkbusterPilotClient.State st = HulkbusterPilotClient.state(pilot);
        if (st == null || !st.piloting) return null;
        Long at = POSED.get(pilot.getId());
        // Several effects anchored to one pilot share one animator step per frame; updating again
        // would advance the animation more than once.
        if (at == null || at != frame) { // not yet updated this frame → do it
            HulkbusterAnimator.Input in = new HulkbusterAnimator.Input();
            HulkbusterPilotClient.fill(in, pilot, st, partial);
            st.anim.update(in);
            POSED.put(pilot.getId(), frame);
        }
        HbPose p = new HbPose();
        float[] src = st.anim.pose();
        // Copies at most the shorter length, so a pose array of a different size neither overflows
        // nor throws.
        System.arraycopy(src, 0, p.p, 0, Math.min(src.length, p.p.length));
        p.x = st.anim.rootX; p.y = st.anim.rootY; p.z = st.anim.rootZ;
        p.rz = st.anim.rootRz; p.rx = st.anim.rootRx;
        return p;
    }

    /** The body yaw at this partial (degrees): the animator’s bodyYaw when set, else the
     *  interpolated vanilla body rotation. */
    static float yaw(Player pilot, float partial) {
        HulkbusterPilotClient.State st = HulkbusterPilotClient.state(pilot);
        // NaN in bodyYaw means "not set by the animator".
        return st != null && !Float.isNaN(st.anim.bodyYaw)
                ? st.anim.bodyYaw : Mth.rotLerp(partial, pilot.yBodyRotO, pilot.yBodyRot);
    }

    /** Body-local → world: rotate by body yaw, shift to the pilot’s interpolated position (feet).
     *  The local y is added unscaled. */
    static Vec3 world(Player pilot, float partial, float[] f) {
        float yaw = yaw(pilot, partial) * Mth.DEG_TO_RAD;
        // (fx, fz) is the body's forward direction in the horizontal plane; local x goes along it,
        // local z along the perpendicular (-fz, fx). At yaw 0, local (1, 0, 0) maps to +z world.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        Vec3 base = pilot.getPosition(partial);
        return new Vec3(base.x + fx * f[0] - fz * f[2],
                base.y + f[1],
                base.z + fz * f[0] + fx * f[2]);
    }

    /** A body-local direction into world (rotate only, no translate), using the same yaw as
     *  {@link #world}. */
    static Vec3 worldDir(Player pilot, float partial, float[] d) {
        float yaw = yaw(pilot, partial) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        // The same rotation as world without the base offset, so directions and points stay
        // consistent.
        return new Vec3(fx * d[0] - fz * d[2], d[1], fz * d[0] + fx * d[2]);
    }

    /**
     * The live world anchor for {@code e} at render {@code partial}, or {@code null} if it has no
     * FX anchor (a non-player entity, or a player who is not piloting). The low four bits of
     * {@code anchor} pick the point: 0/1 right/left fist, 2/3 right/left palm, 5 core, anything
     * else the midpoint of both fists.
     */
    public static Vec3 point(Entity e, int anchor, float partial) {
        if (e instanceof Player pilot) {
            HbPose p = pose(pilot, partial);
            if (p == null) return null;
            // Value 4 and values 6 to 15 fall to the default fist midpoint.
            float[] f = switch (anchor & 0x0F) {
                case 0 -> HbRig.fist(p, true);
                case 1 -> HbRig.fist(p, false);
                case 2 -> HbRig.palm(p, true);
                case 3 -> HbRig.palm(p, false);
                case 5 -> HbRig.core(p);
                default -> {                                           // midpoint of both fists
                    float[] r = HbRig.fist(p, true);
                    float[] l = HbRig.fist(p, false);
                    yield new float[]{(r[0] + l[0]) * 0.5f, (r[1] + l[1]) * 0.5f, (r[2] + l[2]) * 0.5f};
                }
            };
            return world(pilot, partial, f);
        }
        return null; // non-player → no FX anchor
    }

    /** World direction a palm faces, from {@link HbRig#palmDir} rotated to world. Null while not
     *  piloting. */
    public static Vec3 palmDir(Entity e, boolean right, float partial) {
        if (e instanceof Player pilot) {
            HbPose p = pose(pilot, partial);
            return p == null ? null : worldDir(pilot, partial, HbRig.palmDir(p, right));
        }
        return null;
    }

    /** Both palm points in world space, right then left. Null while not piloting. */
    public static Vec3[] palms(Entity e, float partial) {
        if (e instanceof Player pilot) {
            HbPose p = pose(pilot, partial);
            if (p == null) return null;
            // The order is fixed at right then left; callers index 0 and 1 and average them for
            // the mid point.
            return new Vec3[]{
                world(pilot, partial, HbRig.palm(p, true)),
                world(pilot, partial, HbRig.palm(p, false))
            };
        }
        return null;
    }

    /** Client partial tick for the current frame. */
    static float partial() { return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true); }
}
