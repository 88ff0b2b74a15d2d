package com.melmelix.quantum.turret.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.quantum.turret.ChronoTurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The turret's render-time effects.
 *
 * <ul>
 *   <li><b>Charging</b>: a bloom and inward spokes at the barrel tip, plus a thin sight line and
 *       a point of light on the target.</li>
 *   <li><b>Firing</b>: a burst of tracer lines flying from the muzzle to random points around
 *       the aimed-at point, with a muzzle flash per shot and sparks where each bullet lands.</li>
 *   <li><b>Cooldown</b>: a fading warm glow at the muzzle.</li>
 * </ul>
 *
 * <p>All shapes are camera-held quads drawn into the lightning render type, or into an
 * emissive translucent type while a shader pack is active.
 */
final class TurretFx {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** Charge colours, outer to inner. */
    private static final float[] SHEATH = {0.10f, 0.36f, 1.00f};
    private static final float[] BODY = {0.32f, 0.68f, 1.00f};
    private static final float[] CORE = {0.90f, 0.97f, 1.00f};
    /** The fired stream: white-hot line, warm-gold spark. */
    private static final float[] HOT = {1.00f, 0.97f, 0.86f};
    private static final float[] WARM = {1.00f, 0.66f, 0.26f};
    private static final float[] FLASH = {1.00f, 0.84f, 0.52f};

    /** Bullet travel speed, blocks/tick. */
    private static final float SPEED = 14f;
    /** Delay, in ticks, between consecutive bullets of one shot. */
    private static final float STAGGER = 0.4f;
    /** Half-angle, in degrees, of the cone the bullets scatter across. */
    private static final float SPREAD = 1.8f;

    private TurretFx() {}

    /** Vertex sink for the effect quads; in pack mode it writes full entity vertices. */
    private static final class Out {
        final VertexConsumer consumer;
        final Matrix4f matrix;
        final boolean pack;
        /** Camera relative to the turret's base point (beam space has its origin there). */
        final Vec3 cam;

        Out(VertexConsumer consumer, Matrix4f matrix, boolean pack, Vec3 cam) {
            this.consumer = consumer;
            this.matrix = matrix;
            this.pack = pack;
            this.cam = cam;
        }

