package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.lab.gantry.client.GantryModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The gantry arms' timeline for the suit-up: per-arm position tracks for the arm
 * heads, and the two-link solve that turns a head position into swivel, lean and
 * bend angles.
 *
 * Heads ride smooth Hermite splines between keys; over a follow span they track a
 * live path (a plate's jaw point, a drill seam) exactly.
 */
final class SuitUpScript {
    private SuitUpScript() {}

    /* --- the arms, turrets and rest points -------------------------------------- */

    // {lean offset°, upper link length, bend offset°, forearm length}
    private static final float[][] ARMS = {
            {12.0F, 1.3F, 98.0F, 1.2F},
            {12.0F, 1.3F, 98.0F, 1.2F},
            {6.0F, 2.25F, 128.0F, 1.55F},
    };
    private static final float SHOULDER = 0.81F;
    private static final float HEAD = 0.3F;

    /** {turret x, turret z, turret yaw°}. */
    private static final float[][] TURRETS = {
            {-2.0F, 0.0F, 90.0F},
            {2.0F, 0.0F, -90.0F},
            {0.0F, -2.0F, 0.0F},
    };

    /** The resting head point of each arm, used where a key has no target. */
    private static final Vec3[] REST_HEAD = {
            new Vec3(-1.14, 1.77, 0.0),
            new Vec3(1.14, 1.77, 0.0),
            new Vec3(0.0, 1.9, -1.05)};
    private static final double HATCH_X = 0.96, HATCH_DOWN = 0.22, HATCH_UP = 0.95;

    /* --- the tracks ------------------------------------------------------------- */

    private record Key(int tick, Vec3 at) {} // null at = rest
    private record Follow(int t0, int t1, Function<Float, Vec3> path) {} // live-target span
    private record Track(List<Key> keys, List<Follow> follows) {}

    // Where a side arm dips down to pick up a plate, and where it lifts it to.
    private static Vec3 dipPoint(int slot) {
        // Slot 0 is on the negative-x side and slot 1 on the positive side, matching TURRETS.
        return new Vec3((slot == 0 ? -1 : 1) * 1.06, HATCH_DOWN, 0.0);
    }

    private static Vec3 liftedPoint(int slot) {
        return new Vec3((slot == 0 ? -1 : 1) * 1.01, HATCH_UP, 0.1);
    }

    /** A drill seam's point on the player's leg, from the same limb chain FabGantryRender uses.
     *  Arm slot 0 works the right leg, slot 1 the left. */
    static Vec3 seam(int slot, int seamIndex) {
        int sd = slot == 0 ? -1 : 1;
        return FabGantryRender.limbPoint(sd < 0 ? SuitUpPose.Limb.RIGHT_LEG : SuitUpPose.Limb.LEFT_LEG,
                0, sd * 2.52F, SuitUpMechanics.SEAMS[seamIndex], 0);
    }

    private static final class Builder {
        final int slot;
        final int side;
        final List<Key> keys = new ArrayList<>();
        final List<Follow> follows = new ArrayList<>();

        Builder(int slot) {
            this.slot = slot;
            this.side = slot == 0 ? -1 : 1;
            // This tick-0 key is never removed, so sample always has a first key and starts at
            // rest.
            keys.add(new Key(0, null)); // every arm rests until its first move
        }

        /** Adds a key, dropping any later or equal keys already there (the first key stays). */
        void add(int t, Vec3 at) {
            while (keys.size() > 1 && keys.get(keys.size() - 1).tick >= t) keys.remove(keys.size() - 1);
            keys.add(new Key(t, at));
        }

        /** Tracks a moving target over [t0, t1], with keys at both ends. */
        void follow(int t0, int t1, Function<Float, Vec3> path) {
            follows.add(new Follow(t0, t1, path));
            // End keys let the spline leave and enter the follow span at the path's exact
            // positions.
            add(t0, path.apply((float) t0));
            add(t1, path.apply((float) t1));
        }

        /** Picks a plate up: dip, then lift. The back arm uses the back top point. */
        void fetch(FabGantryRender.Sub s) {
            if (slot == 2) {
                add(s.dip, SuitUpMechanics.BACK_TOP.add(0.0, 0.14, -0.06));
                // Two equal keys one tick apart set both tangents to zero, so the back arm stops
                // fully before lifting.
                add(s.lift - 1, SuitUpMechanics.BACK_TOP);
                add(s.lift, SuitUpMechanics.BACK_TOP);
            } else {
                add(s.dip, dipPoint(slot));
                add(s.lift, liftedPoint(slot));
            }
        }

        /** Fetches a plate, follows its jaw point to the lock, holds there for
         *  {@code hold} ticks and, when {@code away} is given, backs off by it. */
        void fit(FabGantryRender.Sub s, int hold, Vec3 away) {
            fetch(s);
            follow(s.start, s.lock, s::jawAt);
            add(s.lock + hold, s.jawAt(s.lock));
            if (away != null) add(s.lock + hold + 6, s.jawAt(s.lock).add(away));
        }

        Track build() {
            add(344, null); // back to rest at the end
            return new Track(keys, follows);
        }
    }

    private static Track track(int slot) {
        Builder b = new Builder(slot);
        int sd = b.side;

        if (slot < 2) {
            // side arms: front leg plate, drill seams, sleeve, front cover, helmet half
            b.fit(slot == 0 ? FabGantryRender.Sub.LEG_F_R : FabGantryRender.Sub.LEG_F_L, 2,
                    new Vec3(sd * 0.25, 0.15, 0.25));
            int last = 0;
            // DRILLS rows read {slot, seam index, start tick, end tick}. Seams are worked in list
            // order; last holds the final end tick.
            for (int[] d : SuitUpTimeline.DRILLS) {
                if (d[0] != slot) continue;
                Vec3 p = seam(slot, d[1]);
                Vec3 off = new Vec3(sd * 0.11, 0, 0), gap = new Vec3(sd * 0.10, 0, 0);
                int t0 = d[2], t1 = d[3];
                b.add(t0 - 7, p.add(sd * 0.36, -0.05, 0.20)); // approach
                b.add(t0 - 4, p.add(off).add(gap).add(0, 0.06, 0)); // line up with the seam
                // The gap closes from 0.10 to 0 as drillIn rises, so the head moves onto the seam
                // while drilling.
                b.follow(t0, t1, t -> p.add(off).add(gap.scale(1 - SuitUpTimeline.drillIn(t, t0, t1)))); // drill in
                last = t1;
            }
            b.add(last + 4, seam(slot, 1).add(sd * 0.30, 0.20, 0.10)); // clear the last seam

            FabGantryRender.Sub sl = slot == 0 ? FabGantryRender.Sub.SLEEVE_R : FabGantryRender.Sub.SLEEVE_L;
            b.fetch(sl);
            b.add(sl.lift + 10, sl.jawAt(sl.start).add(sd * 0.1, 0.25, 0));

            // the sleeve is carried by its collar lug through two follow spans
            b.follow(sl.start, 188, t -> SuitUpMechanics.collarLug(sl, t));
            // Two follow spans meet at tick 188; sample takes the first match in list order, so
            // tick 188 uses the first span.
            b.follow(188, 198, t -> SuitUpMechanics.collarLug(sl, t));

            FabGantryRender.Sub cf = slot == 0 ? FabGantryRender.Sub.COVER_F_R : FabGantryRender.Sub.COVER_F_L;
            b.fit(cf, 4, null);
            b.add(cf.lock + 12, cf.jawAt(cf.lock).add(sd * 0.45, 0.1, 0.25));

            FabGantryRender.Sub hm = slot == 0 ? FabGantryRender.Sub.HELM_R : FabGantryRender.Sub.HELM_L;
            b.fetch(hm);
            b.add(hm.lift + 7, new Vec3(sd * 1.35, 2.20, 0.15));         // above the head
            b.follow(hm.start, hm.lock, hm::jawAt);
            b.add(hm.lock + 3, hm.jawAt(hm.lock));            // hold at the lock
            b.add(hm.lock + 9, hm.jawAt(hm.lock).add(sd * 0.30, 0.20, 0.05)); // back off
        } else {
            // back arm: back leg plate, back chassis, back cover, mask
            b.fit(FabGantryRender.Sub.LEG_B, 2, new Vec3(0, 0.20, -0.30));
            FabGantryRender.Sub ch = FabGantryRender.Sub.CHASSIS_B;
            b.fetch(ch);
            b.follow(ch.start, ch.lock, ch::jawAt);
            b.add(ch.lock + 3, ch.jawAt(ch.lock));
            b.add(ch.lock + 9, ch.jawAt(ch.lock).add(0, 0.20, -0.30));
            b.fit(FabGantryRender.Sub.COVER_B, 6, new Vec3(0, 0.20, -0.35));
            FabGantryRender.Sub m = FabGantryRender.Sub.MASK;
            b.fetch(m);
            b.add(m.start - 8, m.jawAt(m.start).add(0, 0.10, -0.35)); // line up in front of the mask's start
            b.follow(m.start, m.lock, m::jawAt);
            b.add(m.lock + 3, m.jawAt(m.lock));               // hold at the lock
            b.add(m.lock + 12, m.jawAt(m.lock).add(0, 0.35, -0.45)); // back off
        }
        return b.build();
    }

    /**
     * Built once at class load, since each track depends only on its slot.
     */
    private static final Track[] TRACKS = {track(0), track(1), track(2)};

    /* --- runtime: position → two-link solve + rest blend, per arm --------------- */

    private static final class Sample {
        Vec3 at;            // head target
        float rest;         // rest blend 0..1
    }

    private static Vec3 pos(List<Key> track, int i, int slot) {
        Key k = track.get(Math.max(0, Math.min(track.size() - 1, i)));
        return k.at == null ? REST_HEAD[slot] : k.at;
    }

    private static float restOf(List<Key> track, int i) {
        return track.get(Math.max(0, Math.min(track.size() - 1, i))).at == null ? 1f : 0f;
    }

    private static Sample sample(int slot, float t) {
        Track tr = TRACKS[slot];
        Sample out = new Sample();
        // Inside a follow span the live path wins outright and rest is 0, whatever the keys say.
        for (Follow f : tr.follows) {                     // follow spans take precedence over the keys
            if (t >= f.t0 && t <= f.t1) { out.at = f.path.apply(t); out.rest = 0; return out; }
        }
        List<Key> track = tr.keys;
        if (t <= track.get(0).tick) { out.at = pos(track, 0, slot); out.rest = restOf(track, 0); return out; }
        int i = 0;
        while (i + 1 < track.size() && track.get(i + 1).tick <= t) i++;
        if (i + 1 >= track.size()) { out.at = pos(track, i, slot); out.rest = restOf(track, i); return out; }
        // Span is at least 1, so equal ticks cannot divide by zero.
        float t0 = track.get(i).tick, t1 = track.get(i + 1).tick, span = Math.max(1f, t1 - t0);
        float u = (t - t0) / span;
        Vec3 p0 = pos(track, i, slot), p1 = pos(track, i + 1, slot);
        // Cubic Hermite with Catmull-Rom style tangents; a tangent is zero at the
        // first key and wherever neighbouring keys coincide.
        Vec3 pm = pos(track, i - 1, slot), pp = pos(track, i + 2, slot);
        // Neighbour indices are clamped to the list, so the first and last keys reuse themselves
        // as neighbours.
        float tm = track.get(Math.max(0, i - 1)).tick, tp = track.get(Math.min(track.size() - 1, i + 2)).tick;
        // Tangents are scaled by span over the neighbour interval, keeping speed steady across
        // keys with uneven tick spacing.
        Vec3 m0 = (i == 0 || p0.distanceToSqr(pm) < 1e-8 || p0.distanceToSqr(p1) < 1e-8)
                ? Vec3.ZERO : p1.subtract(pm).scale(span / Math.max(1f, t1 - tm));
        Vec3 m1 = (i + 2 >= track.size() || p1.distanceToSqr(pp) < 1e-8 || p0.distanceToSqr(p1) < 1e-8)
                ? Vec3.ZERO : pp.subtract(p0).scale(span / Math.max(1f, tp - t0));
        float u2 = u * u, u3 = u2 * u;
        float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
        out.at = p0.scale(h00).add(m0.scale(h10)).add(p1.scale(h01)).add(m1.scale(h11));
        // Rest blends with an eased u, so an arm leaving or returning to rest fades its angles in
        // and out.
        out.rest = net.minecraft.util.Mth.lerp(SuitUpTimeline.ease(u), restOf(track, i), restOf(track, i + 1));
        return out;
    }

    /** The arm's head target at time t, rest resolved to its rest point. */
    static Vec3 head(int slot, float t) { return sample(slot, t).at; }

    /** The arm angles that put its head at p. */
    static float[] reach(int slot, Vec3 p) { return solve(slot, p); }

    /** The arm's resting head point. */
    static Vec3 restHead(int slot) { return REST_HEAD[slot]; }

    /** Two-link solve: {swivel, lean, bend} in degrees for a head target p. */
    private static float[] solve(int slot, Vec3 p) {
        float[] tur = TURRETS[slot];
        double gx = p.x - tur[0], gz = p.z - tur[1];
        // Rotates the target into the turret's frame by its yaw; lz is the turret's forward reach,
        // lx its sideways offset.
        double yaw = Math.toRadians(tur[2]), lx = gx * Math.cos(yaw) - gz * Math.sin(yaw),
                lz = gx * Math.sin(yaw) + gz * Math.cos(yaw);
        double d = Math.sqrt(lx * lx + lz * lz);
        float swivel = (float) Math.toDegrees(Math.atan2(lx, lz));

        float[] arm = ARMS[slot];
        // The second link includes the forearm, 0.1, and the HEAD reach, so the solve aims the
        // head and not the wrist.
        double l1 = arm[1], l2 = arm[3] + 0.1 + HEAD; // forearm + head reach
        double dy = p.y - SHOULDER, dz = d, r = Math.sqrt(dy * dy + dz * dz);
        // Clamps the reach just inside the reachable ring, so acos stays defined and the arm never
        // locks fully straight.
        r = net.minecraft.util.Mth.clamp(r, Math.abs(l1 - l2) + 0.05, l1 + l2 - 0.02);
        double alpha = Math.atan2(dz, dy),
                beta = Math.acos(net.minecraft.util.Mth.clamp((l1 * l1 + r * r - l2 * l2) / (2 * l1 * r), -1, 1));
        double theta1 = alpha - beta, ey = l1 * Math.cos(theta1), ez = l1 * Math.sin(theta1),
                ty = dy * r / Math.max(1e-6, Math.sqrt(dy * dy + dz * dz)),
                tz = dz * r / Math.max(1e-6, Math.sqrt(dy * dy + dz * dz));
        double theta2 = Math.atan2(tz - ez, ty - ey);
        float lean = (float) -Math.toDegrees(theta1), bend = (float) Math.toDegrees(theta2 - theta1);

        // Model offsets are removed: lean drops arm[0], and bend drops both arm[0] and arm[2].
        return new float[]{
                swivel,
                lean - arm[0],
                bend - (arm[2] + arm[0])};
    }

    /** The gantry's pose at time t: arm angles, jaws, drill spin, supports and hatches. */
    static GantryModel.Pose pose(float t) {
        // arm angles, faded toward zero by the rest blend
        float[][] sw = new float[3][];
        for (int slot = 0; slot < 3; slot++) {
            Sample s = sample(slot, t);
            float[] o = solve(slot, s.at);
            float w = 1f - s.rest;
            // With rest = 1 all three angles become 0, the model's neutral pose, whatever the
            // solve returned.
            sw[slot] = new float[]{o[0] * w, o[1] * w, o[2] * w};
        }

        float[] jaws = new float[3];
        for (int slot = 0; slot < 3; slot++) {
            jaws[slot] = 0.08f; // open at rest
            for (FabGantryRender.Sub s : FabGantryRender.Sub.values()) {
                if (s.arm != slot || s.carrier() != null) continue;
                // The sleeve grip lasts until two ticks after the first cover tick, not until its
                // own lock.
                int until = s == FabGantryRender.Sub.SLEEVE_R || s == FabGantryRender.Sub.SLEEVE_L
                        ? SuitUpTimeline.COVERS[0] + 2 : s.lock + 2; // sleeves stay gripped until the covers
                if (t >= s.dip + 3 && t < until) jaws[slot] = -0.04f; // closed while carrying
            }
            for (int[] d : SuitUpTimeline.DRILLS) if (d[0] == slot && t >= d[2] - 2 && t < d[3] + 2) jaws[slot] = -0.04f; // closed while drilling
            // After tick 344 every jaw sits at 0, overriding both open and closed values.
            if (t >= 344) jaws[slot] = 0;
        }

        float spinR = SuitUpTimeline.drillSpin(0, t) % 360f, spinL = SuitUpTimeline.drillSpin(1, t) % 360f,
                hatches = SuitUpTimeline.hatchOpen(t);
        // Supports fold out over ticks 0..20 and back in over 336..352.
        float out = SuitUpTimeline.ease(net.minecraft.util.Mth.clamp(t / 20f, 0, 1))
                * (1 - SuitUpTimeline.ease(net.minecraft.util.Mth.clamp((t - 336f) / 16f, 0, 1)));
        return new GantryModel.Pose() {
            public float swivel(int i) { return sw[i][0]; }
            public float lean(int i) { return sw[i][1]; }
            public float bend(int i) { return sw[i][2]; }
            public float head(int i) { return i == 0 ? spinR : i == 1 ? -spinL : 0f; } // the two drills spin in opposite directions
            public float jaw(int i) { return jaws[i]; }
            // Even-indexed supports turn one way and odd ones the other, so pairs mirror.
            public float supportYaw(int i) { return out * 55 * (i % 2 == 0 ? 1 : -1); }
            public float supportElbow(int i) { return out * 30 * (i % 2 == 0 ? 1 : -1); }
            public float hatchOpen(int h) { return hatches; }
        };
    }
}
