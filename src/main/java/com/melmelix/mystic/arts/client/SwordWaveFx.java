/*
 * Drives three client-side visual effects for the sword art: a flying shockwave crescent, the
 * spinning slash's ring trail and short cut traces where strokes land. Each effect is an
 * ArtsFx.Effect whose tick handles lifetime, spawning and sparks, while draw turns its current
 * state into layered glowing ribbons and discs via ArtsDraw. Timing runs on the shared `now` clock
 * measured from each effect's born value. Effects are finished by setting the inherited dead flag.
 * hit is the entry point for landed strokes and queues a Cut into ArtsFx.EFFECTS.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.melmelix.mystic.arts.ArtsConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// The shockwave: a crescent of blade arcs that flies out from the caster's eye along their look
// and bursts where it meets a block or runs out of range. Plus the spinning slash's trail and
// the cut traces left by landed strokes.
final class SwordWaveFx {

    /** Distance from the eye at which the wave starts. */
    static final float START = 1.2f;
    /**
     * Distance gained per unit of `now`, so dist grows from START; for example, 10 units after
     * born the wave is 1.2 + 0.95 * 10 = 10.7 from the eye.
     */
    static final float SPEED = 0.95f;
    /** Vertical half-height of the wave's fan. */
    static final float HALF_H = 1.25f;

    private SwordWaveFx() {}

    /**
     * Launch geometry (from, dir, up, range) is left null until the first tick at or after born,
     * then frozen, so the wave does not follow the caster's later turning.
     */
    static final class Wave extends ArtsFx.Effect {
        private final long seed;
        private Vec3 from, dir, up;
        private float range;
        private boolean burst;

        Wave(int caster, float born, long seed) {
            super(caster, born);
            this.seed = seed;
        }

        /** Distance travelled at {@code now}. */
        private float dist(float now) { return START + SPEED * (now - born); }

        @Override
        void tick(float now) {
            if (now < born) return; // not launched yet
            if (from == null) {
                Player p = ArtsFx.player(caster);
                double reach = ArtsConfig.d(ArtsConfig.SWORD_WAVE_RANGE);
                // When the configured reach does not exceed START, the wave would begin past its
                // own end, so it is dropped without a burst.
                if (p == null || reach <= START) { dead = true; return; }
                from = p.getEyePosition();
                dir = p.getLookAngle().normalize();
                Vec3 right = dir.cross(new Vec3(0, 1, 0));
                // The cross product with world up vanishes when looking straight up or down, so
                // world x stands in to keep the basis defined.
                right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
                up = right.cross(dir).normalize();
                BlockHitResult hit = p.level().clip(new ClipContext(
                        from, from.add(dir.scale(reach)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // Range is the distance to the first collider block along the look, or the full
                // reach on a miss; fluids do not stop the wave.
                range = hit.getType() == HitResult.Type.MISS ? (float) reach
                        : (float) Math.min(reach, hit.getLocation().distanceTo(from));
            }
            float d = dist(now);
            if (d >= range) {
                // burst guards the one-off impact burst and flash, even though dead is set in the
                // same step.
                if (!burst) {
                    burst = true;
                    // Placed 0.1 short of the hit so the burst sits in front of the block face,
                    // but never nearer the eye than START.
                    Vec3 at = from.add(dir.scale(Math.max(START, range - 0.1)));
                    ArtsFx.burst(at, 8, 0.16f, 0.13f, 0);
                    ArtsFx.flash(at, 0.8f, 5);
                }
                dead = true;
                return;
            }
            // sparks along the crescent
            int n = LowPerf.on() ? 1 : 3;
            for (int i = 0; i < n; i++) {
                // Random crescent angle in [-1.1, 1.1] radians, slightly inside the ±1.15 span
                // that draw uses.
                float a = (ArtsFx.rng().nextFloat() * 2 - 1) * 1.1f;
                Vec3 p = point(d, a, 1f);
                ArtsFx.spray(p, dir.scale(-0.05).add(up.scale(Mth.sin(a) * 0.05)),
                        1, 0.5f, 7, 0.05f, 0.95f);
            }
        }

        /** Crescent point at angle {@code a}, sized by {@code scale}. */
        private Vec3 point(float d, float a, float scale) {
            // At angle 0 the point is d ahead and 0.35 below the eye line. At a = 1.1 with scale 1
            // the cosine term pulls it back by about 0.49 and raises it by about 1.11, so the tips
            // trail behind the centre.
            return from.add(dir.scale(d + (Mth.cos(a) - 1) * 0.9f * scale))
                    .add(up.scale(Mth.sin(a) * HALF_H * scale - 0.35));
        }

        @Override
        Vec3 at() { return from; }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            // draw can run before the first tick has captured the geometry, so a null from means
            // nothing to draw yet.
            if (from == null || now < born) return;
            float d = dist(now);
            if (d >= range) return;
            // Brightness holds until 60% of the range, then eases out over the last 40%; the 0.1
            // floor keeps the divisor positive for short ranges.
            float k = 1f - ArtsDraw.smooth((d - range * 0.6f) / Math.max(0.1f, range * 0.4f));
            float grow = 0.55f + 0.45f * ArtsDraw.smooth((now - born) / 3f); // eased scale
            int n = c.low ? 8 : 14;
            float beat = 0.85f + 0.15f * Mth.sin(now * 1.9f + (seed & 7)); // shimmer
            // Two trailing echoes, 0.55 apart, are drawn before the leading crescent at reduced
            // strength (0.18, then 0.4).
            for (int echo = 2; echo >= 0; echo--) {
                float de = d - echo * 0.55f;
                // An echo still closer than 0.72 to the eye is skipped, which suppresses the trail
                // just after launch.
                if (de < START * 0.6f) continue;
                float ke = k * (echo == 0 ? 1f : echo == 1 ? 0.4f : 0.18f);
                List<Vector3f> pts = new ArrayList<>(n + 1);
                float[] w = new float[n + 1];
                float[] ks = new float[n + 1];
                for (int i = 0; i <= n; i++) {
                    float t = (float) i / n * 2f - 1f; // -1 bottom .. +1 top
                    pts.add(c.rel(point(de, t * 1.15f, grow)));
                    // Tent profile over the crescent: t = 0 gives full width and strength, and t =
                    // ±1 gives width 0.3 and strength 0.35 of ke.
                    w[i] = 0.3f + 0.7f * (1f - t * t);
                    ks[i] = ke * (0.35f + 0.65f * (1f - t * t));
                }
                if (echo == 0) {
                    ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 0.62f, w,
                            scaled(ks, 0.42f), ArtsDraw.ORANGE, 1f, 0f);
                }
                ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, pts, 0.24f, w,
                        scaled(ks, 0.8f * beat), ArtsDraw.GOLD, 3f, -now * 0.08f);
                if (echo == 0) {
                    ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, pts, 0.1f, w,
                            scaled(ks, 1.25f), ArtsDraw.HOT, 3f, now * 0.05f);
                }
            }
            // ring discs at the crescent's centre
            Vector3f o = c.rel(point(d, 0, grow));
            Vector3f u = new Vector3f((float) up.x, (float) up.y, (float) up.z);
            Vector3f f = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
            // Both discs face along the flight direction and spin oppositely, the inner one 1.7
            // times faster.
            float spin = ArtsDraw.cadence(now) * 0.35f;
            ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, f, u, 0.46f * grow, spin,
                    ArtsDraw.col(ArtsDraw.GOLD, 0.7f * k));
            ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, f, u, 0.22f * grow, -spin * 1.7f,
                    ArtsDraw.col(ArtsDraw.PALE, 0.8f * k));
        }
    }

    /** The spinning slash's horizontal arc trail, centred on the caster's current position at
     *  hand height. */
    static final class Spin extends ArtsFx.Effect {
        static final float RADIUS = 1.55f;
        /**
         * Lives for as many time units as the SPIN stroke lasts, which is 11 per SwordMoves.TICKS.
         */
        private final float life = SwordMoves.ticks(SwordMoves.SPIN);
        private final float yaw;

        Spin(int caster, float born) {
            super(caster, born);
            Player p = ArtsFx.player(caster);
            // Yaw is frozen at creation so the arc stays aligned with the stroke's starting
            // heading. An absent caster falls back to yaw 0.
            yaw = p == null ? 0 : p.getYRot() * Mth.DEG_TO_RAD;
        }

        @Override
        void tick(float now) {
            if (now - born > life) { dead = true; return; }
            Player p = ArtsFx.player(caster);
            float u = (now - born) / life;
            // Sparks are thrown from the sweep head only while it is moving, between 20% and 62%
            // of the life.
            if (p != null && u > 0.20f && u < 0.62f) {
                float a = head(u);
                Vec3 out = ray(a);
                Vec3 tip = p.position().add(0, p.getBbHeight() * 0.58, 0)
                        .add(out.scale(RADIUS));
                ArtsFx.spray(tip, out.scale(0.12).add(0, 0.02, 0),
                        LowPerf.on() ? 1 : 3, 0.4f, 7, 0.05f, 1f);
            }
        }

        /** Eased sweep head angle — shared by tick and draw. */
        private static float head(float u) {
            // Starts at -2.2 rad at u = 0.20 and advances by one full turn scaled by the eased
            // progress of the 0.20 to 0.62 window.
            return -2.2f + ArtsDraw.smooth((u - 0.20f) / 0.42f) * (Mth.TWO_PI);
        }

        private Vec3 ray(float a) {
            float cs = Mth.cos(a), sn = Mth.sin(a);
            // Horizontal unit vector rotated by a from the frozen yaw. At a = 0 it is (-sin yaw,
            // 0, cos yaw), the heading of that yaw.
            return new Vec3(-Mth.sin(yaw) * cs - Mth.cos(yaw) * sn, 0,
                    Mth.cos(yaw) * cs - Mth.sin(yaw) * sn);
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            Player p = ArtsFx.player(caster);
            float u = (now - born) / life;
            if (p == null || p.isInvisible() || u <= 0.20f || u >= 1f) return;
            float k = ArtsDraw.smooth((u - 0.20f) / 0.42f);
            float fade = 1f - ArtsDraw.smooth((u - 0.62f) / 0.38f);
            float a1 = head(u);
            // The 4.4 cap keeps the tail from meeting the head once the sweep passes about 70% of
            // a turn.
            float span = Math.min(k * Mth.TWO_PI, 4.4f); // the built arc, capped short of a full lap
            // The centre follows the caster's interpolated position, so the ring travels with them
            // as they move.
            Vec3 mid = p.getPosition(c.partial).add(0, p.getBbHeight() * 0.58, 0);
            int n = c.low ? 16 : 32;
            List<Vector3f> pts = new ArrayList<>(n + 1);
            float[] ks = new float[n + 1];
            float[] w = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float t = (float) i / n; // 0 tail .. 1 head
                // Points run from the tail, span behind the head, up to the head, with strength
                // rising as t squared.
                pts.add(c.rel(mid.add(ray(a1 - span * (1 - t)).scale(RADIUS))));
                ks[i] = t * t * fade;
                w[i] = 0.35f + 0.65f * t;
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 0.5f, w,
                    scaled(ks, 0.4f), ArtsDraw.ORANGE, 1f, 0f);
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, pts, 0.2f, w,
                    scaled(ks, 0.8f), ArtsDraw.GOLD, 4f, -now * 0.1f);
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, pts, 0.08f, w,
                    scaled(ks, 1.2f), ArtsDraw.HOT, 4f, now * 0.06f);
        }
    }

    /** A cut left in the air by a landed stroke: a short bright shear that runs out along its
     *  axis and fades. */
    static final class Cut extends ArtsFx.Effect {
        private static final float LIFE = 5f;
        private final Vec3 at, along;
        private final float len;

        Cut(float born, Vec3 at, Vec3 along, float len) {
            // Caster -1 marks a cut that is not tied to any player.
            super(-1, born);
            this.at = at;
            this.along = along;
            this.len = len;
        }

        @Override
        void tick(float now) { if (now - born > LIFE) dead = true; }

        @Override
        Vec3 at() { return at; }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            float u = (now - born) / LIFE;
            if (u < 0 || u >= 1) return;
            // The shear grows from its start point to full length during the first 35% of the
            // life, while k dims it as 1 - u².
            float run = ArtsDraw.easeOut(u / 0.35f);
            float k = 1f - u * u;
            int n = 6;
            List<Vector3f> pts = new ArrayList<>(n + 1);
            float[] w = new float[n + 1];
            float[] ks = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float t = (float) i / n;
                // Points run from -0.5 len to (run - 0.5) len along the axis, so a fully grown cut
                // is centred on at.
                pts.add(c.rel(at.add(along.scale((t * run - 0.5) * len))));
                // Width peaks mid-cut, is floored at 0.05 at the ends and shrinks to 40% by the
                // end of the life.
                w[i] = Math.max(0.05f, 1f - Math.abs(t * 2f - 1f)) * (1f - u * 0.6f);
                ks[i] = k;
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 0.42f, w,
                    scaled(ks, 0.5f), ArtsDraw.ORANGE, 1f, 0f);
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, pts, 0.11f, w,
                    scaled(ks, 1.2f), ArtsDraw.HOT, 2, 0f);
        }
    }

    /** Leaves a cut trace and sparks where a stroke landed, oriented by the stroke. */
    static void hit(float now, Vec3 at, Vec3 look, int index) {
        // A missing or near-zero look falls back to +z so the basis below is always defined.
        Vec3 f = look == null || look.lengthSqr() < 1e-6
                ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        // Shear direction per stroke: rising goes up and to the right, cleave sweeps left, spin
        // sweeps right, and the finisher slams down.
        Vec3 along = switch (index) {
            case SwordMoves.RISING -> right.scale(0.6).add(up.scale(0.8));
            case SwordMoves.CLEAVE -> right.scale(-1).add(up.scale(-0.08));
            case SwordMoves.SPIN -> right.add(up.scale(0.08));
            default -> up.scale(-1); // finisher: downward slam
        };
        along = along.normalize();
        // The finisher leaves a 1.5-long cut, while rising, cleave and spin leave 1.2.
        float len = index == SwordMoves.FINISHER ? 1.5f
                : index == 4 ? 1.7f : 1.2f;
        ArtsFx.EFFECTS.add(new Cut(now, at, along, len));
        // Finisher sparks are faster and more numerous, with 10 instead of 6.
        ArtsFx.spray(at, along.scale(index == SwordMoves.FINISHER ? 0.3 : 0.22),
                index == SwordMoves.FINISHER ? 10 : 6, 0.45f, 8, 0.06f, 1f);
    }

    /** A copy of {@code src} with every entry multiplied by {@code factor}. */
    private static float[] scaled(float[] src, float factor) {
        // A fresh array each call lets every ribbon pass get its own strength scale without
        // altering the shared ks values.
        float[] out = new float[src.length];
        for (int i = 0; i < src.length; i++) out[i] = src[i] * factor;
        return out;
    }
}