        void vertex(Vec3 p, float[] c, float a) {
            // Alphas above 1 or below 0 arise from the fade formulas (for example k*k terms or
            // negative fades), so they are clamped here.
            a = Mth.clamp(a, 0f, 1f);
            if (pack) {
                // The emissive entity type expects full entity vertices; the UV points at the
                // centre of the white texture so the colour comes through unchanged.
                consumer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], a)
                        .setUv(0.5f, 0.5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(0f, 1f, 0f);
            } else {
                consumer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], a);
            }
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] col, float aa, float ab, float ac, float ad) {
            vertex(a, col, aa);
            vertex(b, col, ab);
            vertex(c, col, ac);
            vertex(d, col, ad);
            // The pack type is drawn with its own culling rules, so only the plain path adds the
            // back face.
            if (!pack) { // second, reversed winding so the quad is visible from both sides
                vertex(d, col, ad);
                vertex(c, col, ac);
                vertex(b, col, ab);
                vertex(a, col, aa);
            }
        }

        /** The unit direction a band between a and b spreads across, chosen to face the camera
         * so the band keeps its width at any view angle. Degenerate (camera on the line): any
         * perpendicular works. */
        Vec3 across(Vec3 a, Vec3 b) {
            Vec3 d = b.subtract(a);
            // Crossing the band direction with the vector to the camera gives a side vector in the
            // plane facing the viewer.
            Vec3 to = cam.subtract(a.add(b).scale(0.5));
            Vec3 s = d.cross(to);
            // A near-zero cross product means the camera sits on the line; fall back to world up,
            // then to x if the band itself is vertical.
            if (s.lengthSqr() < 1e-8) {
                s = d.cross(new Vec3(0, 1, 0));
                if (s.lengthSqr() < 1e-8) s = new Vec3(1, 0, 0);
            }
            return s.normalize();
        }

        /** A camera-held band from a to b, fading out toward both edges. */
        void band(Vec3 a, Vec3 b, float wa, float wb, float[] col, float alphaA, float alphaB) {
            Vec3 s = across(a, b);
            Vec3 sa = s.scale(wa);
            Vec3 sb = s.scale(wb);
            // Two quads, one on each side of the centre line, carry full alpha on the line and
            // zero at the outer edges.
            quad(a, b, b.add(sb), a.add(sa), col, alphaA, alphaB, 0, 0);
            quad(a, b, b.subtract(sb), a.subtract(sa), col, alphaA, alphaB, 0, 0);
        }

        /** A camera-facing disc centred at {@code at}, fading from the centre to the rim. */
        void glow(Vec3 at, float radius, float[] col, float alpha) {
            Vec3 to = cam.subtract(at);
            // With the camera inside the disc centre there is no facing direction, so nothing is
            // drawn.
            if (to.lengthSqr() < 1e-6) return;
            to = to.normalize();
            Vec3 u = to.cross(new Vec3(0, 1, 0));
            if (u.lengthSqr() < 1e-6) u = new Vec3(1, 0, 0);
            u = u.normalize();
            Vec3 w = to.cross(u);
            // Twelve fan segments, each a quad with two vertices at the centre, so it stays in
            // quad mode.
            final int seg = 12;
            Vec3 prev = at.add(u.scale(radius));
            for (int i = 1; i <= seg; i++) {
                double ang = Math.PI * 2 * i / seg;
                Vec3 p = at.add(u.scale(Math.cos(ang) * radius)).add(w.scale(Math.sin(ang) * radius));
                quad(at, at, p, prev, col, alpha, alpha, 0, 0);
                prev = p;
            }
        }
    }

    /** Stateless integer hash → [0,1]. */
    private static float hash(int a, int b) {
        // Mixing both inputs through multiply and xor-shift gives a repeatable value per (a, b),
        // so effects stay stable frame to frame without stored state.
        int h = (a * 0x9E3779B1) ^ (b * 0x85EBCA6B);
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // Only the low 16 bits are kept, giving 0..1 inclusive.
        return (h & 0xFFFF) / 65535f;
    }

    /** Eye brightness by state: idle pulse, charge ramp, full while shooting, cooldown fade. */
    static float coreGlow(ChronoTurretEntity e, float partial) {
        float time = e.tickCount + partial;
        // Ticks since the last state change, plus the partial tick for smooth ramps.
        float t = (e.tickCount - e.clientStateSince) + partial;
        // The entity id offsets the phase so neighbouring turrets do not pulse in step.
        float idle = 0.55f + 0.08f * Mth.sin(time * 0.08f + e.getId());
        return switch (e.state()) {
            case 1 -> {
                // Charging: ramps from idle to full with a quickening flicker.
                float k = Mth.clamp(t / e.chargeLength(), 0f, 1f);
                float eased = k * k;
                float flicker = 0.92f + 0.08f * Mth.sin(time * (1.2f + 2.5f * k));
                yield Mth.lerp(eased, idle, 1f) * flicker;
            }
            case 2 -> 1.00f;
            // Cooldown falls from 0.9 back to the idle level over 20 ticks.
            case 3 -> Mth.lerp(Mth.clamp(t / 20f, 0f, 1f), 0.9f, idle);
            default -> idle;
        };
    }

    static void render(ChronoTurretEntity e, float partial, PoseStack pose, MultiBufferSource buffers,
            float yaw, float pitch, boolean pack) {
        int st = e.state();
        float t = (e.tickCount - e.clientStateSince) + partial;
        float sinceFire = (e.tickCount - e.clientFireSince) + partial;
        // The burst lasts 30 ticks after firing; a negative age means the fire tick is still ahead
        // and nothing is drawn.
        boolean flying = sinceFire >= 0 && sinceFire < 30f;
        // A flying stream keeps drawing whatever the state says.
        if (!flying && (st == 0
                || (st == 3 && t > 16f))) return;

        Vec3 base = e.getPosition(partial);
        // All effect geometry is built relative to the base point, so the camera is moved into the
        // same space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(base);
        VertexConsumer vc = buffers.getBuffer(pack
                ? RenderType.entityTranslucentEmissive(WHITE)
                : RenderType.lightning());
        Out out = new Out(vc, pose.last().pose(), pack, cam);
        float time = e.tickCount + partial;
        float sc = e.kind().scale;
        int seed = e.getId() * 31;
        Vec3 mz = e.muzzle(base, yaw, pitch).subtract(base); // beam space: origin = entity base
        // Where the bullets aim: the interpolated centre of the live target, in world space.
        Vec3 aim = null;
        Entity target = e.level().getEntity(e.targetId());
        if (target != null && target.isAlive()) {
            // The box centre is current; adding the offset from interpolated to current position
            // puts the aim on the rendered body.
            aim = target.getBoundingBox().getCenter()
                    .add(target.getPosition(partial).subtract(target.position()));
        }

        switch (st) {
            case 1 -> {
                float k = Mth.clamp(t / e.chargeLength(), 0f, 1f);
                charge(out, mz, k, time, sc);
                // A thin flickering sight line and a faint point of light on the target.
                if (aim != null) {
                    // About a quarter of frames drop the line to 40 percent, giving a flicker that
                    // strengthens with charge.
                    float flick = (hash(seed, (int) time) > 0.25f ? 1f : 0.4f) * (0.15f + 0.45f * k * k);
                    out.band(mz, aim.subtract(base), 0.05f * sc, 0.05f * sc, BODY, flick, flick * 0.6f);
                    out.glow(aim.subtract(base), (0.5f + 0.8f * k) * sc, SHEATH, 0.25f * k);
                }
            }
            case 3 -> {
                // Fading warm glow at the muzzle.
                float k = 1f - t / 16f;
                if (k > 0f) out.glow(mz, 0.7f * sc * k, WARM, 0.22f * k);
            }
            default -> {}
        }

        if (flying) {
            // While firing, bullets follow the live target; otherwise they go to the entity's
            // recorded beam end.
            Vec3 end = ((st == 2 && aim != null)
                    ? aim
                    : e.beamEnd()).subtract(base);
            burst(out, mz, end, sinceFire, seed, sc);
        }
    }

    /**
     * The fired burst: five shots, three ticks apart. Each shot flashes at the muzzle and sends
     * a row of bullets at {@link #SPEED} toward random points in a cone of {@link #SPREAD}
     * degrees around {@code end}. Each bullet is a streak that sparks where it lands.
     */
    static void burst(Out out, Vec3 mz, Vec3 end, float tf, int seed, float sc) {
        Vec3 line = end.subtract(mz);
        double dist0 = line.length();
        // Under half a block the scatter basis is not worth building, so nothing is drawn.
        if (dist0 < 0.5) return;
        boolean low = LowPerf.on();
        Vec3 dir = line.scale(1d / dist0);
        // Near-vertical shots use x as the helper axis so the cross product stays non-zero.
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 w = dir.cross(u);
        // Radius of the scatter cone at the end point.
        double cone = Math.tan(Math.toRadians(SPREAD)) * dist0;
        float streak = 1.3f + 0.5f * sc; // streak length, in blocks
        int rounds = low ? 3 : 6; // bullets per shot
        float width = 0.07f * sc;

        for (int v = 0; v < 5; v++) { // shots, one every three ticks
            float age0 = tf - v * 3;
            // Shots are in firing order, so once one has not started neither have the later ones.
            if (age0 < 0) break;
            // Muzzle flash for the shot's first two ticks.
            if (age0 < 2f) muzzleFlash(out, mz, dir, u, w, 1f - age0 / 2f, seed + v * 13, sc);

            for (int j = 0; j < rounds; j++) {
                float age = age0 - j * 0.4f; // each bullet leaves 0.4 ticks after the last
                if (age < 0) continue;
                int h = seed + v * 101 + j * 7;
                // Random point in the cone's disc around the end point.
                double r = Math.sqrt(hash(h, 3)) * cone;
                double a = hash(h, 5) * Math.PI * 2;
                Vec3 to = end.add(u.scale(Math.cos(a) * r)).add(w.scale(Math.sin(a) * r));
                Vec3 d = to.subtract(mz);
                float dist = (float) d.length();
                Vec3 rd = d.scale(1d / dist);

                // The bullet's streak, clipped to the segment between muzzle and landing point.
                float head = age * SPEED;
                float tail = head - streak;
                // Once the tail passes the landing point the streak is gone and only the spark
                // remains.
                if (tail < dist) {
                    Vec3 pa = mz.add(rd.scale(Math.max(0f, tail)));
                    Vec3 pb = mz.add(rd.scale(Math.min(dist, head)));
                    out.band(pa, pb, width * 2.6f, width * 2.6f, WARM, 0.12f, 0.7f); // jacket
                    out.band(pa, pb, width, width, HOT, 0.25f, 1f); // white-hot core
                    // Hot tip of the bullet while it is still in flight.
                    if (head < dist && !low) out.glow(pb, 0.16f * sc, WARM, 0.55f);
                }
                // Impact spark for three ticks after the bullet lands.
                float landed = age - dist / SPEED;
                if (landed >= 0f && landed < 3f) impact(out, to, rd, 1f - landed / 3f, h, sc, low);
            }
        }
    }

    /** Muzzle flash: two glows, four blades flung forward around the bullet line, and a long
     * sliver along it. */
    private static void muzzleFlash(Out out, Vec3 mz, Vec3 dir, Vec3 u, Vec3 w, float k, int seed, float sc) {
        out.glow(mz, 1.1f * sc * k, WARM, 0.45f * k);
        out.glow(mz, 0.45f * sc * k, HOT, 0.9f * k);
        float spin = hash(seed, 1) * 6.28f;
        for (int i = 0; i < 4; i++) {
            double ang = spin + i * Math.PI / 2;
            Vec3 side = u.scale(Math.cos(ang)).add(w.scale(Math.sin(ang)));
            Vec3 tip = mz.add(dir.scale(0.9f * sc * k)).add(side.scale(0.55f * sc * k));
            out.band(mz, tip, 0.12f * sc * k, 0f, FLASH, 0.85f * k, 0f);
        }
        // The hot sliver along the bullet line.
        out.band(mz, mz.add(dir.scale(2f * sc * k)), 0.22f * sc * k, 0f, FLASH, 0.8f * k, 0f);
    }

    /** Spark at impact: two glows plus shards flying outward. */
    private static void impact(Out out, Vec3 at, Vec3 rd, float k, int seed, float sc, boolean low) {
        out.glow(at, 0.5f * sc * k, WARM, 0.5f * k);
        out.glow(at, 0.2f * sc * k, HOT, 0.85f * k);
        int n = low ? 2 : 5;
        // Shards start at the impact point and move out as k falls to zero.
        float grow = 1f - k; // shards fly outward as they fade
        for (int i = 0; i < n; i++) {
            double yaw = hash(seed + i, 11) * Math.PI * 2;
            double pitch = (hash(seed + i, 13) - 0.35) * 1.8;
            Vec3 d = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch))
                    .subtract(rd.scale(0.8)).normalize(); // scatter back toward the shooter
            float len = (0.35f + 0.55f * hash(seed + i, 17)) * sc;
            Vec3 a = at.add(d.scale(len * grow * 1.2f));
            Vec3 b = a.add(d.scale(len * (0.4f + 0.6f * k)));
            out.band(a, b, 0f, 0.035f * sc, HOT, 0f, k);
        }
    }

    /**
     * The charge at the barrel tip: three throbbing glows growing with the charge, plus spokes
     * streaking inward from random directions, shorter as the charge completes.
     */
    private static void charge(Out out, Vec3 mz, float k, float time, float sc) {
        float throb = 1f + 0.22f * Mth.sin(time * (2f + 3f * k));
        out.glow(mz, (0.5f + 1.9f * k) * throb * sc, SHEATH, 0.30f + 0.45f * k); // bloom
        out.glow(mz, (0.25f + 0.9f * k) * sc, BODY, 0.45f + 0.4f * k); // the orb
        out.glow(mz, (0.12f + 0.4f * k) * sc, CORE, 0.6f + 0.4f * k); // hot core
        // The spokes, re-rolled every two ticks.
        int step = (int) (time / 2f);
        int n = LowPerf.on() ? 5 : 9;
        for (int i = 0; i < n; i++) {
            double yaw = hash(i, step) * Math.PI * 2;
            double p = (hash(i + 9, step) - 0.5) * 2.4;
            Vec3 d = new Vec3(Math.cos(yaw) * Math.cos(p), Math.sin(p), Math.sin(yaw) * Math.cos(p));
            // Spokes start up to 3.6 blocks out at no charge and at 1.2 blocks at full charge.
            float r = (1.2f + 2.4f * (1f - k) * hash(i + 21, step)) * sc;
            Vec3 from = mz.add(d.scale(r));
            out.band(from, mz, 0f, 0.09f * sc, BODY, 0f, 0.85f * k);
        }
    }

}
