/*
 * Animates a bolt that flies from a start point at a fixed velocity per tick and either hits
 * something or fizzles out. The head's position is traced along the velocity, plus an offset
 * toward the caster's fist that blends away over the first few ticks. While the bolt flies, tick()
 * sprays particles and draw() renders a trail, the glowing head, a sigil disc and orbiting
 * fragments. end() freezes the head and spawns either the impact (flash, burst and Ring) or a
 * small burst. After end() only the trail lingers, and the effect dies 6 ticks later.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Bolt projectile: hot head with a trail, a gold sigil disc facing the flight
 *  path and orbiting fragments. On impact it leaves a flash, a spark burst and
 *  an expanding gold ring; otherwise a small burst. */
final class BoltFx extends ArtsFx.Effect {
    private final int id;
    private final Vec3 from, vel;
    private final long seed;
    /**
     * Negative while flying; end() sets it, and tick() and draw() branch on it.
     */
    float endAt = -1;
    private Vec3 endPos;
    private final double maxFlight;
    private Vec3 palmOff = Vec3.ZERO;
    /**
     * Ticks over which the fist offset is blended out.
     */
    private static final float PALM_EASE = 5f;

    BoltFx(int caster, float now, int id, Vec3 from, Vec3 vel, long seed) {
        super(caster, now);
        this.id = id;
        this.from = from;
        this.vel = vel;
        this.seed = seed;
        // Ticks needed to cover 30 units. For example, a speed of 1.5 per tick gives 20. A
        // near-zero speed uses 1 so it never divides by zero.
        this.maxFlight = vel.length() < 1.0e-4 ? 1 : 30 / vel.length();
        var p = ArtsFx.player(caster);
        if (p != null) {
            // Offset from the start point to 0.12 ahead of the caster's fist along the flight
            // direction.
            Vec3 off = HandAnchors.fist(p, true, 0).add(vel.normalize().scale(0.12)).subtract(from);
            // Only kept within 2.5 units (6.25 squared), so a far fist leaves the head at the
            // start point.
            if (off.lengthSqr() < 6.25) palmOff = off;
        }
    }

    private Vec3 pos(float t) {
        // The offset is scaled by k. A negative t only clamps the travel term.
        float k = 1 - ArtsDraw.smooth(t / PALM_EASE);
        return from.add(vel.scale(Math.max(0, t))).add(palmOff.scale(k));
    }

    void end(float now, Vec3 at, int flagsHand) {
        this.endAt = now;
        this.endPos = at;
        // Any nonzero flag gives the full impact; zero gives a 4-particle burst.
        if (flagsHand != 0) impact(at, now, seed);
        else ArtsFx.burst(at, 4, 0.05f, 0.08f, 1);
    }

