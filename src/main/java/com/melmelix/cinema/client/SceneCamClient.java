package com.melmelix.cinema.client;

import com.melmelix.cinema.CinemaState;
import com.melmelix.cinema.SceneCam;
import com.melmelix.client.ForgeCamera;
import com.melmelix.flashback.FlashbackState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Plays back {@link CinemaState} camera plans: interpolates the keyframes,
 * re-times them when a seek arrives for the current plan, keeps the last
 * tracked anchor when the followed actor is gone, and clears the player's
 * movement input while a plan is playing.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SceneCamClient {
    private SceneCamClient() {}

    /**
     * Serials start at -1 so the first tick after load compares against any published serial,
     * including zero, and picks up a plan already waiting.
     */
    private static int seenCam = -1;
    private static int seenSeek = -1;

    private static List<SceneCam.Key> keys = List.of();
    private static float[] times = new float[0];          // cumulative, end of segment
    private static int id, follow;                         // plan id; actor entity id
    private static Vec3 lastBase = null;                   // last tracked anchor (held when actor gone)
    private static float lastBaseH = 1.8f;
    private static boolean letterbox;
    private static boolean active;
    private static int clock, start;
    private static float length;

    /** Camera clearance below and the highest lift searched; keeps the cam clear of geometry. */
    private static final double LENS = 0.16, LIFT = 6.0;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();

        if (CinemaState.camSerial != seenCam) {
            seenCam = CinemaState.camSerial;
            var k = CinemaState.camKeys;
            // An empty or null plan stops playback but keeps the old keys and id, so a later seek
            // can still match that id.
            if (k == null || k.isEmpty()) { active = false; }
            else {
                keys = k;
                times = new float[k.size()];
                float t = 0;
                // Negative durations count as zero, so times stays non-decreasing and a
                // zero-length segment becomes a cut. Example: ticks 20, 0, 40 give times 20, 20,
                // 60 and length 60.
                for (int i = 0; i < k.size(); i++) { t += Math.max(0, k.get(i).ticks()); times[i] = t; }
                length = t;
                id = CinemaState.camId;
                follow = CinemaState.camFollow;
                // A new plan drops the anchor held from the previous actor.
                lastBase = null;
                letterbox = CinemaState.camLetterbox;
                start = clock;
                active = true;
            }
        }

        if (CinemaState.seekSerial != seenSeek) {
            seenSeek = CinemaState.seekSerial;
            // Seeks for any other plan id are ignored. A negative tick count stops playback, and
            // otherwise start moves back so elapsed time equals seekTicks.
            if (CinemaState.seekId == id) {
                if (CinemaState.seekTicks < 0) active = false;
                else start = clock - CinemaState.seekTicks;
            }
        }

        // One tick of slack past the end lets the last keyframe be held briefly before control
        // returns to the normal camera.
        if (active && (mc.level == null || clock - start > length + 1)) active = false;
    }

    public static boolean playing() { return active; }
    public static int following() { return active ? follow : -1; }
    public static boolean letterbox() { return active && letterbox; }

    /** The shot for this frame, or null when no plan is playing (normal camera). */
    public static ForgeCamera.Shot shot(float partial) {
        if (!active || keys.isEmpty()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;

        // Elapsed plan time in ticks, including the partial frame. A seek into the future can make
        // it negative, which holds the first key.
        float t = clock - start + partial;
        int n = keys.size();
        int seg = 0;
        while (seg < n && t > times[seg]) seg++;

        Vec3 pos; float yaw, pitch;
        // With seg 0, t has not passed the first key's end time, so the first key is held.
        if (seg == 0 || n == 1) {                       // before start / single key: hold first
            var k = keys.get(0); pos = k.pos(); yaw = k.yaw(); pitch = k.pitch();
        } else if (seg >= n) {                          // after end: hold the last keyframe
            var k = keys.get(n - 1); pos = k.pos(); yaw = k.yaw(); pitch = k.pitch();
        } else {
            float t0 = times[seg - 1], t1 = times[seg];
            // A zero-length segment jumps straight to its end key.
            float u = (t1 - t0) < 0.001f ? 1f : Mth.clamp((t - t0) / (t1 - t0), 0f, 1f);
            // Easing: the first segment starts slow, the last segment ends slow;
            // middle segments feed the spline raw so the camera keeps a steady rate.
            if (seg == 1 && n == 2) u = smooth(u);
            else if (seg == 1) u = easeIn(u);
            else if (seg == n - 1) u = easeOut(u);
            SceneCam.Key a = keys.get(seg - 1), b = keys.get(seg);
            // Catmull-Rom needs both neighbours; at a cut (a zero-length
            // neighbour) or at the ends, use the segment's own endpoint instead.
            boolean cutBefore = (seg - 2) < 0 || (times[seg - 1] - times[seg - 2]) < 0.001f;
            // The bounds check runs first, so times[seg + 1] is read only when it exists.
            boolean cutAfter  = (seg + 1) > n - 1 || (times[seg + 1] - times[seg]) < 0.001f;
            Vec3 p0 = cutBefore ? a.pos() : keys.get(seg - 2).pos();
            Vec3 p3 = cutAfter  ? b.pos() : keys.get(seg + 1).pos();
            pos = catmull(p0, a.pos(), b.pos(), p3, u);
            yaw = a.yaw() + Mth.wrapDegrees(b.yaw() - a.yaw()) * u;       // shortest-arc
            pitch = Mth.lerp(u, a.pitch(), b.pitch());
        }

        Entity e = follow >= 0 ? mc.level.getEntity(follow) : null;
        Vec3 base = null;
        if (e != null) {
            base = e.getPosition(partial); lastBase = base; lastBaseH = e.getBbHeight();
        } else if (follow >= 0) {
            // While the actor is missing, the last tracked anchor is held. Before any tracking,
            // the local player's position stands in.
            base = lastBase != null ? lastBase : (mc.player != null ? mc.player.getPosition(partial) : null);
        }
        // With no follow target, keyframe positions are absolute and the keyframe angles are kept.
        if (base == null) return new ForgeCamera.Shot(keepOut(mc, pos), yaw, pitch);

        float bbH = (e != null) ? e.getBbHeight() : lastBaseH;
        Vec3 cam = base.add(pos);
        // Keyframe positions are relative to the anchor; the camera aims at the
        // anchor's centre instead of using the keyframe angles. Skipped when the
        // camera sits on that centre (no direction to aim).
        Vec3 at = base.add(0, bbH * 0.5, 0);
        Vec3 d = at.subtract(cam);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        if (d.lengthSqr() > 1e-4) {
            // Converts the direction to the game's yaw and pitch in degrees: -Z is yaw 180, and
            // looking up gives negative pitch.
            yaw = (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875);
            pitch = (float) (-Mth.atan2(d.y, h) * 57.2957763671875);
        }
        return new ForgeCamera.Shot(keepOut(mc, cam), yaw, pitch);
    }

    /** Moves a camera position that sits in or just above a solid block to a clear spot. */
    static Vec3 keepOut(Minecraft mc, Vec3 pos) {
        if (mc.level == null || pos == null) return pos;
        boolean in = solid(mc, pos.x, pos.y, pos.z);
        if (!in && !solid(mc, pos.x, pos.y - LENS, pos.z)) return pos;
        // If the lower half of a solid block holds the camera and open space lies below it, the
        // camera drops under the block rather than climbing through it.
        if (in && !solid(mc, pos.x, pos.y - 1.0, pos.z) && pos.y - Math.floor(pos.y) < 0.5) {
            return new Vec3(pos.x, Math.floor(pos.y) - LENS - 0.02, pos.z);
        }
        int y0 = Mth.floor(pos.y - LENS);
        // Searches upward at most LIFT blocks for a non-solid cell. If none is found, the position
        // is returned unchanged.
        for (int y = y0; y <= Mth.floor(pos.y + LIFT); y++) {
            if (!solid(mc, pos.x, y + 0.5, pos.z)) {
                double top = y + LENS + 0.02;
                // The camera is only ever raised here, never lowered.
                return top > pos.y ? new Vec3(pos.x, top, pos.z) : pos;
            }
        }
        return pos;
    }

    private static boolean solid(Minecraft mc, double x, double y, double z) {
        BlockPos bp = BlockPos.containing(x, y, z);
        // Unloaded chunks count as clear, so the camera is not pushed around by missing data.
        if (!mc.level.isLoaded(bp)) return false;
        BlockState st = mc.level.getBlockState(bp);
        return !st.isAir() && st.isSolidRender(mc.level, bp);
    }

    private static Vec3 catmull(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u) {
        double u2 = u * u, u3 = u2 * u;
        return new Vec3(
                cr(p0.x, p1.x, p2.x, p3.x, u, u2, u3),
                cr(p0.y, p1.y, p2.y, p3.y, u, u2, u3),
                cr(p0.z, p1.z, p2.z, p3.z, u, u2, u3));
    }

    private static double cr(double a, double b, double c, double d, double u, double u2, double u3) {
        // Uniform Catmull-Rom on one axis: u=0 gives b and u=1 gives c.
        return 0.5 * ((2 * b) + (-a + c) * u + (2 * a - 5 * b + 4 * c - d) * u2 + (-a + 3 * b - 3 * c + d) * u3);
    }

    /**
     * Smoothstep: 0 goes to 0, 0.5 to 0.5, 1 to 1, with zero slope at both ends. Used when one
     * segment is both first and last.
     */
    private static float smooth(float k) { return k * k * (3 - 2 * k); }
    /** Ease-in: slow start, full speed at the end. */
    private static float easeIn(float k) { return k * k * (2 - k); }
    /** Ease-out: decelerates into the final keyframe. */
    private static float easeOut(float k) { return 1 - easeIn(1 - k); }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's input is cleared, and only while a plan plays.
        if (!active || event.getEntity() != Minecraft.getInstance().player) return;
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = false; in.down = false; in.left = false; in.right = false; in.jumping = false;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the shared cinema and flashback state so nothing from this session plays on the
        // next connection.
        active = false;
        keys = List.of();
        CinemaState.reset();
        FlashbackState.reset();
    }
}
