/*
 * Keeps per-bike fire state on each client tick and draws hell-bike fire on each frame. tick walks
 * the rendered HellBike entities and keeps a Track per entity id in TRACKS. It spawns transition
 * sparks, light-up and takeoff bursts, and lays trail nodes at the rear tyre's contact point while
 * the fire is strong and the bike moves on a surface; then it drops expired nodes and empty tracks
 * of gone bikes. frame, hooked in by setup through HellfireFx.onFrame, reads TRACKS to draw the
 * fading trail, then places body, tyre and machinery flames at BikeDraw sockets. Each loop sets
 * the palette per bike and resets it to false afterwards.
 */
package com.melmelix.rider.cycle.client;

import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.flashback.hellfire.client.BikeDraw;
import com.melmelix.rider.cycle.CycleSurface;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.zarathos.client.ZarathosScope;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Fire effects for the hell bike: a burning ground trail, tyre fire and flames on the
 *  BikeDraw sockets. Sockets are rotated by the bike's surface attitude so the fire
 *  follows the bike when it rides on walls or ceilings. */
public final class CycleFx {
    /** Lifetime of a trail node in ticks, and the most nodes a trail keeps. */
    private static final int TRAIL_LIFE = 56, TRAIL_MAX = 280;

    /** Wheel radii and half widths used for the tyre fire. */
    private static final float FRONT_R = 0.5f, FRONT_HW = 0.125f, REAR_R = 0.469f, REAR_HW = 0.219f;

    /**
     * Smoothstep: clamps to [0,1] and returns 3s²−2s³, so s=0.5 gives 0.25·2 = 0.5, while s≤0
     * gives 0 and s≥1 gives 1.
     */
    private static float smooth(float s) {
        s = Mth.clamp(s, 0f, 1f);
        return s * s * (3f - 2f * s);
    }

    /** Fire strength: ramps in over the upper part of the hell transition and fades out
     *  as the bike leaves. */
    private static float fire(HellBike bike, float partial) {
        // The hell value maps 0.6→0 and 0.9→1 before easing, so hell 0.75 gives smooth(0.5) = 0.5,
        // then scaled by (1 − leave).
        return smooth((bike.anim().hell(partial) - 0.6f) / 0.3f) * (1f - bike.leave(partial));
    }

    /**
     * Rotates the local offset in place by the attitude, so the caller's vector is changed, then
     * adds the interpolated entity position; with no attitude the offset is used unrotated.
     */
    private static Vec3 world(Entity cycle, float partial, Vector3f local) {
        Matrix4f a = att(cycle, partial);
        if (a != null) a.transformPosition(local);
        return cycle.getPosition(partial).add(local.x, local.y, local.z);
    }

    /**
     * Only a HellCycleEntity has a surface attitude; any other HellBike gets null, and every
     * caller treats null as no rotation.
     */
    private static Matrix4f att(Entity cycle, float partial) {
        return cycle instanceof HellCycleEntity hc ? CycleSurface.attitude(hc, partial) : null;
    }

    /**
     * Same as world, but takes a precomputed base position and attitude so frame works them out
     * once per bike rather than once per socket.
     */
    private static Vec3 sock(Entity e, HellBike b, float pt, Vec3 base, String name, boolean hell, Matrix4f att) {
        Vector3f s = BikeDraw.socket(e, b, pt, name, hell, new Vector3f());
        if (att != null) att.transformPosition(s);
        return base.add(s.x, s.y, s.z);
    }

    // ====================== TRAIL (track) ======================

    private record Node(Vec3 at, Vec3 up, long born, int seed) {}

    /**
     * last is the previous rear-tyre contact point, and null means the next node starts a new
     * segment; wasLit detects the rising edge of the fire; launchSeen holds the last launchTick
     * already handled.
     */
    private static final class Track {
        final ArrayDeque<Node> nodes = new ArrayDeque<>();
        Vec3 last;
        boolean wasLit, angel;
        int launchSeen = -1000;
    }

