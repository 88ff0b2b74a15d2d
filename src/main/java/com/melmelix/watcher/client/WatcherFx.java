/*
 * Draws client-side glow effects for bursts that arrive in WatcherNet.INBOX and, inside the
 * watcher realm area of a Flashback level, floating textured panels with light frames. onStage
 * moves queued bursts into LIVE, stamping each with the current game tick and a seed. At
 * AFTER_ENTITIES it only requests the LateGlow pass. At LateGlow's stage it builds a float clock
 * from epoch, then draws the panels in their own translucent batch and the bursts and panel frames
 * into one glow batch. All geometry is built camera-relative by small helpers that emit vertices
 * in groups of four, and onLogout resets the shared state.
 */
package com.melmelix.watcher.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.watcher.WatcherNet;
import com.melmelix.watcher.plan.RealmPlan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WatcherFx {

    private WatcherFx() {
    }

    /**
     * One active effect: start is the absolute game tick when it was drained from the inbox, and
     * seed, taken from the running counter, varies spike angles and shard paths between bursts of
     * the same kind.
     */
    private record Live(WatcherNet.Burst burst, long start, int seed) {
    }

    /**
     * Effects still being drawn; filled and pruned in onStage and emptied on logout, with no lock,
     * unlike INBOX.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Running seed counter, pre-incremented per burst so the first seed is 1; onLogout does not
     * reset it.
     */
    private static int seeds;

    /**
     * Game time the render clock counts from, taken at the first glow frame after login, so the
     * float clock stays small and keeps its fractional ticks.
     */
    private static long epoch = Long.MIN_VALUE;

    /**
     * When set, every emitted vertex also carries a {@code (0.5, 0.5)} UV,
     * overlay, full-bright light and an up normal; otherwise only position
     * and colour are written.
     */
    private static boolean emissive;

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting epoch makes the next glow frame anchor the render clock to the new world's
        // game time.
        LIVE.clear();
        epoch = Long.MIN_VALUE;
        // Same monitor onStage drains under, so a burst queued during logout cannot slip into the
        // next session.
        synchronized (WatcherNet.INBOX) {
            WatcherNet.INBOX.clear();
        }
    }

    private static void emitVertex(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float g, float b, float a) {
        // Alpha is clamped and multiplied into RGB while the written alpha stays 1, so fading is
        // carried by darkening: a=0.5 turns r=0.8 into 0.4, and a=0 writes black.
        float k = Mth.clamp(a, 0f, 1f);
        if (emissive) {
            vc.addVertex(m, p.x, p.y, p.z)
                .setColor(r * k, g * k, b * k, 1f)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0f, 1f, 0f);
        } else {
            vc.addVertex(m, p.x, p.y, p.z).setColor(r * k, g * k, b * k, 1f);
        }
    }

    /** Orthonormal pair facing the camera. */
    private static Vector3f[] facing(Vector3f p) {
        // Points are camera-relative, so negating p gives the direction from the point back toward
        // the camera; a point at the camera falls back to +Z.
        Vector3f n = new Vector3f(p).negate();
        if (n.lengthSquared() < 1e-8f) {
            n.set(0, 0, 1);
        }
        n.normalize();
        // Near-vertical view directions would make the cross product with world up collapse, so X
        // is used as the helper axis instead.
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // right = up × n and upv = n × right give two unit vectors perpendicular to n and to each
        // other, spanning a billboard plane.
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();
        return new Vector3f[] {right, upv};
    }

    /** Orthonormal pair perpendicular to an arbitrary axis. */
    private static Vector3f[] plane(Vector3f n) {
        // Same construction as facing but around the given axis without negating it, so it spans
        // the plane a disc lying across that axis sits in.
        Vector3f nn = new Vector3f(n);
        if (nn.lengthSquared() < 1e-8f) nn.set(0, 0, 1);
        nn.normalize();
        Vector3f up = Math.abs(nn.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f a = up.cross(nn, new Vector3f()).normalize();
        Vector3f b = nn.cross(a, new Vector3f()).normalize();
        return new Vector3f[] {a, b};
    }

    /** Bright line between two points whose sides fade out to transparent. */
    private static void strip(VertexConsumer vc, Matrix4f m, Vector3f start, Vector3f end, float w, float cr, float cg,
            float cb, float a) {
        Vector3f dir = new Vector3f(end).sub(start);
        // Zero-length segments and alpha at or below 0.002 emit nothing.
        if (dir.lengthSquared() < 1e-8f || a <= 0.002f) return;
        // Because start is camera-relative, dir × start is perpendicular to both the segment and
        // the line of sight, so the strip widens sideways on screen; when looking straight along
        // the segment the cross product vanishes and world up is used instead.
        Vector3f s = dir.cross(start, new Vector3f());
        if (s.lengthSquared() < 1e-10f) {
            s = dir.cross(new Vector3f(0, 1, 0), new Vector3f());
        }
        // s is now the half-width offset w from the centre line to each outer edge.
        s.normalize().mul(w);
        // Two quads: the first runs from the transparent -s edge to the bright centre line, the
        // second from the centre line out to the +s edge, so colour interpolation gives a bright
        // core with soft sides.
        emitVertex(vc, m, new Vector3f(start).sub(s), cr, cg, cb, 0);
        emitVertex(vc, m, new Vector3f(end).sub(s), cr, cg, cb, 0);
        emitVertex(vc, m, end, cr, cg, cb, a);
        emitVertex(vc, m, start, cr, cg, cb, a);
        emitVertex(vc, m, start, cr, cg, cb, a);
        emitVertex(vc, m, end, cr, cg, cb, a);
        emitVertex(vc, m, new Vector3f(end).add(s), cr, cg, cb, 0);
        emitVertex(vc, m, new Vector3f(start).add(s), cr, cg, cb, 0);
    }

    private static void flare(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float cr, float cg, float cb,
            float a) {
        // Soft disc of radius r: bright centre, transparent rim; nothing is drawn for near-zero
        // alpha or a non-positive radius.
        if (a <= 0.002f || r <= 0) return;
        Vector3f[] f = facing(p);
        // LowPerf halves the detail, 8 wedges instead of 14.
        int seg = LowPerf.on() ? 8 : 14;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f e0 = new Vector3f(f[0]).mul(Mth.cos(a0) * r)
                .add(new Vector3f(f[1]).mul(Mth.sin(a0) * r)).add(p);
            Vector3f e1 = new Vector3f(f[0]).mul(Mth.cos(a1) * r)
                .add(new Vector3f(f[1]).mul(Mth.sin(a1) * r)).add(p);
            // Each wedge is four vertices with the centre repeated, so the quad degenerates to a
            // triangle from the centre to two rim points.
            emitVertex(vc, m, p, cr, cg, cb, a);
            emitVertex(vc, m, e0, cr, cg, cb, 0);
            emitVertex(vc, m, e1, cr, cg, cb, 0);
            emitVertex(vc, m, p, cr, cg, cb, a);
        }
    }

    private static void ring(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f[] axes, float r, float w, float cr,
            float cg, float cb, float a) {
        // Band around circle r whose midline is bright and whose inner and outer edges at r-w and
        // r+w are transparent.
        if (a <= 0.002f || r <= 0) return;
        // A null axes argument makes the ring face the camera; callers pass plane(n) or fixed
        // world axes for tilted or flat rings.
        Vector3f[] f = axes != null ? axes : facing(c);
        int seg = LowPerf.on() ? 16 : 32;
        // The inner edge is clamped at the centre: r=0.1, w=0.12 gives ri=0 and ro=0.22 rather
        // than a negative radius.
        float ri = Math.max(0, r - w), ro = r + w;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f d0 = new Vector3f(f[0]).mul(Mth.cos(a0)).add(new Vector3f(f[1]).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(f[0]).mul(Mth.cos(a1)).add(new Vector3f(f[1]).mul(Mth.sin(a1)));
            Vector3f m0 = new Vector3f(d0).mul(r).add(c);
            Vector3f m1 = new Vector3f(d1).mul(r).add(c);
            // Per segment, an inner-edge-to-midline quad followed by a midline-to-outer-edge quad,
            // the same layout strip uses.
            emitVertex(vc, m, new Vector3f(d0).mul(ri).add(c), cr, cg, cb, 0);
            emitVertex(vc, m, new Vector3f(d1).mul(ri).add(c), cr, cg, cb, 0);
            emitVertex(vc, m, m1, cr, cg, cb, a);
            emitVertex(vc, m, m0, cr, cg, cb, a);
            emitVertex(vc, m, m0, cr, cg, cb, a);
            emitVertex(vc, m, m1, cr, cg, cb, a);
            emitVertex(vc, m, new Vector3f(d1).mul(ro).add(c), cr, cg, cb, 0);
            emitVertex(vc, m, new Vector3f(d0).mul(ro).add(c), cr, cg, cb, 0);
        }
    }

    /** Deterministic hash from two ints. */
    static float hash(int a, int b) {
        return WatcherRiftRenderer.hash(a, b);
    }

    private static void draw(VertexConsumer vc, Matrix4f m, Live l, Vec3 cam, float now) {
        WatcherNet.Burst b = l.burst();
        // l.start() is an absolute tick and now counts from epoch, so subtracting epoch puts both
        // on one clock: epoch 1000, start 1040, tick 1050 with partial 0.5 gives now 50.5 and age
        // 10.5.
        float age = now - (l.start() - epoch);
        // k is progress through the burst's lifetime, with max(1, ticks) avoiding division by
        // zero; ticks 20 and age 10.5 give k 0.525 and fade 0.475.
        float k = Mth.clamp(age / Math.max(1, b.ticks()), 0f, 1f);
        float fade = 1f - k;
        // Burst origin relative to the camera, matching the untranslated pose the glow pass draws
        // with.
        Vector3f p = new Vector3f((float) (b.x() - cam.x), (float) (b.y() - cam.y), (float) (b.z() - cam.z));
        Vector3f dir = new Vector3f(b.dx(), b.dy(), b.dz());
        float len = dir.length();
        // n is the unit direction, +Z when the burst has no direction; dir keeps its length
        // because kinds 5 and 9 use it as the offset to an end point.
        Vector3f n = len < 1e-5f ? new Vector3f(0, 0, 1) : new Vector3f(dir).div(len);
        float s = b.size();
        switch (b.kind()) {
            case 1 -> { // a hexagon of burst rays opening
                // Hexagon centred 1.1 blocks along n, lying across n, with its radius growing to
                // full size over the first 4 ticks.
                Vector3f c = new Vector3f(n).mul(1.1f).add(p);
                Vector3f[] ax = plane(n);
                float in = Mth.clamp(age / 4f, 0f, 1f);
                // pulse stays between 0.7 and 1.0.
                float pulse = 0.85f + 0.15f * Mth.sin(age * 0.8f);
                float r = (s * 1.15f) * in;
                int spokes = 6;
                for (int i = 0; i < spokes; i++) {
                    float a0 = Mth.TWO_PI * i / spokes;
                    float a1 = Mth.TWO_PI * (i + 1) / spokes;
                    Vector3f e0 = new Vector3f(ax[0]).mul(Mth.cos(a0) * r)
                        .add(new Vector3f(ax[1]).mul(Mth.sin(a0) * r)).add(c);
                    Vector3f e1 = new Vector3f(ax[0]).mul(Mth.cos(a1) * r)
                        .add(new Vector3f(ax[1]).mul(Mth.sin(a1) * r)).add(c);
                    emitVertex(vc, m, c, 0.55f, 0.75f, 1f, 0.3f * fade * pulse);
                    emitVertex(vc, m, e0, 0.55f, 0.75f, 1f, 0.12f * fade);
                    emitVertex(vc, m, e1, 0.55f, 0.75f, 1f, 0.12f * fade);
                    emitVertex(vc, m, c, 0.55f, 0.75f, 1f, 0.3f * fade * pulse);
                    strip(vc, m, e0, e1, 0.06f, 0.85f, 0.93f, 1f, 0.9f * fade);
                    strip(vc, m, c, e0, 0.025f, 0.8f, 0.9f, 1f, 0.35f * fade);
                }
                ring(vc, m, c, ax, r * 1.08f, 0.12f, 0.7f, 0.85f, 1f, 0.6f * fade * pulse);
                flare(vc, m, c, s * 0.6f, 1f, 1f, 1f, 0.5f * fade * pulse);
            }
            case 2, 6 -> { // flash with rings; kind 6 has no spikes
                boolean grip = b.kind() == 6;
                // Ease-out of progress: k=0.5 gives pop 0.75, so rings and flare expand quickly
                // and then slow.
                float pop = 1f - (1f - k) * (1f - k); // eased outward
                flare(vc, m, p, s * (0.8f + 0.6f * pop), 0.9f, 0.95f, 1f, 0.95f * fade);
                flare(vc, m, p, s * 0.35f, 1f, 1f, 1f, fade);
                ring(vc, m, p, null, s * (0.3f + 2.2f * pop), 0.1f + 0.2f * k, 0.75f, 0.88f, 1f, 0.8f * fade);
                ring(vc, m, p, plane(n), s * (0.2f + 1.6f * pop), 0.08f, 0.6f, 0.8f, 1f, 0.6f * fade);
                if (!grip) {
                    Vector3f[] f = facing(p);
                    int spikes = 9;
                    for (int i = 0; i < spikes; i++) {
                        // The seed is added straight to the angle in radians, so each burst's nine
                        // spikes are rotated differently, while hash keeps each spike's length
                        // fixed for that burst across frames.
                        float a = Mth.TWO_PI * i / spikes + l.seed();
                        float rl = s * (1.0f + 1.6f * hash(l.seed(), i)) * (0.4f + pop);
                        Vector3f tip = new Vector3f(f[0]).mul(Mth.cos(a) * rl)
                            .add(new Vector3f(f[1]).mul(Mth.sin(a) * rl)).add(p);
                        strip(vc, m, p, tip, 0.05f * s, 0.9f, 0.95f, 1f, 0.7f * fade);
                    }
                }
            }
            case 3 -> { // rings rolling outward plus a ground wave
                for (int i = 0; i < 3; i++) {
                    // Three rings staggered by 0.15 progress each and sped by 1.3 so the first
                    // finishes early; k=0.5 gives kk 0.65, 0.5 and 0.35.
                    float kk = Mth.clamp(k * 1.3f - i * 0.15f, 0f, 1f);
                    ring(vc, m, p, null, s * (0.5f + 4.0f * kk), 0.15f + 0.3f * kk, 0.8f, 0.85f, 1f,
                        (1f - kk) * 0.7f);
                }
                // Ground wave lies flat in the world XZ plane 1.4 blocks below the burst.
                ring(vc, m, new Vector3f(p).add(0, -1.4f, 0),
                    new Vector3f[] {new Vector3f(1, 0, 0), new Vector3f(0, 0, 1)},
                    s * (0.5f + 5.0f * k), 0.25f, 0.6f, 0.75f, 1f, 0.6f * fade);
                flare(vc, m, p, s * 1.4f, 0.95f, 0.95f, 1f, 0.6f * fade);
            }
            case 4 -> { // scattered flaking shards
                int count = LowPerf.on() ? 14 : 30;
                for (int i = 0; i < count; i++) {
                    // per-shard velocity: spray along dir with spread + gravity.
                    float hx = hash(l.seed(), i * 3) - 0.5f;
                    float hy = hash(l.seed(), i * 3 + 1) - 0.5f;
                    float hz = hash(l.seed(), i * 3 + 2) - 0.5f;
                    // Random direction biased upward by 0.3, blended with 0.8 times n and
                    // renormalised, then scaled by size so larger bursts throw shards faster.
                    Vector3f vel = new Vector3f(hx, hy + 0.3f, hz)
                        .normalize().add(new Vector3f(n).mul(0.8f)).normalize()
                        .mul(s * (0.12f + 0.18f * hash(l.seed(), i + 99)));
                    // Position comes from age alone, p + vel·age with 0.004·age² subtracted from
                    // Y, so shards fall on a parabola without stored state.
                    Vector3f c = new Vector3f(vel).mul(age).add(p).add(0, -0.004f * age * age, 0);
                    float rot = age * (hash(i, l.seed()) - 0.5f) * 0.6f;
                    // hash(i, 7) ignores the seed, so shard i has the same size in every burst.
                    float sz = 0.12f + 0.25f * hash(i, 7) * s * 0.5f;
                    Vector3f[] f = facing(c);
                    Vector3f a1 = new Vector3f(f[0]).mul(Mth.cos(rot) * sz).add(new Vector3f(f[1]).mul(Mth.sin(rot) * sz));
                    Vector3f a2 = new Vector3f(f[0]).mul(Mth.cos(rot + 2.3f) * sz * 0.6f).add(new Vector3f(f[1]).mul(Mth.sin(rot + 2.3f) * sz * 0.6f));
                    Vector3f a3 = new Vector3f(f[0]).mul(Mth.cos(rot + 4.1f) * sz * 0.8f).add(new Vector3f(f[1]).mul(Mth.sin(rot + 4.1f) * sz * 0.8f));
                    Vector3f q1 = new Vector3f(a1).add(c);
                    Vector3f q2 = new Vector3f(a2).add(c);
                    Vector3f q3 = new Vector3f(a3).add(c);
                    float glint = 0.5f + 0.5f * Mth.sin(age * 0.9f + i);
                    // The shard triangle is sent as a quad with q3 repeated, then one edge gets a
                    // glinting strip.
                    emitVertex(vc, m, q1, 0.75f, 0.85f, 1f, 0.2f * fade);
                    emitVertex(vc, m, q2, 0.75f, 0.85f, 1f, 0.2f * fade);
                    emitVertex(vc, m, q3, 0.75f, 0.85f, 1f, 0.2f * fade);
                    emitVertex(vc, m, q3, 0.75f, 0.85f, 1f, 0.2f * fade);
                    strip(vc, m, q1, q2, 0.02f, 0.95f, 0.97f, 1f, (0.4f + 0.6f * glint) * fade);
                }
            }
            case 5 -> { // motes spiralling along dir into the end point
                int motes = LowPerf.on() ? 10 : 22;
                Vector3f[] ax = plane(n);
                for (int i = 0; i < motes; i++) {
                    // Motes are spaced evenly along the path and each covers it in about 33 ticks
                    // before wrapping to the start.
                    float f = (age * 0.03f + (float) i / motes) % 1f; // traveler 0..1
                    float ang = f * 9f + i;
                    // Spiral radius shrinks from 0.7 at the start to 0.1 at the end point.
                    float rad = 0.6f * (1f - f) + 0.1f;
                    Vector3f c = new Vector3f(dir).mul(f).add(p)
                        .add(new Vector3f(ax[0]).mul(Mth.cos(ang) * rad))
                        .add(new Vector3f(ax[1]).mul(Mth.sin(ang) * rad));
                    // sin(f·π) is zero at both ends of the path, hiding the jump when a mote
                    // wraps.
                    flare(vc, m, c, 0.16f, 0.75f, 0.88f, 1f, 0.8f * fade * Mth.sin(f * Mth.PI));
                }
                flare(vc, m, new Vector3f(dir).add(p), 0.9f, 0.8f, 0.9f, 1f, 0.35f * fade);
            }
            case 7 -> { // horizontal arc sweeping across the facing sector
                float sweep = Mth.clamp(age / 8f, 0f, 1f);
                // Heading of n in the horizontal plane; the arc spans 2.4 radians centred on it at
                // radius s.
                float base = (float) Math.atan2(n.z, n.x);
                int seg = 12;
                for (int i = 0; i < seg; i++) {
                    float f0 = (float) i / seg, f1 = (float) (i + 1) / seg;
                    // Segments appear in order as sweep grows, reaching all 12 at age 8; at age 4
                    // sweep is 0.5 and six are drawn.
                    if (f1 > sweep) break;
                    float a0 = base - 1.2f + 2.4f * f0;
                    float a1 = base - 1.2f + 2.4f * f1;
                    Vector3f e0 = new Vector3f(Mth.cos(a0) * s, 0, Mth.sin(a0) * s).add(p);
                    Vector3f e1 = new Vector3f(Mth.cos(a1) * s, 0, Mth.sin(a1) * s).add(p);
                    strip(vc, m, e0, e1, 0.22f, 0.8f, 0.9f, 1f, 0.8f * fade * (0.4f + 0.6f * f1));
                }
            }
            case 8 -> { // pulsing flare with a crossbar
                float pulse = 0.7f + 0.3f * Mth.sin(age * 0.4f);
                flare(vc, m, p, s * 1.6f, 0.85f, 0.92f, 1f, 0.6f * pulse * fade);
                Vector3f[] f = facing(p);
                // Crossbar along the camera-facing right axis, 3.2·s long in total.
                strip(vc, m, new Vector3f(f[0]).mul(-1.6f * s).add(p),
                    new Vector3f(f[0]).mul(1.6f * s).add(p), 0.05f, 1f, 1f, 1f, 0.5f * pulse * fade);
            }
            case 9 -> { // warm cut extending along dir
                Vector3f end = new Vector3f(dir).add(p);
                // The cut grows from p to the full end point over 3 ticks.
                float in = Mth.clamp(age / 3f, 0f, 1f);
                Vector3f head = new Vector3f(dir).mul(in).add(p);
                float w = 0.25f * s;
                // Three nested strips at widths 2.2w, w and 0.4w shade from warm orange at the
                // edge to a white core.
                strip(vc, m, p, head, w * 2.2f, 1f, 0.72f, 0.22f, 0.55f * fade);
                strip(vc, m, p, head, w, 1f, 0.92f, 0.6f, 0.85f * fade);
                strip(vc, m, p, head, w * 0.4f, 1f, 1f, 1f, fade);
                flare(vc, m, p, w * 3f, 1f, 0.85f, 0.45f, 0.8f * fade);
                // The end-point flare appears only once the head has reached the end.
                if (in >= 1f) {
                    flare(vc, m, end, w * 4f, 1f, 0.9f, 0.6f, 0.7f * fade);
                }
            }
            // Unknown kinds draw nothing but still expire through the age check in onStage.
            default -> {
            }
        }
    }

    private static void panels(PoseStack.Pose base, MultiBufferSource.BufferSource buffers, Vec3 cam, float t) {
        Minecraft mc = Minecraft.getInstance();
        // Panels exist only in a Flashback level while the camera column lies in the watcher realm
        // area; X comes from the area origin and Z from the slot containing the camera.
        if (mc.level == null || !Flashback.isLevel(mc.level)) return;
        int ax = Mth.floor(cam.x), az = Mth.floor(cam.z);
        if (FlashbackLayout.areaAt(ax, az) != FlashbackLayout.Area.WATCHER_REALM) return;
        int slot = FlashbackLayout.slotAt(az);
        double ox = FlashbackLayout.originX(FlashbackLayout.Area.WATCHER_REALM);
        double oz = FlashbackLayout.originZ(slot);

        // Panels use their own textured emissive batch, which is flushed at the end of this method
        // before the glow batch is filled.
        RenderType type = RenderType.entityTranslucentEmissive(WatcherRiftRenderer.REALITIES);
        VertexConsumer vc = buffers.getBuffer(type);
        Matrix4f m = base.pose();

        for (int i = 0; i < RealmPlan.PANELS.length; i++) {
            // Row layout as used here: 0 and 2 are offsets from the area origins, 1 is absolute Y,
            // 3 and 4 are yaw and tilt in degrees, 5 and 6 are half-width and half-height, and 7
            // picks the scene.
            float[] pn = RealmPlan.PANELS[i];
            // slow vertical bob, phase-shifted per panel
            float bob = 0.4f * Mth.sin(t * 0.01f + i * 1.3f);
            Vector3f c = new Vector3f((float) (ox + pn[0] - cam.x),
                (float) (pn[1] + bob - cam.y),
                (float) (oz + pn[2] - cam.z));
            // Build the plane from yaw+tilt: right vector across the face,
            // up vector tilted by the tilt angle. yaw/tilt in degrees.
            float yaw = pn[3] * Mth.DEG_TO_RAD, tilt = pn[4] * Mth.DEG_TO_RAD;
            Vector3f right = new Vector3f(Mth.cos(yaw), 0, Mth.sin(yaw)).mul(pn[5]);
            // up is the tilt rotated about right, and its dot product with right is zero for any
            // yaw and tilt; tilt 0 gives straight up.
            Vector3f up = new Vector3f(-Mth.sin(yaw) * Mth.sin(tilt),
                Mth.cos(tilt), Mth.cos(yaw) * Mth.sin(tilt)).mul(pn[6]);
            int scene = (int) pn[7] & 7; // 0..7
            // The texture holds a 4 by 2 grid of scenes, each a quarter wide and half tall; scene
            // 5 starts at u 0.25, v 0.5.
            float u0 = (scene % 4) / 4f, v0 = (scene / 4) / 2f;
            // slow horizontal UV drift of the whole scene
            float drift = 0.02f * Mth.sin(t * 0.004f + i);
            // two-sided: same quad wound one way for the front and the
            // reverse for the back, so every panel reads from both sides.
            float[][] q = {
                {-1, -1, u0 + drift, v0 + 0.5f},
                { 1, -1, u0 + 0.25f + drift, v0 + 0.5f},
                { 1,  1, u0 + 0.25f + drift, v0},
                {-1,  1, u0 + drift, v0}};
            // Alpha wobbles between 185 and 245 per panel out of 255.
            int a = 215 + (int) (30 * Mth.sin(t * 0.03f + i * 2.1f));
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < 4; k++) {
                    // Pass 1 walks the corners in reverse order to give the back face.
                    float[] e = q[pass == 0 ? k : 3 - k];
                    Vector3f p = new Vector3f(right).mul(e[0]).add(new Vector3f(up).mul(e[1])).add(c);
                    vc.addVertex(m, p.x, p.y, p.z)
                        .setColor(225, 228, 255, a)
                        .setUv(e[2], e[3])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(0, 1, 0);
                }
            }
        }
        buffers.endBatch(type);
    }

    /**
     * Must compute centre and axes exactly as panels does, including the bob, or the frames drift
     * off the panel quads.
     */
    private static void panelLight(VertexConsumer vc, Matrix4f m, Vec3 cam, float t) {
        Minecraft mc = Minecraft.getInstance();
        int ax = Mth.floor(cam.x), az = Mth.floor(cam.z);
        if (mc.level == null || !Flashback.isLevel(mc.level)) return;
        if (FlashbackLayout.areaAt(ax, az) != FlashbackLayout.Area.WATCHER_REALM) return;
        int slot = FlashbackLayout.slotAt(az);
        double ox = FlashbackLayout.originX(FlashbackLayout.Area.WATCHER_REALM);
        double oz = FlashbackLayout.originZ(slot);
        for (int i = 0; i < RealmPlan.PANELS.length; i++) {
            // low performance skips the frame light on odd-indexed panels
            if (LowPerf.on() && (i & 1) == 1) continue;
            float[] pn = RealmPlan.PANELS[i];
            float bob = 0.4f * Mth.sin(t * 0.01f + i * 1.3f);
            Vector3f c = new Vector3f((float) (ox + pn[0] - cam.x),
                (float) (pn[1] + bob - cam.y),
                (float) (oz + pn[2] - cam.z));
            float yaw = pn[3] * Mth.DEG_TO_RAD, tilt = pn[4] * Mth.DEG_TO_RAD;
            Vector3f right = new Vector3f(Mth.cos(yaw), 0, Mth.sin(yaw)).mul(pn[5]);
            Vector3f up = new Vector3f(-Mth.sin(yaw) * Mth.sin(tilt),
                Mth.cos(tilt), Mth.cos(yaw) * Mth.sin(tilt)).mul(pn[6]);
            Vector3f[] cs = new Vector3f[4];
            // Corners listed around the rim, so each corner and the next, wrapping with % 4, form
            // one frame edge.
            float[][] e = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (int k = 0; k < 4; k++) {
                cs[k] = new Vector3f(right).mul(e[k][0]).add(new Vector3f(up).mul(e[k][1])).add(c);
            }
            // the four edge light-strips — the frame itself
            float edge = 0.45f + 0.2f * Mth.sin(t * 0.05f + i);
            for (int k = 0; k < 4; k++) {
                strip(vc, m, cs[k], cs[(k + 1) % 4], 0.09f, 0.65f, 0.78f, 1f, edge);
            }
            // a projector sweep crossing the face
            float s = ((t * 0.004f + i * 0.37f) % 1.4f) - 0.2f;
            if (s > 0 && s < 1) {
                Vector3f a0 = new Vector3f(cs[0]).lerp(cs[1], s);
                // The top end leads the bottom by 0.15, capped at the corner, so the sweep line
                // slants across the face.
                Vector3f a1 = new Vector3f(cs[3]).lerp(cs[2], Math.min(1f, s + 0.15f));
                strip(vc, m, a0, a1, pn[5] * 0.12f, 0.85f, 0.9f, 1f, 0.18f);
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // A shadow pass runs the level renderer again; skip it so the same
        // geometry is not drawn twice. Bursts just wait in INBOX for the real pass.
        if (ShaderCompat.shadowPass()) return;
        // Drain under the same lock onLogout uses; every burst drained together gets the same
        // start tick, 0 if no level is loaded.
        synchronized (WatcherNet.INBOX) {
            if (!WatcherNet.INBOX.isEmpty()) {
                Minecraft minecraft = Minecraft.getInstance();
                long startTick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
                for (WatcherNet.Burst b : WatcherNet.INBOX) {
                    LIVE.add(new Live(b, startTick, ++seeds));
                }
                WatcherNet.INBOX.clear();
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        boolean realm = Flashback.isLevel(mc.level);
        if (LIVE.isEmpty() && !realm) return; // cheap out when nothing is happening
        // Request the LateGlow pass here and draw only at its stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            LateGlow.request();
            return;
        }
        // Only the stage LateGlow reports goes on to draw; all other stages stop here.
        if (event.getStage() != LateGlow.stage()) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long tick = mc.level.getGameTime();
        // The clock anchors lazily at the first glow frame and after each logout reset.
        if (epoch == Long.MIN_VALUE) epoch = tick;
        float now = (float) (tick - epoch) + partial;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack base = LateGlow.basePose(event);
        Matrix4f m = base.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // flush pending batches before the glow draws
        buffers.endBatch();
        // The value from begin is handed back to end in the finally block.
        boolean solid = LateGlow.begin();
        try {
            // Read each frame before any emitVertex call, so one frame writes one vertex format
            // throughout.
            emissive = LateGlow.emissive();
            // Per-component isolation: one failing renderer must not skip the
            // others, and the finally below ends LateGlow however this exits.
            if (realm) {
                try {
                    panels(base.last(), buffers, cam, now);
                } catch (RuntimeException | LinkageError ex) {
                    LateGlow.drawFailed("watcher panels", ex);
                }
            }
            RenderType glow = LateGlow.glowType();
            VertexConsumer vc = buffers.getBuffer(glow);
            for (var it = LIVE.iterator(); it.hasNext(); ) {
                Live l = it.next();
                // Removed once age passes the lifetime plus 2 ticks, e.g. age above 22 for a
                // 20-tick burst, or when age falls below -200.
                if (now - (l.start() - epoch) > l.burst().ticks() + 2 || now < l.start() - epoch - 200) {
                    it.remove();
                    continue;
                }
                try {
                    draw(vc, m, l, cam, now);
                } catch (RuntimeException | LinkageError ex) {
                    LateGlow.drawFailed("watcher burst", ex);
                    // A burst that throws is dropped so it cannot fail again on every later frame;
                    // failures in panels or panelLight drop nothing.
                    it.remove();
                }
            }
            // the glowing panel frames share the glow batch with the bursts
            if (realm) {
                try {
                    panelLight(vc, m, cam, now);
                } catch (RuntimeException | LinkageError ex) {
                    LateGlow.drawFailed("watcher panel light", ex);
                }
            }
            // The glow batch is flushed before LateGlow.end so the bursts and frames are drawn
            // inside the glow pass.
            buffers.endBatch(glow);
        } finally {
            LateGlow.end(solid);
        }
    }
}
