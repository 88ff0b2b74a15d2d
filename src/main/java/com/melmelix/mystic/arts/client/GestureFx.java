/*
 * Gesture effects, each an ArtsFx.Effect whose tick(now) marks it dead once a fixed time has
 * passed since born, and whose draw(ctx, now) renders it through ArtsDraw from camera-relative
 * positions. Most effects re-read the caster's fists or the point between them from HandAnchors on
 * every draw, so they follow the hand, and they draw nothing when the caster can't be found. Trail
 * differs: its outside caller must feed it through sample, and it draws nothing until two points
 * are stored. Wave and Flash stay at a fixed world point instead.
 */
package com.melmelix.mystic.arts.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gesture effects: the trail that follows a fist, the spinning sigil, the
 * orbit, the fizzle, the spreading wave and the flash.
 */
final class GestureFx {

    private GestureFx() {}

    /**
     * Draws a glowing ribbon through fist positions. Points are stored only during the first
     * record units after birth, and the effect lives another 14 units after that, so the ribbon
     * can cool and fade.
     */
    static final class Trail extends ArtsFx.Effect {
        private final boolean right;
        private final float record;  // how long after birth points are recorded
        private final float width;
        private final List<float[]> pts = new ArrayList<>();  // x,y,z,t
        /**
         * Time of the last spark burst; starting at 0 means the first burst needs time above 0.5
         * and at least two points.
         */
        private float lastSpark;

        Trail(int caster, float born, boolean right, float record, float width) {
            super(caster, born);
            this.right = right;
            this.record = record;
            this.width = width;
        }

        /** Records the fist position, at most one point per 0.2 time units. */
        void sample(float time, float partial) {
            if (time - born > record) { return; }  // recording is over
            Player p = ArtsFx.player(caster);
            if (p == null) { return; }
            Vec3 f = HandAnchors.fist(p, right, partial);
            if (!pts.isEmpty()) {
                float[] l = pts.get(pts.size() - 1);
                // Throttle: with the last point at t=1.0, a sample at 1.1 is dropped and one at
                // 1.2 or later is stored.
                if (time - l[3] < 0.2f) { return; }
            }
            pts.add(new float[]{(float) f.x, (float) f.y, (float) f.z, time});
            // Spark off the fist now and then; faster motion throws harder.
            if (time - lastSpark > 0.5f && pts.size() > 1) {
                // The point before the one just added, so the velocity spans the latest segment.
                float[] l = pts.get(pts.size() - 2);
                // The throttle already keeps segments at least 0.2 apart, and the floor keeps the
                // division bounded.
                float dt = Math.max(0.2f, time - l[3]);
                Vec3 v = new Vec3((f.x - l[0]) / dt, (f.y - l[1]) / dt, (f.z - l[2]) / dt);
                double sp = v.length();
                if (sp > 0.01) {
                    // Keeps the direction but caps the speed at 0.22, then boosts fast motion;
                    // sp=0.1 gives 0.1*(0.5+0.4)=0.09, while sp=1 gives 0.22*1.5=0.33, the largest
                    // possible.
                    v = v.scale(Math.min(1.0, 0.22 / sp)).scale(0.5 + Math.min(1.0, sp * 4));
                    ArtsFx.spray(f, v.add(0, 0.015, 0), 4, 0.35f, 7f, 0.05f, 1f);
                }
                // Updated even when the hand is nearly still, so a still hand also waits 0.5
                // before the next try.
                lastSpark = time;
            }
        }

        @Override
        void tick(float now) {
            if (now - born > record + 14) { dead = true; }
        }