    static void impact(Vec3 at, float now, long seed) {
        ArtsFx.burst(at, 14, 0.22f, 0.14f, 0);
        ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, at, 0.9f, 6));
        ArtsFx.EFFECTS.add(new Ring(now, at));
    }

    @Override
    void tick(float now) {
        float t = now - born;
        // && binds tighter, so the bolt dies 6 ticks after end(), or maxFlight + 10 ticks after
        // birth when end() never comes.
        if (endAt >= 0 && now - endAt > 6 || t > maxFlight + 10) {
            dead = true;
            return;
        }
        if (endAt < 0) {
            Vec3 p = pos(t);
            // One particle per tick under low-performance mode, four otherwise.
            ArtsFx.spray(p, vel.scale(0.18), LowPerf.on() ? 1 : 4, 0.45f, 6, 0.05f, 1);
        }
    }

    @Override
    Vec3 at() {
        return endPos != null ? endPos : pos(ArtsFx.now() - born);
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        float t = now - born;
        // The head time stops at endAt, so the trail stays frozen behind the end point.
        float head = endAt >= 0 ? endAt - born : t;
        // Fades over 3 ticks, so 1.5 ticks after end() it is 0.5.
        float fade = endAt >= 0 ? Math.max(0, 1 - (now - endAt) / 3) : 1;
        if (fade <= 0.01f) return;

        // Draw the head parked at the end position once ended,
        // the flying head at the lerped position otherwise.
        Vec3 p = endAt >= 0 && endPos != null ? endPos : pos(head);
        Vector3f o = c.rel(p);
        float grow = ArtsDraw.pop(t / 2);

        // trail of recent head positions, fading toward the tail
        List<Vector3f> trail = new ArrayList<>();
        float[] ks = new float[7];
        float[] ws = new float[7];
        for (int i = 0; i < ks.length; i++) {
            // Seven samples 0.55 ticks apart. i = 0 lies 3.3 ticks back and i = 6 is the head.
            float back = (ks.length - 1 - i) * 0.55f;
            // Clamping at birth bunches the early trail at the start.
            float tt = Math.max(0, head - back);
            trail.add(c.rel(pos(tt)));
            float s = i / (float) (ks.length - 1);
            // Alpha rises as s squared, so i = 3 gets 0.25. Width runs from 0.25 to 1.
            ks[i] = s * s * fade;
            ws[i] = 0.25f + 0.75f * s;
        }
        // The trail lingers 2 ticks after end(), shorter than the 3-tick fade.
        if (endAt < 0 || now - endAt < 2)
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, trail, 0.13f, ws, ks, ArtsDraw.PALE, 1, -now * 0.2f);

        if (endAt >= 0) return;

        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, o, 0.55f * grow, 0, 1,
                0, ArtsDraw.col(ArtsDraw.ORANGE, 0.55f));
        ArtsDraw.needles(c.pixels(), c, o, 12, 0.04f, 0.3f * grow,
                seed + (long) ArtsDraw.cadence(now) * 17, 0.014f, 1, 1);
        ArtsDraw.sprite(c.glow(ArtsDraw.SPARKS), c, o, 0.13f * grow, 3, 8,
                0, ArtsDraw.col(ArtsDraw.HOT, 1));

        // gold sigil disc facing the flight path, spinning
        Vec3 d = vel.normalize();
        Vector3f dn = new Vector3f((float) d.x, (float) d.y, (float) d.z);
        // Two axes across the flight direction; the disc is drawn in their plane, 0.08 behind the
        // head.
        Vector3f[] f = ArtsDraw.frame(dn, new Vector3f(0, 1, 0));
        float spin = ArtsDraw.cadence(now) * 0.5f;
        ArtsDraw.disc(c.glow(ArtsDraw.SIGIL), c,
                new Vector3f(o).sub(new Vector3f(dn).mul(0.08f)), f[0], f[1],
                0.15f * grow, spin, ArtsDraw.col(ArtsDraw.GOLD, 0.9f));

        // orbiting fragments on the sigil plane
        VertexConsumer fr = c.glow(ArtsDraw.FRAG);
        int frags = c.low ? 3 : 5;
        for (int i = 0; i < frags; i++) {
            // Evenly spaced by 2π / frags, with the phase shifted by the seed's low 3 bits.
            float a = now * 0.9f + i * Mth.TWO_PI / frags + (seed & 7);
            // The radius swings between 0.10 and 0.16. Each fragment below sits a further 0.05
            // behind.
            float r = 0.13f + 0.03f * Mth.sin(now * 0.7f + i);
            Vector3f q = new Vector3f(o)
                    .add(new Vector3f(f[0]).mul(Mth.cos(a) * r))
                    .add(new Vector3f(f[1]).mul(Mth.sin(a) * r))
                    .sub(new Vector3f(dn).mul(0.12f + 0.05f * i));
            ArtsDraw.sprite(fr, c, q, 0.07f * grow, 0, 1,
                    a, ArtsDraw.col(ArtsDraw.PALE, 0.95f));
        }
    }

    /** Expanding gold ring that fades out and dies after 6 ticks. */
    static final class Ring extends ArtsFx.Effect {
        private final Vec3 at;

        Ring(float born, Vec3 at) {
            super(-1, born);
            this.at = at;
        }

        @Override
        void tick(float now) {
            if (now - born > 6) dead = true;
        }

        @Override
        Vec3 at() {
            return at;
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            // u goes from 0 to 1 over the 6 ticks, matching tick().
            float u = (now - born) / 6;
            if (u >= 1) return;
            float size = 0.25f + 0.75f * ArtsDraw.easeOut(u);
            // Seeded from the birth time, so the needle layout stays the same every frame.
            ArtsDraw.needles(c.pixels(), c, c.rel(at), 30, size * 0.5f, size * 1.5f,
                    (long) (born * 17), 0.016f, 1 - u, 1 - u * 0.6f);
            ArtsDraw.sprite(c.glow(ArtsDraw.RING_CORE), c, c.rel(at), size * 0.7f, 0, 1,
                    u * 2, ArtsDraw.col(ArtsDraw.GOLD, (1 - u) * 0.7f));
        }
    }
}