    /**
     * Keyed by entity id; written by tick and clear, read by frame.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    private CycleFx() {}

    static void setup() {
        HellfireFx.onFrame(CycleFx::frame);
    }

    static void clear() { TRACKS.clear(); }

    static void tick(ClientLevel level) {
        long time = level.getGameTime();
        boolean low = LowPerf.on();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof HellBike b)) continue;
            float hell = b.anim().hell;
            Track tr = TRACKS.get(e.getId());
            // A track is created once hell passes 0.02 and then kept until the cull below removes
            // it, even if hell drops again.
            if (hell <= 0.02f && tr == null) continue;
            if (tr == null) TRACKS.put(e.getId(), tr = new Track());
            tr.angel = ZarathosScope.of(e);
            HellfireFx.palette(tr.angel);
            // Partial 1 gives this tick's full value rather than an interpolated one.
            float wake = fire(b, 1f);
            Vec3 pos = e.position();

            // === HELL TRANSITION: sparks and soot around the bike ===
            boolean trans = b.hellForm() && hell > 0.06f && hell < 0.98f;
            // Every 2nd tick, or every 4th in low-performance mode.
            if (trans && e.tickCount % (low ? 4 : 2) == 0) {
                Vec3 at = pos.add((level.random.nextDouble() - 0.5) * 1.6, 0.3 + level.random.nextDouble() * 0.9,
                        (level.random.nextDouble() - 0.5) * 1.6);
                HellfireFx.spark(at, new Vec3(0, 0.05 + 0.05 * hell, 0), 0.3f + 0.5f * hell, 8);
                // Nested inside the check above, so in low mode soot only appears on ticks that
                // are multiples of 12.
                if (hell > 0.3f && hell < 0.86f && e.tickCount % 6 == 0)
                    HellfireFx.soot(pos.add(0, 0.8, 0), new Vec3(0, 0.03, 0), 1);
            }
            // === LIGHT-UP: bursts at both axles, a flash and a ring ===
            boolean lit = wake > 0.35f;
            // Fires only on the tick wake rises past 0.35; wasLit is stored even without hell
            // form, so the burst does not repeat later.
            if (lit && !tr.wasLit && b.hellForm()) {
                for (String s : new String[]{"axle_f", "axle_r"}) {
                    Vec3 a = world(e, 1f, BikeDraw.socket(e, b, 1f, s, true, new Vector3f()));
                    HellfireFx.burst(a, Vec3.ZERO, 0.9f);
                }
                HellfireFx.flash(pos.add(0, 0.7, 0), RiderFx.AMBER, 3.2f);
                HellfireFx.ring(pos.add(0, 0.1, 0), 2.6f, 7, 0.5f, 0.7f, false);
            }
            tr.wasLit = lit;
            // === TAKEOFF: downward burst and a ring on a fresh launch ===
            if (e instanceof HellCycleEntity hc && hc.launchTick != tr.launchSeen) {
                // Each launch is handled once. The burst plays only if the launch is under 3 ticks
                // old, so a launchTick that is already stale when the track is first seen stays
                // quiet.
                tr.launchSeen = hc.launchTick;
                if (hc.tickCount - hc.launchTick < 3 && wake > 0.3f) {
                    HellfireFx.burst(pos.add(0, 0.2, 0), new Vec3(0, -1, 0), 1.2f);
                    HellfireFx.ring(pos.add(0, 0.1, 0), 2.2f, 6, 0.6f, 0.8f, false);
                }
            }
            // Weak fire breaks the trail, so no fire wall bridges the gap when it relights.
            if (wake <= 0.3f) { tr.last = null; continue; }
            // idle ember wisps
            if (level.random.nextInt(low ? 10 : 4) == 0)
                HellfireFx.embers(pos.add(0, 0.7, 0), new Vec3(0, 0.04, 0), 1);

            // A null surface means plain ground riding with an upward normal.
            Direction surf = e instanceof HellCycleEntity hc ? hc.surface() : null;
            double spd = pos.distanceTo(new Vec3(e.xo, e.yo, e.zo));
            // Touching counts as on ground, riding a surface, or over fluid with less than 0.05
            // vertical movement this tick.
            boolean touch = e.onGround() || surf != null
                    || (!level.getFluidState(e.blockPosition().below()).isEmpty() && Math.abs(pos.y - e.yo) < 0.05);
            // Airborne clears last; slow but touching keeps it, so the trail rejoins when speed
            // returns.
            if (!touch || spd < 0.12) { tr.last = touch ? tr.last : null; continue; }

            float yaw = e.getYRot() * Mth.DEG_TO_RAD;
            Vec3 back = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 normal = surf != null ? CycleSurface.normal(surf) : new Vec3(0, 1, 0);
            Vec3 rear = world(e, 1f, BikeDraw.socket(e, b, 1f, "axle_r", true, new Vector3f()));
            // The axle sits one rear radius above the surface along its normal, so this is where
            // the tyre meets it.
            Vec3 p = rear.subtract(normal.scale(REAR_R));  // rubber on the surface
            // 36 is 6²: a jump of 6 blocks or more, or a first point, lays one node with no
            // interpolation or wall.
            if (tr.last == null || tr.last.distanceToSqr(p) >= 36.0) {
                tr.nodes.addLast(new Node(p, normal, time, level.random.nextInt(1024)));
            } else {
                double dist = tr.last.distanceTo(p);
                // Spacing of 0.5 (1.1 in low mode), 1 to 5 nodes; a 1.2 step gives ceil(2.4) = 3
                // nodes at 1/3, 2/3 and 1, or ceil(1.09) = 2 in low mode.
                int n = Mth.clamp((int) Math.ceil(dist / (low ? 1.1 : 0.5)), 1, 5);
                for (int k = 1; k <= n; k++)
                    tr.nodes.addLast(new Node(tr.last.lerp(p, (double) k / n), normal, time, level.random.nextInt(1024)));
                // wall of fire between the two rear-tyre points
                if (dist > 0.3) HellfireFx.trail(tr.last.add(normal.scale(0.25)), p.add(normal.scale(0.25)),
                        0.55f, low ? 8 : 14);
            }
            // The cap below drops the oldest nodes once TRAIL_MAX is passed.
            tr.last = p;
            while (tr.nodes.size() > TRAIL_MAX) tr.nodes.removeFirst();
        }
        // Restores the default palette after per-bike changes.
        HellfireFx.palette(false);
        // cull trails (expired nodes + removed bikes with empty trails)
        Iterator<Map.Entry<Integer, Track>> it = TRACKS.entrySet().iterator();
        // Nodes are appended in time order, so expiry stops at the first young node; a track is
        // removed only when it is empty and its entity is gone, so a vanished bike's trail burns
        // out first.
        while (it.hasNext()) {
            Map.Entry<Integer, Track> en = it.next();
            Track tr = en.getValue();
            while (!tr.nodes.isEmpty() && time - tr.nodes.peekFirst().born > TRAIL_LIFE) tr.nodes.removeFirst();
            Entity e = level.getEntity(en.getKey());
            if (tr.nodes.isEmpty() && (e == null || e.isRemoved())) it.remove();
        }
    }

    private static void frame(float pt) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing to draw without a level and player.
        if (level == null || mc.player == null) return;
        boolean low = LowPerf.on();
        // Fractional game time, used for time-based flicker.
        float gt = level.getGameTime() + pt;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        // ---- the fire trail ----
        for (Track tr : TRACKS.values()) {
            HellfireFx.palette(tr.angel);
            int i = 0;
            for (Node n : tr.nodes) {
                // Low mode draws every other node: those where the pre-incremented counter is even
                // are skipped.
                if (low && (++i & 1) == 0) continue;
                // Nodes beyond 96 blocks of the camera are skipped.
                if (n.at.distanceToSqr(cam) > 96.0 * 96.0) continue;
                // aF is the node's age fraction and birth ramps over 2.5 ticks; at age 28, aF =
                // 0.5, giving size 0.635 times seed jitter (0.8–1.2) and alpha 0.75.
                float aF = Mth.clamp((level.getGameTime() - n.born + pt) / TRAIL_LIFE, 0f, 1f);
                float birth = Mth.clamp((level.getGameTime() - n.born + pt) / 2.5f, 0f, 1f);   // flare up on laying
                float size = Mth.lerp(aF, 1.05f, 0.22f) * birth * (0.8f + 0.4f * ((n.seed & 7) / 7f));
                float alpha = (1f - aF * aF) * birth;
                HellfireFx.flame(n.at, size, alpha, n.seed, n.up);
            }
        }

        // ---- the BIKE itself ----
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof HellBike b)) continue;
            // Bikes beyond 128 blocks get no flames.
            if (e.distanceToSqr(cam.x, cam.y, cam.z) > 128.0 * 128.0) continue;
            float hell = b.anim().hell(pt);
            if (hell <= 0.05f) continue;
            HellfireFx.palette(ZarathosScope.of(e));
            float wake = fire(b, pt);
            Vec3 base = e.getPosition(pt);
            Matrix4f att = att(e, pt);
            // The model frame comes first, then the attitude, so local socket axes follow the bike
            // onto walls.
            Matrix4f m = BikeDraw.frame(e, b, pt, new Matrix4f());
            if (att != null) m = new Matrix4f(att).mul(m);
            float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot()) * Mth.DEG_TO_RAD;
            Vec3 back = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));    // direction of travel
            if (att != null) {
                // Rotated by the same attitude so streaks stay in the riding surface.
                Vector3f bv = att.transformDirection(new Vector3f((float) back.x, 0, (float) back.z));
                back = new Vec3(bv.x, bv.y, bv.z);
            }
            float speed = Mth.clamp(b.anim().speed, -1.5f, 1.5f);
            // lean is back times −0.9·speed, with speed clamped to ±1.5, so flames tilt at most
            // 1.35 along that axis.
            Vec3 lean = back.scale(-speed * 0.9);   // flames streak behind the motion
            Vec3 up = new Vec3(0, 1, 0);
            int sd = e.getId() * 31;

            // 1) HELL-TRANSITION: the body catches fire while the full fire is not yet lit.
            float hull = smooth((hell - 0.1f) / 0.3f) * (1f - wake);
            // Body fire eases in from hell 0.1 to 0.4 and fades as wake grows; at hell 0.25 and
            // wake 0 it is 0.5.
            if (hull > 0.02f) for (String s : new String[]{"tank", "engine", "seat"}) {
                Vec3 p = sock(e, b, pt, base, s, false, att);
                HellfireFx.flame(p, 0.5f * hull, 0.8f * hull, sd + s.hashCode(), up);
            }

            // Everything below needs the full fire.
            if (wake <= 0.02f) continue;
            // 2) TYRE FIRE: rim flames, spoke flames and an axle core, turned by the wheel spin.
            float ang = Mth.lerp(pt, b.anim().wheelO, b.anim().wheel);
            // Both wheels share one spin angle; distinct seed offsets keep their flames from
            // matching.
            wheel(e, b, pt, base, m, att, "axle_f", FRONT_R, FRONT_HW, wake, ang, lean, sd + 1, gt, low);
            wheel(e, b, pt, base, m, att, "axle_r", REAR_R, REAR_HW, wake, ang, lean, sd + 18, gt, low);

            // 3) BURNING MACHINERY, exhausts, eyes and tail.
            Vec3 wakeV = up.add(lean.scale(0.7));
            for (String s : (low ? new String[]{"engine_l", "engine_r"}
                                  : new String[]{"engine_l", "engine_r", "head_f", "head_r"})) {
                Vec3 p = sock(e, b, pt, base, s, true, att);
                // Per-socket flicker between 0.6 and 1.0.
                float fl = 0.8f + 0.2f * Mth.sin(gt * 0.9f + s.hashCode());
                HellfireFx.flame(p, 0.62f * wake * fl, 0.9f * wake, sd + s.hashCode(), wakeV);
            }
            // Rev reaches 1 at speed 1.2; speed 0.6 gives 0.5.
            float rev = Math.min(1f, Math.abs(speed) / 1.2f);
            float boost = e instanceof HellCycleEntity hc ? hc.boostShown(pt) : 0f;
            for (String s : new String[]{"exhaust_l", "exhaust_r"}) {
                Vec3 p = sock(e, b, pt, base, s, true, att);
                Vec3 tail = back.scale(-1).add(0, 0.35 * (1f - boost * 0.5f), 0);
                // At full rev and boost this is 2.2·wake; boost also halves the upward tilt from
                // 0.35 to 0.175.
                float size = (0.5f + 0.8f * rev + 0.9f * boost) * wake;
                HellfireFx.flame(p, size, 0.95f * wake, sd + s.hashCode(), tail);
            }
            // Low mode skips the eye and tail flames.
            if (!low) {
                for (String s : new String[]{"eye_l", "eye_r"}) {
                    Vec3 p = sock(e, b, pt, base, s, true, att);
                    HellfireFx.flame(p, 0.26f * wake, 0.9f * wake, sd + s.hashCode(),
                            up.add(back.scale(-0.6 - speed)));
                }
                Vec3 tail = sock(e, b, pt, base, "tail", true, att);
                HellfireFx.flame(tail, 0.4f * wake, 0.8f * wake, sd + 9, wakeV);
            }
        }
        // Restores the default palette.
        HellfireFx.palette(false);
    }

    /**
     * Draws three rings of rimN flames: two side walls at ±(hw+0.09) with radius r−0.14, and a
     * centre ring at r+0.07. Each ring is phase-shifted by a third of a step and turned by ang.
     * Then spN flames at radius r, and one flame below the hub. frame maps the wheel plane (local
     * Y,Z) into world directions.
     */
    private static void wheel(Entity e, HellBike b, float pt, Vec3 base, Matrix4f frame, Matrix4f att,
                              String sock, float r, float hw, float wake, float ang, Vec3 lean,
                              int sd, float now, boolean low) {
        Vec3 hub = sock(e, b, pt, base, sock, true, att);
        Vector3f rv = new Vector3f(), av = new Vector3f(), dv = new Vector3f();
        // frame already includes the attitude, so side follows wall riding.
        frame.transformDirection(dv.set(1, 0, 0));
        Vec3 side = new Vec3(dv.x, dv.y, dv.z);          // wheel plane normal (local X)
        int rimN = low ? 7 : 12;
        // 0.575 for the front wheel and about 0.631 for the rear.
        float spawn = 0.5f + 0.6f * hw;
        for (int rr = 0; rr < 3; rr++) {
            double w = rr == 0 ? hw + 0.09 : rr == 1 ? -hw - 0.09 : 0.0;   // two side walls + centre ring
            float rad = rr == 2 ? r + 0.07f : r - 0.14f;
            for (int i = 0; i < rimN; i++) {
                float a = ((i + rr / 3f) * Mth.TWO_PI) / rimN + ang;
                frame.transformDirection(rv.set(0, Mth.sin(a), Mth.cos(a)));   // spoke dir
                frame.transformDirection(av.set(0, Mth.cos(a), -Mth.sin(a)));  // forward along the rim
                Vec3 spoke = new Vec3(rv.x, rv.y, rv.z);
                Vec3 fwdR = new Vec3(av.x, av.y, av.z);
                // floorMod yields 0–4, giving a jitter of 0.85–1.15.
                float size = spawn * (0.85f + 0.3f * Math.floorMod(i * 37 + sd + rr, 5) / 4f) * wake;
                // Shifted back along the rim by 0.35·size so the flame's base trails its spin
                // position.
                Vec3 pos = hub.add(side.scale(w)).add(spoke.scale(rad)).subtract(fwdR.scale(size * 0.35));
                HellfireFx.flame(pos, size, 0.95f * wake, i + sd + rr * 5,
                        fwdR.add(spoke.scale(0.12)));
            }
        }
        // spoke flames around the rim, wobbling slowly over time
        int spN = low ? 5 : 9;
        for (int i = 0; i < spN; i++) {
            // 0.37·sd gives each wheel a fixed offset; the sine adds a slow wobble of ±0.11
            // radians.
            float a = ((i + 0.5f) * Mth.TWO_PI) / spN + 0.37f * sd + 0.11f * Mth.sin(now * 0.13f + i);
            frame.transformDirection(rv.set(0, Mth.sin(a), Mth.cos(a)));
            Vec3 spk = new Vec3(rv.x, rv.y, rv.z);
            // Only flames on the upper half grow; lower ones use 0.
            double top = Math.max(0, spk.y);                 // upper flames are bigger and rake further
            Vec3 dir = new Vec3(0, 1, 0).add(spk.scale(0.3)).add(lean.scale(1.2 + top));
            // From 0.26 up to 0.7 plus 0–0.1 of jitter, times wake.
            float len = (float) (0.26 + 0.34 * top + 0.1 * Math.floorMod(i * 29 + sd, 4) / 3.0) * wake;
            HellfireFx.flame(hub.add(spk.scale(r)), len, 0.9f * wake, sd * 13 + i * 3, dir);
        }
        // flame just below the axle
        HellfireFx.flame(hub.subtract(0, 0.25, 0), 0.5f * wake, 0.5f * wake, sd * 7,
                new Vec3(0, 1, 0).add(lean.scale(0.5)));
    }
}