        @Override
        Vec3 at() { return pts.isEmpty() ? null : new Vec3(pts.get(0)[0], pts.get(0)[1], pts.get(0)[2]); }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            int n = pts.size();
            if (n < 2) { return; }
            List<Vector3f> rel = new ArrayList<>(n);
            float[] ks = new float[n], ws = new float[n];
            for (int i = 0; i < n; i++) {
                float[] q = pts.get(i);
                rel.add(new Vector3f((float) (q[0] - c.cam.x), (float) (q[1] - c.cam.y),
                        (float) (q[2] - c.cam.z)));
                float age = now - q[3];         // how long ago the hand was here
                float life = 12f;
                // Each point fades linearly over 12 units: age 0 gives 1, age 6 gives 0.5, and age
                // 12 or more gives 0.
                float k = Mth.clamp(1f - age / life, 0f, 1f);
                float s = (float) i / (n - 1);   // 0 = oldest .. 1 = newest
                // Opacity is freshness squared times a taper along the trail; an oldest point of
                // age 6 gets 0.25*0.35≈0.09.
                ks[i] = k * k * (0.35f + 0.65f * s);
                // The sine runs from sin(0.2)≈0.2 at the tail to about 0.98 at the head, so width
                // goes from about 0.48 to 0.99, then shrinks to 0.6 as the point ages.
                ws[i] = (0.35f + 0.65f * Mth.sin(s * Mth.PI * 0.5f + 0.2f)) * (0.6f + 0.4f * k);
            }
            // The trail cools once recording ends.
            float cool = Mth.clamp((now - born - record) / 10f, 0f, 1f);
            // cool is 0 while recording and reaches 1 ten units later, so the colour ramp moves
            // from 1 down to 0.55.
            float[] rgb = ArtsDraw.ramp(1f - cool * 0.45f);
            // The last two arguments grow with the point count and shift with time.
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, rel, width, ws, ks, rgb,
                    n / 6f, -now * 0.1f);  // flows
            // A wide soft glow beneath it.
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, rel, width * 3.0f, ws,
                    scale(ks, 0.22f), ArtsDraw.ORANGE, 1f, 0);
        }

        /**
         * Returns a new array so ks stays unscaled for the first ribbon.
         */
        private static float[] scale(float[] a, float k) {
            float[] o = new float[a.length];
            for (int i = 0; i < a.length; i++) { o[i] = a[i] * k; }
            return o;
        }
    }

    /**
     * A spinning sigil in front of the right fist. It follows the hand for a
     * while, then stays in place and fades out at the end of its life.
     */
    static final class Sigil extends ArtsFx.Effect {
        /**
         * Low three bits offset the spin phase; the whole value seeds the spark ring.
         */
        private final long seed;
        private final float life;
        /** Where the sigil stands; stops following the hand after a while. */
        private Vec3 left;
        /**
         * View direction captured together with left; the disc faces along it.
         */
        private Vec3 normal;

        /**
         * Defaults to a life of 22 units.
         */
        Sigil(int caster, float born, long seed) { this(caster, born, seed, 22f); }

        Sigil(int caster, float born, long seed, float life) {
            super(caster, born);
            this.seed = seed;
            this.life = life;
        }

        @Override
        void tick(float now) {
            if (now - born > life) { dead = true; }
            // A few sparks early on.
            if (now - born > 2 && now - born < 5) {
                Player p = ArtsFx.player(caster);
                // tick has no partial tick, so the fist is read at partial 0; sparks come only
                // between 2 and 5 units of age.
                if (p != null) { ArtsFx.burst(HandAnchors.fist(p, true, 0), 2, 0.06f, 0.07f, 1); }
            }
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            Player p = ArtsFx.player(caster);
            if (p == null) { return; }
            float t = now - born;
            // Follow the hand at first.
            if (left == null || t < 8) {
                Vec3 f = HandAnchors.fist(p, true, c.partial);
                Vec3 look = p.getViewVector(c.partial);
                left = f.add(look.scale(0.12));
                normal = look;
            }
            // Grows in over the first 4 units and fades during the last 6; with life 22 the fade
            // runs from 16 to 22.
            float k = ArtsDraw.pop(t / 4f) * (1 - ArtsDraw.smooth((t - (life - 6)) / 6f));
            if (k <= 0.01f) { return; }
            Vector3f o = c.rel(left);
            Vector3f[] f = ArtsDraw.frame(new Vector3f((float) normal.x, (float) normal.y,
                    (float) normal.z), new Vector3f(0, 1, 0));
            // Adding 0 to 7 by seed keeps sigils with different seeds out of step.
            float spin = ArtsDraw.cadence(now) * 0.22f + (seed & 7);
            // Radius is 0.17 at k=1 and never more than 0.17*1.15≈0.196.
            float r = 0.17f * Math.min(k, 1.15f);
            ArtsDraw.disc(c.glow(ArtsDraw.SIGIL), c, o, f[0], f[1], r, spin,
                    ArtsDraw.col(ArtsDraw.PALE, k));
            // Inner disc at 55% of the radius, spinning the other way 1.7 times as fast.
            ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, f[0], f[1], r * 0.55f, -spin * 1.7f,
                    ArtsDraw.col(ArtsDraw.GOLD, k * 0.8f));
            ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, o, r * 2f, 0, 1, 0,
                    ArtsDraw.col(ArtsDraw.ORANGE, k * 0.25f));
            // A ring of drifting sparks.
            ArtsDraw.Shower sh = new ArtsDraw.Shower();
            sh.count = 46; sh.speed = 0.03f; sh.speedVar = 0.06f; sh.out = 0.025f;
            sh.life = 3; sh.lifeVar = 4; sh.width = 0.012f;
            sh.k = Math.min(1f, k) * 0.9f;
            ArtsDraw.shower(c.pixels(), c, o, f[0], f[1], r, 1f, seed, now, sh);
        }
    }

    /** A circle of sparks orbiting the point between the hands. */
    static final class Orbit extends ArtsFx.Effect {
        /**
         * Sets the turn direction of the ring and, with opposite sign, the shower direction.
         */
        private final boolean ccw;
        private final long seed;

        Orbit(int caster, float born, boolean ccw, long seed) {
            super(caster, born);
            this.ccw = ccw;
            this.seed = seed;
        }

        /**
         * Lives 16 units; the fade in draw ends at the same time.
         */
        @Override
        void tick(float now) { if (now - born > 16) { dead = true; } }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            Player p = ArtsFx.player(caster);
            if (p == null) { return; }
            float t = now - born;
            // Pops in over 3 units and fades from age 10 to 16.
            float k = ArtsDraw.pop(t / 3f) * (1 - ArtsDraw.smooth((t - 10) / 6f));
            if (k <= 0.01f) { return; }
            Vec3 ctr = HandAnchors.between(p, c.partial);
            Vec3 look = p.getViewVector(c.partial);
            // Up/right relative to the view: the orbit plane, like a clock face.
            Vector3f n = new Vector3f((float) look.x, (float) look.y, (float) look.z);
            Vector3f[] f = ArtsDraw.frame(n, new Vector3f(0, 1, 0));
            // The shower uses the negated first axis, while the disc below uses f[0] unchanged.
            Vector3f right = new Vector3f(f[0]).negate();
            Vector3f upv = f[1];
            Vector3f o = c.rel(ctr);
            float dir = ccw ? 1 : -1;
            // A steady 0.32 per unit, plus an eased extra term over the first 10 units.
            float turn = dir * (t * 0.32f + ArtsDraw.easeOut(t / 10f) * 1.2f);
            // Radius breathes between 0.28 and 0.40.
            float radius = 0.34f + 0.06f * Mth.sin(t * 0.4f);
            ArtsDraw.Shower sh = new ArtsDraw.Shower();
            sh.count = 120; sh.dir = ccw ? -1 : 1; sh.speed = 0.05f; sh.speedVar = 0.1f;
            sh.out = 0.03f; sh.life = 3; sh.lifeVar = 5; sh.width = 0.014f;
            sh.k = Math.min(k, 1f);
            ArtsDraw.shower(c.pixels(), c, o, right, upv, radius, 1f, seed, now, sh);
            // Guide ring at 1.25 times the spark radius, turning at half rate against turn.
            ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, f[0], f[1], radius * 1.25f,
                    -turn * 0.5f, ArtsDraw.col(ArtsDraw.AMBER, k * 0.35f));
        }
    }

    /** Sparks flicking off between the hands and a flickering ring: a failed cast. */
    static final class Fizzle extends ArtsFx.Effect {
        /**
         * Sparks are spawned once, here, at partial 0; without a caster none appear and only the
         * ring in draw remains.
         */
        Fizzle(int caster, float born) {
            super(caster, born);
            Player p = ArtsFx.player(caster);
            if (p != null) {
                Vec3 at = HandAnchors.between(p, 0);
                // Seven quick sparks in random unit directions, speed 0.05 to 0.11, life 3 to 5.
                for (int i = 0; i < 7; i++) {
                    Vec3 d = new Vec3(ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian(),
                            ArtsFx.rng().nextGaussian()).normalize();
                    ArtsFx.Spark s = ArtsFx.spark(at, d.scale(0.05 + ArtsFx.rng().nextFloat() * 0.06),
                            3 + ArtsFx.rng().nextInt(3), 0.045f, 0);
                    s.heat = 0.55f; s.drag = 0.8f;
                }
                // Slower embers that drift and bounce.
                for (int i = 0; i < 12; i++) {
                    // Twelve embers rising 0.02 to 0.06 with small sideways scatter, life 12 to
                    // 23, bouncing under light gravity.
                    ArtsFx.Spark s = ArtsFx.spark(at, new Vec3(
                            ArtsFx.rng().nextGaussian() * 0.035,
                            0.02 + ArtsFx.rng().nextFloat() * 0.04,
                            ArtsFx.rng().nextGaussian() * 0.035),
                            12 + ArtsFx.rng().nextInt(12), 0.04f, 5);
                    s.grav = 0.02f; s.drag = 0.96f; s.heat = 0.32f; s.bounce = true;
                }
            }
        }

        @Override
        void tick(float now) { if (now - born > 10) { dead = true; } }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            Player p = ArtsFx.player(caster);
            if (p == null) { return; }
            float t = now - born;
            // When floor(now*1.5) is a multiple of 3, a third of the time, the ring dims to 0.2.
            float flick = ((int) (now * 1.5f) % 3 == 0) ? 0.2f : 1f;
            // Falls from 0.5 to 0 over the 10-unit life; at t=5 and full flick it is 0.25.
            float k = (1 - t / 10f) * flick * 0.5f;
            Vec3 look = p.getViewVector(c.partial);
            Vector3f[] f = ArtsDraw.frame(new Vector3f((float) look.x, (float) look.y,
                    (float) look.z), new Vector3f(0, 1, 0));
            // Radius grows from 0.22 to 0.42 by t=10 while the ring turns 0.1 per unit.
            ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, c.rel(HandAnchors.between(p, c.partial)),
                    f[0], f[1], 0.22f + t * 0.02f, t * 0.1f, ArtsDraw.col(ArtsDraw.AMBER, k));
        }
    }

    /** A flat ring of sparks spreading out from a point. */
    static final class Wave extends ArtsFx.Effect {
        /**
         * A fixed world point: the wave does not follow anyone.
         */
        private final Vec3 at;
        private final long seed;

        Wave(float born, Vec3 at, long seed) {
            super(-1, born);  // no caster
            this.at = at;
            this.seed = seed;
        }

        @Override
        void tick(float now) { if (now - born > 8) { dead = true; } }

        @Override
        Vec3 at() { return at; }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            float u = (now - born) / 8f;
            // Also reached at the moment tick marks the wave dead.
            if (u >= 1) { return; }
            ArtsDraw.Shower sh = new ArtsDraw.Shower();
            sh.count = 160; sh.speed = 0.03f; sh.speedVar = 0.1f; sh.out = 0.12f;
            sh.life = 3; sh.lifeVar = 4; sh.grav = 0;
            // Quadratic fade: u=0.5 gives 0.25.
            sh.k = (1 - u) * (1 - u);
            // Spanned by world x and z, so the ring lies flat whatever the view.
            ArtsDraw.shower(c.pixels(), c, c.rel(at), new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                    0.4f + 2.2f * ArtsDraw.easeOut(u), 1f, seed, now, sh);
        }
    }

    /** A short burst of light at a point. */
    static final class Flash extends ArtsFx.Effect {
        private final Vec3 at;
        private final float size;
        private final float life;

        Flash(int caster, float born, Vec3 at, float size, float life) {
            super(caster, born);
            this.at = at;
            this.size = size;
            this.life = life;
        }

        @Override
        void tick(float now) { if (now - born > life) { dead = true; } }

        @Override
        Vec3 at() { return at; }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            // Fraction of life used, from 0 at birth; drawing stops at 1.
            float u = (now - born) / life;
            if (u >= 1) { return; }
            float k = (1 - u) * (1 - u);  // fades out over the life
            Vector3f o = c.rel(at);
            // The soft glow grows from 0.7 to 1.3 times size as it fades.
            ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, o, size * (0.7f + 0.6f * u), 0, 1, 0,
                    ArtsDraw.col(ArtsDraw.GOLD, k * 0.8f));
            float reach = size * (0.35f + 0.95f * ArtsDraw.easeOut(u));
            // The seed comes from birth time and position, so one flash draws the same needles on
            // every frame.
            ArtsDraw.needles(c.pixels(), c, o, 22, size * 0.1f + reach * 0.35f * u, reach,
                    (long) (born * 31) + (long) (at.x * 7) + (long) (at.z * 13), 0.014f,
                    k * 1.1f, 1f - u * 0.5f);
            // The hot core shrinks to nothing by the end of the life.
            ArtsDraw.sprite(c.glow(ArtsDraw.SPARKS), c, o, size * 0.16f * (1 - u), 3, 8, 0,
                    ArtsDraw.col(ArtsDraw.HOT, k));
        }
    }

}
