package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.story.StagePropEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the stage props. Keyed entirely off the synced {@link StagePropEntity#kind()}
 * and {@link StagePropEntity#state()}.
 */
public class StagePropRenderer extends EntityRenderer<StagePropEntity> {

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    public StagePropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Props cast no shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(StagePropEntity e, Frustum f,
                                double x, double y, double z) {
        // The frustum is not consulted. Only distance counts, and it is compared squared: props
        // draw within 240 blocks.
        return e.distanceToSqr(x, y, z) < 240.0 * 240.0;
    }

    @Override
    public void render(StagePropEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Rotate locally around the entity to the prop's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // Unknown kinds draw nothing. The push and pop around the switch stay balanced either way.
        switch (e.kind()) {
            case StagePropEntity.RING -> ring(e, pt, pose, buffers, light);
            case StagePropEntity.CRT -> crt(e, pt, pose, buffers);
            case StagePropEntity.SCREEN -> screen(e, pt, pose, buffers);
            case StagePropEntity.PYRO -> pilot(e, pt, pose, buffers);
            case StagePropEntity.POSTER -> poster(e, pose, buffers, light);
            default -> {}
        }
        pose.popPose();
    }

    // ── The ring ─────────────────────────────────────────────────────────────
    //
    // A lit donut torus. In state 2 it tips over and drops by height() while
    // moving forward; in state 3 it rests there, flat and dark. A flame band
    // burns over the rim in state 1 and fades out during state 2.

    /** Pose driving the fall: {@code [pitch, dropY, forwardZ]}. Other states are
     *  upright at rest; state 3 is fully tipped and dropped; state 2 eases from
     *  rest into that pose. */
    static float[] ringPose(StagePropEntity e, float pt) {
        // State 2 eases into exactly the state 3 pose: at k = 1, fall = 1, so pitch, drop and
        // forward offset all equal the state 3 values and the ring does not jump when the state
        // flips.
        int s = e.state();
        float h = e.height() - 0.16f;            // slight under-frame offset
        if (s == StagePropEntity.DOWN) return new float[]{(float) (Math.PI * 0.5), h, 1.4f};
        if (s == StagePropEntity.FALLING) {
            // The fall takes 16 ticks. Pitch and drop follow k², forward motion follows k. Halfway
            // (k = 0.5) the ring is pitched π/8 (22.5°), dropped h·0.25 and moved 0.7 forward.
            float k = Mth.clamp(e.stateAge(pt) / 16f, 0f, 1f);
            float fall = k * k;                  // accelerate down
            return new float[]{(float) (Math.PI * 0.5) * fall, h * fall, 1.4f * k};
        }
        return new float[]{0f, 0f, 0f};          // upright, at rest
    }

    /** Torus surface point: major radius {@code r}, minor radius {@code tube},
     *  plus the fall pitch/drop/offset. {@code a} runs around the ring,
     *  {@code tubeA} around the tube:
     *  x = (r + tube·cos tubeA)·cos a, y = (r + tube·cos tubeA)·sin a, z = tube·sin tubeA. */
    static Vector3f ringPoint(float r, float a, float tube, float tubeA, float[] rp) {
        float rr = r + tube * Mth.cos(tubeA);     // distance from the ring's axis
        float x = rr * Mth.cos(a);
        float y = rr * Mth.sin(a);
        float z = tube * Mth.sin(tubeA);
        // Pitch by rp[0] about X around the ring's lowest point (y = -r), then drop by rp[1].
        float c = Mth.cos(rp[0]), s = Mth.sin(rp[0]);
        // The pivot is the ring's lowest point, y = -r, so that point stays put while the ring
        // tips. With pitch π/2 the top point (y = r) maps to ty = 0, tz = 2r, and the ring ends up
        // lying flat along +Z.
        float py = y + r, pz = z;                  // move the pivot to the origin
        float ty = py * c - pz * s;
        float tz = py * s + pz * c;
        return new Vector3f(x, ty - r - rp[1], tz + rp[2]);   // move back, drop, advance
    }

    private void ring(StagePropEntity e, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        float r = e.width();                        // the ring radius
        float tube = 0.11f;                         // a thick tube so the depth reads
        float[] rp = ringPose(e, pt);
        boolean doused = e.state() == StagePropEntity.DOWN;

        // The donut body, shaded with a vertical sheen so it reads as solid metal,
        // not a flat sticker. Fewer segments in low-performance mode; darker once
        // it has come down.
        int segs = LowPerf.on() ? 28 : 44;
        int sides = 6;
        float cr = doused ? 0.13f : 0.25f, cg = doused ? 0.11f : 0.24f, cb = doused ? 0.10f : 0.25f;
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        int o = OverlayTexture.NO_OVERLAY;
        Vector3f centreA = new Vector3f(), centreB = new Vector3f();
        for (int i = 0; i < segs; i++) {
            float a0 = i * ((float) (Math.PI * 2)) / segs, a1 = (i + 1) * ((float) (Math.PI * 2)) / segs;
            for (int j = 0; j < sides; j++) {
                float t0 = j * ((float) (Math.PI * 2)) / sides, t1 = (j + 1) * ((float) (Math.PI * 2)) / sides;
                Vector3f p00 = ringPoint(r, a0, tube, t0, rp), p01 = ringPoint(r, a0, tube, t1, rp);
                Vector3f p11 = ringPoint(r, a1, tube, t1, rp), p10 = ringPoint(r, a1, tube, t0, rp);
                // With tube = 0 ringPoint returns the spine point, and vertex() takes its normal
                // from that point to the surface point.
                centreA.set(ringPoint(r, a0, 0, 0, rp));   // the tube's spine at this segment
                centreB.set(ringPoint(r, a1, 0, 0, rp));
                // Quad facing outward from the tube spine — gives the donut its shading.
                vertex(vc, m, last, p00, centreA, cr, cg, cb, light, o);
                vertex(vc, m, last, p10, centreB, cr, cg, cb, light, o);
                vertex(vc, m, last, p11, centreB, cr, cg, cb, light, o);
                vertex(vc, m, last, p01, centreA, cr, cg, cb, light, o);
            }
        }

        // Flame over the rim while burning (state 1), fading out as it falls (state 2).
        if (e.state() == StagePropEntity.LIT || e.state() == StagePropEntity.FALLING) {
            // The flame fades over 14 ticks while the fall takes 16, so the flame is gone before
            // the ring lands.
            float heat = e.state() == StagePropEntity.LIT
                    ? 1f : 1f - Mth.clamp(e.stateAge(pt) / 14f, 0f, 1f);
            float flick = 0.75f + 0.25f * Mth.sin(e.animTime(pt) * 0.9f);
            LateGlow.energy(pose, buffers, RenderType.lightning(), (mm, g) -> {
                for (int i = 0; i < segs; i++) {
                    float a0 = i * ((float) (Math.PI * 2)) / segs, a1 = (i + 1) * ((float) (Math.PI * 2)) / segs;
                    // The flame spans from 0.26 inside the spine to 0.30 outside it. Its alpha
                    // peaks on the spine and falls to 0 at both edges.
                    Vector3f i0 = ringPoint(r - 0.26f, a0, 0, 0, rp), i1 = ringPoint(r - 0.26f, a1, 0, 0, rp);
                    Vector3f o0 = ringPoint(r + 0.30f, a0, 0, 0, rp), o1 = ringPoint(r + 0.30f, a1, 0, 0, rp);
                    Vector3f c0 = ringPoint(r, a0, 0, 0, rp), c1 = ringPoint(r, a1, 0, 0, rp);
                    float al = 0.55f * heat * flick;
                    band(g, mm, i0, i1, c1, c0, 1.0f, 0.42f, 0.08f, 0f, al);   // inner edge → opaque
                    band(g, mm, c0, c1, o1, o0, 1.0f, 0.42f, 0.08f, al, 0f);   // opaque → outer tip
                }
            });
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose last, Vector3f p,
                               Vector3f centre, float r, float g, float b, int light, int o) {
        // Outward normal from the tube spine = the surface's shading direction.
        float nx = p.x - centre.x, ny = p.y - centre.y, nz = p.z - centre.z;
        float l = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // Guards the division when a surface point coincides with its spine point, so the normal
        // stays finite instead of NaN.
        if (l < 1e-4f) { l = 1f; }
        // Up-facing surfaces are brightened by up to 35%, and the result is clamped to 1. For
        // example, 0.25 × 1.35 = 0.3375 on the top of the tube.
        float sheen = 1.0f + 0.35f * Math.max(0f, ny / l);     // top catches the eye
        vc.addVertex(m, p.x, p.y, p.z).setColor(Math.min(1f, r * sheen),
                Math.min(1f, g * sheen), Math.min(1f, b * sheen), 1f).setUv(0.5f, 0.5f)
                .setOverlay(o).setLight(light).setNormal(last, nx / l, ny / l, nz / l);
    }

    /**
     * Alpha is aCD on c and d and aAB on a and b, which makes a gradient across the band. The
     * vertex order a, b, c, d must stay a consistent quad winding.
     */
    private static void band(VertexConsumer g, Matrix4f m, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float r, float gg, float bb, float aAB, float aCD) {
        g.addVertex(m, a.x, a.y, a.z).setColor(r, gg, bb, aAB);
        g.addVertex(m, b.x, b.y, b.z).setColor(r, gg, bb, aAB);
        g.addVertex(m, c.x, c.y, c.z).setColor(r, gg, bb, aCD);
        g.addVertex(m, d.x, d.y, d.z).setColor(r, gg, bb, aCD);
    }

    // ── Posters (kind 4) ─────────────────────────────────────────────────────
    //
    // Four posters side by side on one sheet; the prop's state byte picks the cell.
    private static final ResourceLocation POSTERS =
            MelmeLixMod.id("textures/entity/hellfire/posters.png");
    // Cell size and sheet size in texels.
    private static final float PW = 32.0f;
    private static final float PH = 44.0f;
    private static final float SW = 128.0f;
    private static final float SH = 64.0f;
    private static final int POSTER_COUNT = 4;

    private void poster(StagePropEntity e, PoseStack pose, MultiBufferSource buffers, int light) {
        // One shared sheet texture, so an individual poster is told apart by UVs
        // alone. Mod the state onto the cell count so every value selects a cell.
        int cell = Math.floorMod(e.state(), POSTER_COUNT);
        float hw = e.width() * 0.5f, hh = e.height() * 0.5f;
        // Cell 2 spans u 0.5 to 0.75. Rows use only the top 44 of 64 texels, so v1 = 0.6875.
        float u0 = cell * PW / SW;
        float u1 = (cell + 1) * PW / SW;
        float v0 = 0f;
        float v1 = PH / SH;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(POSTERS));
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        int o = OverlayTexture.NO_OVERLAY;
        // The left vertex (-hw) takes u0, the left edge of the cell, so the cell is sampled
        // the right way round.
        vc.addVertex(m, -hw, -hh, 0f).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(o).setLight(light).setNormal(last, 0, 0, 1);
        vc.addVertex(m, hw, -hh, 0f).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(o).setLight(light).setNormal(last, 0, 0, 1);
        vc.addVertex(m, hw, hh, 0f).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(o).setLight(light).setNormal(last, 0, 0, 1);
        vc.addVertex(m, -hw, hh, 0f).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(o).setLight(light).setNormal(last, 0, 0, 1);
    }

    // ── CRT tube (kind 1) ────────────────────────────────────────────────────
    //
    // Only drawn while switched on (state 1): a bulging, flickering phosphor face
    // with a rolling bright bar, sparkling noise dots and a faint halo around it.

    private void crt(StagePropEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
        if (e.state() != StagePropEntity.LIT) return;
        float hw = e.width() * 0.5f;
        float hh = e.height() * 0.5f;
        float t = e.tickCount + pt;
        int ti = (int) Math.floor(t);
        // Occasional brief brightness dip, picked per three-tick window.
        float dip = (hash(ti / 3) & 31) == 0 ? 0.45f : 1f;
        // lum varies between 0.60 and 0.96, and drops to 0.45 of that during a dip.
        float lum = (0.78f + 0.12f * Mth.sin(t * 0.21f) + 0.06f * Mth.sin(t * 2.7f)) * dip;
        // The bar runs from 1 down to 0 over about 28.6 ticks (1 / 0.035), then wraps.
        float bar = 1f - (t * 0.035f) % 1f;
        LateGlow.energy(pose, buffers, RenderType.lightning(), (m, g) -> {
            // The face: a grid of cells bulging toward the viewer, odd rows dimmer,
            // brighter where the rolling bar passes.
            int cols = 6, rows = 5;
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    float x0 = -hw + 2f * hw * i / cols, x1 = -hw + 2f * hw * (i + 1) / cols;
                    float y0 = -hh + 2f * hh * j / rows, y1 = -hh + 2f * hh * (j + 1) / rows;
                    float v = (j + 0.5f) / rows;
                    // A row glows only within 1/6 of the bar's position, peaking at 0.3 extra
                    // alpha.
                    float barGlow = Math.max(0f, 1f - Math.abs(v - bar) * 6f);
                    float scan = j % 2 == 0 ? 1f : 0.86f;
                    float a = Mth.clamp((0.42f + 0.3f * barGlow) * lum * scan, 0f, 1f);
                    float z00 = bulge(x0 / hw, y0 / hh), z10 = bulge(x1 / hw, y0 / hh);
                    float z11 = bulge(x1 / hw, y1 / hh), z01 = bulge(x0 / hw, y1 / hh);
                    float cr = 0.48f, cg = 0.62f, cb = 0.86f;
                    g.addVertex(m, x0, y0, z00).setColor(cr, cg, cb, a);
                    g.addVertex(m, x1, y0, z10).setColor(cr, cg, cb, a);
                    g.addVertex(m, x1, y1, z11).setColor(cr, cg, cb, a);
                    g.addVertex(m, x0, y1, z01).setColor(cr, cg, cb, a);
                }
            }
            // Noise dots, reshuffled every tick.
            int n = LowPerf.on() ? 10 : 26;
            for (int k = 0; k < n; k++) {
                // Seeding with ti changes the dots each whole tick and keeps them steady between
                // frames of the same tick.
                int bits = hash(ti * 131 + k * 7919);
                // The hash bits are split up: bits 0 to 9 give x, bits 10 to 19 give y, and bits
                // 20 to 22 give alpha.
                float sx = -hw + 2f * hw * ((bits & 1023) / 1023f);
                float sy = -hh + 2f * hh * (((bits >>> 10) & 1023) / 1023f);
                float sz = 0.012f;
                // Dot alpha ranges from 0.5 to 0.9375.
                float sa = 0.5f + ((bits >>> 20) & 7) / 16f;
                g.addVertex(m, sx, sy, 0.03f).setColor(0.9f, 0.95f, 1f, sa);
                g.addVertex(m, sx + sz * 3, sy, 0.03f).setColor(0.9f, 0.95f, 1f, sa);
                g.addVertex(m, sx + sz * 3, sy + sz, 0.03f).setColor(0.9f, 0.95f, 1f, sa);
                g.addVertex(m, sx, sy + sz, 0.03f).setColor(0.9f, 0.95f, 1f, sa);
            }
            // Halo: four quads bright at the centre, fading out to the corners.
            float haloW = hw * 3.2f, haloH = hh * 3f, ha = 0.07f * lum;
            g.addVertex(m, -haloW, -haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, -haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, ha);
            g.addVertex(m, -haloW, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, -haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, haloW, -haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, haloW, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, ha);
            g.addVertex(m, -haloW, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, ha);
            g.addVertex(m, 0f, haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, -haloW, haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, ha);
            g.addVertex(m, haloW, 0f, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, haloW, haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
            g.addVertex(m, 0f, haloH, 0.06f).setColor(0.4f, 0.55f, 0.85f, 0f);
        });
    }

    /** Depth of the CRT glass at normalised face coordinates: highest at the centre. */
    static float bulge(float u, float v) {
        // At the centre the depth is 0.048. At a side midpoint (u = 1, v = 0), r2 = 0.8 and the
        // depth is 0.024. At a corner r2 is clamped to 1, giving 0.018.
        float r2 = u * u * 0.8f + v * v * 0.8f;
        return 0.018f + 0.030f * (1f - Math.min(1f, r2));
    }

    // ── Lit screen (kind 2) ──────────────────────────────────────────────────
    //
    // Dark in state 0. Otherwise it lights: a slow colour field, a warm breathing
    // ring in the middle and scrolling bright bars along the bottom. State 2 is
    // brighter.

    private static void quad(VertexConsumer g, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                             float r, float gc, float b, float a) {
        g.addVertex(m, x0, y0, z).setColor(r, gc, b, a);
        g.addVertex(m, x1, y0, z).setColor(r, gc, b, a);
        g.addVertex(m, x1, y1, z).setColor(r, gc, b, a);
        g.addVertex(m, x0, y1, z).setColor(r, gc, b, a);
    }

    private void screen(StagePropEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
        if (e.state() == StagePropEntity.IDLE) return;   // dark while off
        float w = e.width() * 0.5f, h = e.height() * 0.5f;
        float t = e.tickCount + pt;
        boolean hot = e.state() == StagePropEntity.FALLING;
        LateGlow.energy(pose, buffers, RenderType.lightning(), (m, g) -> {
            int rows = 12;
            for (int j = 0; j < rows; j++) {
                float v = (j + 0.5f) / rows;
                float y0 = -h + 2 * h * j / rows, y1 = -h + 2 * h * (j + 1) / rows;
                float scan = 0.5f + 0.5f * Mth.sin(t * 0.12f - v * 8f);
                float r = 0.10f + 0.25f * v, gc = 0.18f + 0.10f * scan, b = 0.55f + 0.30f * (1f - v);
                float a = 0.30f + 0.18f * scan;
                // The hot state adds 0.4 alpha, clamped to 1.
                quad(g, m, -w, y0, w, y1, 0.02f, r, gc, b, hot ? Math.min(1f, a + 0.4f) : a);
            }
            // A warm breathing ring in the middle.
            float rr = h * 0.55f * (0.92f + 0.08f * Mth.sin(t * 0.25f));
            int segs = 36;
            for (int i = 0; i < segs; i++) {
                float a0 = i * ((float) (Math.PI * 2)) / segs, a1 = (i + 1) * ((float) (Math.PI * 2)) / segs;
                float flick = 0.7f + 0.3f * Mth.sin(t * 0.8f + i * 1.3f);
                float r0 = rr * 0.82f, r1 = rr * (1.08f + 0.08f * Mth.sin(t * 0.6f + i * 2.1f));
                g.addVertex(m, Mth.cos(a0) * r0, Mth.sin(a0) * r0, 0.03f).setColor(1f, 0.75f, 0.25f, 0.9f * flick);
                g.addVertex(m, Mth.cos(a1) * r0, Mth.sin(a1) * r0, 0.03f).setColor(1f, 0.75f, 0.25f, 0.9f * flick);
                g.addVertex(m, Mth.cos(a1) * r1, Mth.sin(a1) * r1, 0.03f).setColor(1f, 0.32f, 0.05f, 0f);
                g.addVertex(m, Mth.cos(a0) * r1, Mth.sin(a0) * r1, 0.03f).setColor(1f, 0.32f, 0.05f, 0f);
            }
            // off wraps over 0 to 2, so the bars scroll across the whole width 2w and restart from
            // the left.
            float ty0 = -h + h * 0.06f, ty1 = -h + h * 0.18f, off = (t * 0.09f) % 2f;
            for (int k = 0; k < 14; k++) {
                // The bars are spaced 0.31·w apart, and each is 0.12·w wide.
                float x0 = -w + ((k * 0.31f + off) % 2f) * w, x1 = x0 + w * 0.12f;
                // A bar that would reach past the right edge is skipped rather than clipped.
                if (x1 > w) continue;
                quad(g, m, x0, ty0, x1, ty1, 0.03f, 1f, 0.85f, 0.40f, 0.65f);
            }
        });
    }

    // ── Pilot lamp (kind 3) ──────────────────────────────────────────────────
    private void pilot(StagePropEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
        boolean on = e.state() == StagePropEntity.LIT;
        // A dim idle heartbeat so it never reads as dead; bright when on.
        float a = on ? 0.9f : (0.35f + 0.10f * Mth.sin((e.tickCount + pt) * 0.4f));
        LateGlow.energy(pose, buffers, RenderType.lightning(), (m, g) ->
                quad(g, m, -0.18f, -0.48f, 0.18f, -0.30f, 0f, 1f, 0.55f, 0.15f, a * 0.6f));
    }

    /**
     * Deterministic integer mixing. Multiplication overflow wraps by Java int rules, so the same
     * input always gives the same bits.
     */
    static int hash(int x) {
        int h = x * 0x2C1B3C6D; h ^= h >>> 15; h *= 0x5BD1E995; return h ^ (h >>> 13);
    }

    @Override
    public ResourceLocation getTextureLocation(StagePropEntity e) {
        // Each prop picks its own buffer and texture inside render, so this value is only the
        // default.
        return WHITE;
    }
}
