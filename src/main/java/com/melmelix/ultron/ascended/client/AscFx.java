/*
 * Renders the client-side effects held in AscState.FX at the LateGlow render stage, skipping
 * shadow passes and frames with no effects. onStage sets additive blending with depth test on and
 * depth writes off, then fills one QUADS position-color buffer by switching on each effect's kind
 * and calling the geometry helpers. It passes the buffer to MeshDraw and restores the render
 * state. Coordinates are made camera-relative before any vertex is written, and every helper
 * writes through v, which clamps alpha. The low-performance flag halves circle subdivisions and
 * drops decorative extras.
 */
package com.melmelix.ultron.ascended.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ultron.ascended.AscState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * World FX renderer. All effects are drawn additively with depth TEST on (so they hide behind walls)
 * and depth WRITE off (so overlapping layers stack). Geometry is collected into one buffer at the
 * LateGlow stage and handed to MeshDraw.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AscFx {

    private AscFx() {}

    /**
     * Default gold colour components, used when an effect's extra is not 1 and by several
     * fixed-colour layers.
     */
    private static final float GR = 1.0F, GG = 0.78F, GB = 0.25F;

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Acts only at the LateGlow stage; the level and player checks keep mc.level.getGameTime
        // below from running on a null level.
        if (event.getStage() != LateGlow.stage() || mc.level == null || mc.player == null) return;
        // Returns before any GL state is changed, so the blend and depth setup below never runs
        // without its matching restore at the end.
        if (ShaderCompat.shadowPass() || AscState.FX.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Game time wrapped at 24000 ticks plus the partial tick, so pulses animate smoothly
        // between ticks; e.g. game time 24005 with partial tick 0.5 gives 5.5.
        float time = (mc.level.getGameTime() % 24000L) + pt;
        boolean low = LowPerf.on();

        // Every vertex goes through this matrix m, and all coordinates passed to the helpers are
        // already offset by the camera position.
        PoseStack pose = LateGlow.basePose(event);
        Matrix4f m = pose.last().pose();

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE is additive: colour scaled by alpha is added to what is already drawn, so
        // overlapping layers brighten instead of covering each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        // Culling is off because rings, discs and crossed quads must be visible from both sides
        // regardless of vertex winding.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableDepthTest(); // fx hide behind walls

        // One buffer holds every effect; each helper emits whole groups of four vertices, as QUADS
        // mode requires.
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);

        // Circle subdivision count shared by rings, discs, bands and shells.
        int segs = low ? 28 : 56;
        for (AscState.Fx f : AscState.FX) {
            // Skips effects whose anchor a is over 128 blocks away, comparing squared distances so
            // no square root is needed.
            if (f.a.distanceToSqr(cam) > 128.0 * 128.0) continue;
            float age = f.age + pt;
            // Progress from 0 to 1 over the effect's lifetime; e.g. age 15 of 60 ticks gives 0.25.
            float p = Mth.clamp(age / f.ticks, 0.0F, 1.0F);
            float lift = 0.06F;
            float x = (float) (f.a.x - cam.x), y = (float) (f.a.y - cam.y) + lift, z = (float) (f.a.z - cam.z);
            // extra == 1 switches to an orange tint for kinds that use cr/cg/cb; other kinds read
            // extra as a height, a ring count, a half-angle or a phase offset.
            float cr = f.extra == 1 ? 1.0F : GR, cg = f.extra == 1 ? 0.55F : GG, cb = f.extra == 1 ? 0.15F : GB;
            switch (f.kind) {
                case 1 -> {
                    // Pulse swings between 0.2 and 1.0, and its frequency rises from 0.4 to 1.3 as
                    // progress goes from 0 to 1.
                    float pulse = 0.6F + 0.4F * Mth.sin(time * (0.4F + p * 0.9F));
                    ring(buf, m, x, y, z, f.size - 0.15F, f.size, segs, cr, cg, cb, 0.9F * pulse);
                    // Fill disc grows with progress; size 4 at p 0.5 gives radius 2 and alpha
                    // 0.305.
                    disc(buf, m, x, y, z, f.size * p, segs, cr, cg, cb, 0.18F + 0.25F * p);
                    ring(buf, m, x, y, z, f.size * p - 0.08F, f.size * p, segs, 1F, 0.95F, 0.8F, 0.6F);
                }
                // Lane endpoints are made camera-relative here because lane takes world vectors,
                // not the lifted x/y/z.
                case 2 -> lane(buf, m, f.a.subtract(cam), f.b.subtract(cam), f.size, p, time);
                case 3 -> {
                    float r = f.size * p;
                    // extra is the wall height in tenths of a block; e.g. extra 25 gives 2.5.
                    float h = f.extra / 10.0F;
                    float fade = 1.0F - p * 0.6F;
                    ring(buf, m, x, y, z, r - 0.5F, r + 0.25F, segs, GR, GG, GB, 0.7F * fade);
                    band(buf, m, x, y, z, r, h, segs, GR, GG, GB, 0.45F * fade);
                    ring(buf, m, x, y + h, z, r - 0.06F, r + 0.06F, segs, 1F, 0.95F, 0.8F, 0.8F * fade);
                }
                case 4 -> {
                    // Quadratic ease-out: fast at first, slowing near full size; p 0.5 gives 0.75
                    // of size.
                    float r = f.size * (1 - (1 - p) * (1 - p));
                    float al = (1.0F - p) * 0.8F;
                    shell(buf, m, x, y, z, r, segs, f.extra == 1 ? 1F : GR, f.extra == 1 ? 0.95F : GG, f.extra == 1 ? 0.8F : GB,
                        al, low);
                }
                case 5 -> {
                    stream(buf, m, f, cam, age, time, low);
                }
                case 6 -> {
                    // Kind 6 grows over a fixed 40 ticks, independent of f.ticks, with a cubic
                    // ease-out.
                    float u = Mth.clamp(age / 40.0F, 0.0F, 1.0F);
                    float r = f.size * (1 - (1 - u) * (1 - u) * (1 - u));
                    // Alpha holds at 0.9 for 40 ticks, then drops over the next 120, reaching zero
                    // at age 160.
                    float al = age < 40 ? 0.9F : Math.max(0.0F, 0.9F - (age - 40) / 120.0F);
                    shell(buf, m, x, y, z, r, segs, 1F, 0.92F, 0.35F, al, low);
                    // The inner shell always uses low detail, so it never adds meridian lines.
                    shell(buf, m, x, y, z, r * 0.92F, segs, 1F, 0.85F, 0.3F, al * 0.5F, true);
                }
                case 7 -> {
                    float u = Mth.clamp(age / f.ticks, 0.0F, 1.0F);
                    float al = 1.0F - u;
                    disc(buf, m, x, y, z, f.size * (0.4F + 0.8F * u), segs, cr, cg, cb, 0.5F * al);
                    ring(buf, m, x, y, z, f.size * (0.6F + 0.9F * u) - 0.3F, f.size * (0.6F + 0.9F * u), segs, 1F, 0.95F, 0.8F, 0.8F * al);
                    if (!low) {
                        for (int i = 0; i < 10; i++) {
                            // Ten columns 36 degrees apart; adding f.a.x shifts the starting angle
                            // by position, so effects at different x start at different angles.
                            double a = i * Math.PI / 5.0 + f.a.x;
                            float px = x + (float) Math.cos(a) * f.size * 0.4F, pz = z + (float) Math.sin(a) * f.size * 0.4F;
                            // Column height shrinks from 3.5 to 1.5 as the effect ages.
                            column(buf, m, px, y, pz, 0.12F, 1.5F + 2.0F * (1 - u), cr, cg, cb, 0.6F * al);
                        }
                    }
                }
                case 8 -> wedge(buf, m, f.a.subtract(cam), f.b.subtract(cam), f.size, f.extra, p, time, segs);
                case 9 -> {
                    float pulse = 0.7F + 0.3F * Mth.sin(time * 0.8F);
                    ring(buf, m, x, y, z, f.size - 0.18F, f.size, segs, 1F, 0.78F, 0.25F, 0.9F * pulse);
                    // Inner ring shrinks from full size to nothing; once its inner radius goes
                    // below zero, ring clamps it to 0.
                    ring(buf, m, x, y, z, f.size * (1 - p) - 0.12F, f.size * (1 - p), segs, 1F, 0.95F, 0.8F, 0.7F);
                    disc(buf, m, x, y, z, f.size, segs, 1F, 0.78F, 0.25F, 0.12F + 0.2F * p);
                    if (!low) {
                        for (int i = 0; i < 6; i++) {
                            // Six strands rotate with time; each runs from the rim to a point 1.2
                            // radians ahead at a quarter radius, rising up to 3 blocks with
                            // progress.
                            float a0 = time * 0.15F + i * Mth.TWO_PI / 6.0F;
                            float rr = f.size, rr2 = f.size * 0.25F;
                            // x, y, z are already camera-relative, so these points go straight to
                            // seg without subtracting cam.
                            Vec3 a = new Vec3(x + Mth.cos(a0) * rr, y + 0.05, z + Mth.sin(a0) * rr);
                            Vec3 b = new Vec3(x + Mth.cos(a0 + 1.2F) * rr2, y + 0.05 + 3 * p, z + Mth.sin(a0 + 1.2F) * rr2);
                            seg(buf, m, a, b, 0.05F, 1F, 0.78F, 0.25F, 0.6F);
                        }
                    }
                }
                case 10 -> {
                    float r = f.size * (0.3F + 0.7F * p);
                    float al = (1.0F - p) * 0.9F;
                    // Two vertical circles, one in the x-y plane and one in the y-z plane, plus a
                    // flat ring, form a gyroscope-like frame.
                    vring(buf, m, x, y, z, r, segs, true, al);
                    vring(buf, m, x, y, z, r, segs, false, al);
                    ring(buf, m, x, y, z, r - 0.2F, r, segs, 1F, 0.9F, 0.5F, al);
                }
                case 11 -> { // nested rings radiating outward
                    // extra gives the ring count, at least 1; extra 3 with size 6 gives radii 2, 4
                    // and 6.
                    int n = Math.max(1, f.extra);
                    for (int i = 1; i <= n; i++) {
                        float r = f.size * i / n;
                        // Adding i offsets each ring's pulse phase, so the rings brighten one
                        // after another.
                        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.5F + i);
                        ring(buf, m, x, y, z, r - 0.2F, r, segs, GR, GG, GB, 0.5F * pulse * (1.0F - p * 0.5F));
                    }
                }
                case 12 -> {
                    Vec3 a = f.a.subtract(cam), b = f.b.subtract(cam);
                    // Fades in over the first 6 ticks and out over the last 6; with ticks 40 and
                    // age 37, alpha is 1 times (1 - 0.5) = 0.5.
                    float al = Math.min(1.0F, age / 6.0F) * (1.0F - Mth.clamp((age - f.ticks + 6.0F) / 6.0F, 0.0F, 1.0F));
                    seg(buf, m, a, b, f.size * 0.5F, cr, cg, cb, 0.35F * al);
                    seg(buf, m, a, b, f.size * 0.18F, 1F, 0.95F, 0.8F, 0.6F * al);
                }
                case 13 -> {
                    // Fades in over 10 ticks and out over the last 30.
                    float fade = Mth.clamp((f.ticks - age) / 30.0F, 0.0F, 1.0F) * Mth.clamp(age / 10.0F, 0.0F, 1.0F);
                    float pulse = 0.6F + 0.4F * Mth.sin(time * 0.3F);
                    ring(buf, m, x, y, z, f.size - 0.2F, f.size, segs, 1F, 0.42F, 0.1F, 0.8F * fade * pulse);
                    disc(buf, m, x, y, z, f.size, segs, 1F, 0.35F, 0.08F, 0.22F * fade);
                    if (!low) {
                        for (int i = 0; i < 6; i++) {
                            // Six columns 60 degrees apart that rotate slowly with time.
                            double a = i * Math.PI / 3.0 + time * 0.02;
                            float px = x + (float) Math.cos(a) * f.size * 0.6F, pz = z + (float) Math.sin(a) * f.size * 0.6F;
                            column(buf, m, px, y, pz, 0.08F, 1.0F + 0.6F * Mth.sin(time * 0.2F + i), 1F, 0.45F, 0.1F, 0.4F * fade);
                        }
                    }
                }
                case 14 -> {
                    // Fades in over 6 ticks and out over the last 30.
                    float fade = Mth.clamp((f.ticks - age) / 30.0F, 0.0F, 1.0F) * Mth.clamp(age / 6.0F, 0.0F, 1.0F);
                    Vec3 a = f.a.subtract(cam), b = f.b.subtract(cam);
                    seg(buf, m, a, b, f.size + 0.3F, 1F, 0.35F, 0.06F, 0.25F * fade);
                    seg(buf, m, a, b, f.size * 0.4F, 1F, 0.7F, 0.3F, 0.5F * fade * (0.7F + 0.3F * Mth.sin(time * 0.4F)));
                }
                case 15 -> {
                    // extra == 1 selects the blast variant.
                    boolean blast = f.extra == 1;
                    float u = Mth.clamp(age / f.ticks, 0.0F, 1.0F);
                    // blast expands with ease-out and fades; otherwise grows linearly and brightens
                    float r = blast ? f.size * (1 - (1 - u) * (1 - u)) : f.size * (0.2F + 0.8F * u);
                    // Blast alpha drops from 1 to 0; the other variant brightens from 0.5 to 1.
                    float al = blast ? (1.0F - u) : (0.5F + 0.5F * u);
                    shell(buf, m, x, y, z, r, segs, 1F, 0.85F, 0.4F, al, low);
                    shell(buf, m, x, y, z, r * 0.7F, segs, 1F, 0.97F, 0.8F, al, true);
                    if (!blast) disc(buf, m, x, y - 0.0F, z, r * 0.6F, segs, 1F, 0.95F, 0.75F, 0.5F * al);
                }
                case 16 -> {
                    // Fades in over 6 ticks and out over the last 10.
                    float fade = Mth.clamp((f.ticks - age) / 10.0F, 0.0F, 1.0F) * Mth.clamp(age / 6.0F, 0.0F, 1.0F);
                    // dashed rotating ring: every other segment is drawn
                    int n = low ? 16 : 32;
                    // i steps by 2, so only even arcs are drawn; with n 32 that gives 16 dashes,
                    // each 1/32 of a turn.
                    for (int i = 0; i < n; i += 2) {
                        float a0 = i * Mth.TWO_PI / n + time * 0.02F, a1 = (i + 1) * Mth.TWO_PI / n + time * 0.02F;
                        Vec3 p0 = new Vec3(x + Mth.cos(a0) * f.size, y + 0.05, z + Mth.sin(a0) * f.size);
                        Vec3 p1 = new Vec3(x + Mth.cos(a1) * f.size, y + 0.05, z + Mth.sin(a1) * f.size);
                        seg(buf, m, p0, p1, 0.08F, GR, GG, GB, 0.8F * fade);
                    }
                    ring(buf, m, x, y, z, f.size - 0.3F, f.size, n, GR, GG, GB, 0.18F * fade);
                }
                default -> {}
            }
        }
        // The filled buffer goes to MeshDraw while the blend, depth and shader state set above is
        // still active.
        MeshDraw.draw(buf);

        // Reverses the setup made before filling the buffer: depth writes and culling back on,
        // default blend function, blending off.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // ---- helpers ----
    private static void v(BufferBuilder b, Matrix4f m, float x, float y, float z, float r, float g, float bl, float al) {
        // Every vertex passes through here; alpha is clamped to 0..1, so e.g. 1.2 becomes 1.0 and
        // negative values become 0.
        b.addVertex(m, x, y, z).setColor(r, g, bl, Math.min(1.0F, Math.max(0.0F, al)));
    }

    /**
     * Flat annulus in the plane y = cy from radius ri to ro, built from n quads; a negative ri
     * becomes 0, which turns the ring into a solid disc.
     */
    static void ring(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float ri, float ro, int n,
                     float r, float g, float bl, float al) {
        ri = Math.max(0, ri);
        // Skips empty rings and near-invisible alpha, so faded effects add no vertices.
        if (ro <= ri || al <= 0.01F) return;
        for (int i = 0; i < n; i++) {
            float a0 = Mth.TWO_PI * i / n, a1 = Mth.TWO_PI * (i + 1) / n;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each quad runs inner a0, outer a0, outer a1, inner a1, so its vertices go around the
            // perimeter.
            v(b, m, cx + c0 * ri, cy, cz + s0 * ri, r, g, bl, al);
            v(b, m, cx + c0 * ro, cy, cz + s0 * ro, r, g, bl, al);
            v(b, m, cx + c1 * ro, cy, cz + s1 * ro, r, g, bl, al);
            v(b, m, cx + c1 * ri, cy, cz + s1 * ri, r, g, bl, al);
        }
    }

    /**
     * Disc made of n quads whose first and last vertex are both the centre, so each quad collapses
     * into one pie-slice triangle.
     */
    static void disc(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float rad, int n,
                     float r, float g, float bl, float al) {
        if (rad <= 0.02F || al <= 0.01F) return;
        for (int i = 0; i < n; i++) {
            float a0 = Mth.TWO_PI * i / n, a1 = Mth.TWO_PI * (i + 1) / n;
            v(b, m, cx, cy, cz, r, g, bl, al);
            // Rim vertices use 60% alpha, so the disc is brightest at the centre.
            v(b, m, cx + Mth.cos(a0) * rad, cy, cz + Mth.sin(a0) * rad, r, g, bl, al * 0.6F);
            v(b, m, cx + Mth.cos(a1) * rad, cy, cz + Mth.sin(a1) * rad, r, g, bl, al * 0.6F);
            v(b, m, cx, cy, cz, r, g, bl, al);
        }
    }

    /** vertical cylindrical wall at radius rad, height h, fading toward the top. */
    private static void band(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float rad, float h, int n,
                             float r, float g, float bl, float al) {
        // Skips tiny radii and near-invisible alpha; the top edge gets a quarter of the base
        // alpha, so the wall fades upward.
        if (rad <= 0.05F || al <= 0.01F) return;
        for (int i = 0; i < n; i++) {
            float a0 = Mth.TWO_PI * i / n, a1 = Mth.TWO_PI * (i + 1) / n;
            float c0 = Mth.cos(a0) * rad, s0 = Mth.sin(a0) * rad, c1 = Mth.cos(a1) * rad, s1 = Mth.sin(a1) * rad;
            v(b, m, cx + c0, cy, cz + s0, r, g, bl, al);
            v(b, m, cx + c1, cy, cz + s1, r, g, bl, al);
            v(b, m, cx + c1, cy + h, cz + s1, r, g, bl, al * 0.25F);
            v(b, m, cx + c0, cy + h, cz + s0, r, g, bl, al * 0.25F);
        }
    }

    /** additive column from (cx,cy,cz) rising h with half-width w: two crossed quads fading out at the top. */
    private static void column(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float w, float h,
                               float r, float g, float bl, float al) {
        // One quad runs along x and one along z, so the column keeps some width from any
        // horizontal view angle.
        for (int k = 0; k < 2; k++) {
            float dx = k == 0 ? w : 0, dz = k == 0 ? 0 : w;
            v(b, m, cx - dx, cy, cz - dz, r, g, bl, al);
            v(b, m, cx + dx, cy, cz + dz, r, g, bl, al);
            v(b, m, cx + dx, cy + h, cz + dz, r, g, bl, 0.0F);
            v(b, m, cx - dx, cy + h, cz - dz, r, g, bl, 0.0F);
        }
    }

    /** thick segment (world-space) made of two crossed quads along a0-a1, for trails/slashes. */
    static void seg(BufferBuilder b, Matrix4f m, Vec3 a0, Vec3 a1, float w, float r, float g, float bl, float al) {
        Vec3 d = a1.subtract(a0);
        // Zero-length segments are skipped because the direction could not be normalised.
        if (d.lengthSqr() < 1.0E-6 || al <= 0.01F) return;
        d = d.normalize();
        // When the direction is nearly vertical, X is used as the helper axis, since a cross
        // product with a nearly parallel up vector would be close to zero.
        Vec3 up = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = d.cross(up).normalize().scale(w);
        Vec3 s2 = d.cross(s1).normalize().scale(w); // second orthogonal so the quad doesn't vanish end-on
        // Each of the two perpendicular offsets gives one quad of width 2w centred on the segment.
        for (Vec3 s : new Vec3[] {s1, s2}) {
            v(b, m, (float) (a0.x - s.x), (float) (a0.y - s.y), (float) (a0.z - s.z), r, g, bl, al);
            v(b, m, (float) (a1.x - s.x), (float) (a1.y - s.y), (float) (a1.z - s.z), r, g, bl, al);
            v(b, m, (float) (a1.x + s.x), (float) (a1.y + s.y), (float) (a1.z + s.z), r, g, bl, al);
            v(b, m, (float) (a0.x + s.x), (float) (a0.y + s.y), (float) (a0.z + s.z), r, g, bl, al);
        }
    }

    /** translucent sphere shell (dome) of radius around origin, built from latitude rings + meridians. */
    private static void shell(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float rad, int n,
                              float r, float g, float bl, float al, boolean low) {
        // Latitude rings run from i = 1 to lat - 1, so the poles are skipped: 3 rings in low mode,
        // 6 otherwise.
        if (rad <= 0.1F || al <= 0.01F) return;
        int lat = low ? 4 : 7;
        // Line width is at least 0.12 and grows with the radius; radius 10 gives 0.2.
        float w = Math.max(0.12F, rad * 0.02F);
        for (int i = 1; i < lat; i++) {
            // Latitude angle measured from the bottom pole; alpha is weighted by cos(lp), so rings
            // near the equator are brighter than those near the poles.
            float lp = -Mth.HALF_PI + i * Mth.PI / lat;
            float rr = Mth.cos(lp) * rad, yy = Mth.sin(lp) * rad;
            ring(b, m, cx, cy + yy, cz, rr - w, rr + w, n, r, g, bl, al * (0.5F + 0.5F * Mth.cos(lp)));
        }
        if (!low) {
            // Four great circles 45 degrees apart; i from 0 to 32 in steps of pi/16 covers a full
            // 2 pi, so each passes through both poles.
            for (int j = 0; j < 4; j++) {
                float ag = j * Mth.PI / 4;
                Vec3 prev = null;
                for (int i = 0; i <= 32; i++) {
                    float lp = -Mth.HALF_PI + i * Mth.PI / 16;
                    Vec3 pt = new Vec3(cx + Mth.cos(lp) * Mth.cos(ag) * rad, cy + Mth.sin(lp) * rad,
                        cz + Mth.cos(lp) * Mth.sin(ag) * rad);
                    if (prev != null) seg(b, m, prev, pt, w * 0.7F, r, g, bl, al * 0.5F);
                    prev = pt;
                }
            }
        }
    }

    /**
     * Vertical circle made of n straight seg chords, in the x-y plane when xy is true and the y-z
     * plane otherwise, in fixed gold at width 0.14.
     */
    private static void vring(BufferBuilder b, Matrix4f m, float cx, float cy, float cz, float rad, int n, boolean xy, float al) {
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            float ag = Mth.TWO_PI * i / n;
            Vec3 pt = xy ? new Vec3(cx + Mth.cos(ag) * rad, cy + Mth.sin(ag) * rad, cz)
                         : new Vec3(cx, cy + Mth.sin(ag) * rad, cz + Mth.cos(ag) * rad);
            if (prev != null) seg(b, m, prev, pt, 0.14F, 1F, 0.78F, 0.25F, al);
            prev = pt;
        }
    }

    private static void lane(BufferBuilder b, Matrix4f m, Vec3 s, Vec3 e, float half, float p, float time) {
        // The start is moved to the end's height plus 0.07, so the lane lies flat at one level.
        Vec3 fa = new Vec3(s.x, e.y + 0.07, s.z);
        Vec3 d = e.subtract(fa);
        // Only the horizontal length counts; lanes shorter than 0.1 are skipped.
        double len = Math.hypot(d.x, d.z);
        if (len < 0.1) return;
        Vec3 dir = new Vec3(d.x / len, 0, d.z / len);
        // Horizontal perpendicular to the lane direction, scaled to the half-width.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(half);
        float pulse = 0.6F + 0.4F * Mth.sin(time * 0.7F);
        // Fill edge moves from start to end as progress goes from 0 to 1.
        Vec3 fill = fa.add(dir.scale(len * p));
        // The end points get the same 0.07 lift as the start, so the faint full-length quad, the
        // brighter progress fill and both edge lines line up.
        quad(b, m, fa.subtract(side), fa.add(side), e.add(side).add(0, 0.07, 0), e.subtract(side).add(0, 0.07, 0), GR, GG, GB, 0.12F);
        quad(b, m, fa.subtract(side), fa.add(side), fill.add(side), fill.subtract(side), GR, GG, GB, 0.3F * pulse);
        seg(b, m, fa.add(side), e.add(side).add(0, 0.07, 0), 0.05F, GR, GG, GB, 0.8F * pulse);
        seg(b, m, fa.subtract(side), e.subtract(side).add(0, 0.07, 0), 0.05F, GR, GG, GB, 0.8F * pulse);
    }

    private static void wedge(BufferBuilder b, Matrix4f m, Vec3 origin, Vec3 facing, float reach, int deg, float p, float time, int segs) {
        Vec3 d = facing.subtract(origin);
        // Heading angle in the x-z plane from origin toward facing.
        double base = Math.atan2(d.z, d.x);
        // deg is a half-angle, so deg 45 makes a 90-degree wedge.
        double half = Math.toRadians(deg);
        // At least 6 slices; segs 28 gives 9 and segs 56 gives 18.
        int n = Math.max(6, segs / 3);
        float pulse = 0.6F + 0.4F * Mth.sin(time * 0.6F);
        // wedge slices: faint fill, progress arc at reach * p, pulsing outer edge
        for (int i = 0; i < n; i++) {
            double a0 = base - half + (2 * half) * i / n;
            double a1 = base - half + (2 * half) * (i + 1) / n;
            float y = (float) origin.y + 0.07F;
            Vec3 o = new Vec3(origin.x, y, origin.z);
            Vec3 e0 = o.add(Math.cos(a0) * reach, 0, Math.sin(a0) * reach);
            Vec3 e1 = o.add(Math.cos(a1) * reach, 0, Math.sin(a1) * reach);
            // The origin is passed twice, so each quad collapses into a pie-slice triangle.
            quad(b, m, o, o, e1, e0, 1F, 0.624F, 0.25F, 0.10F + 0.15F * p * pulse);
            Vec3 f0 = o.add(Math.cos(a0) * reach * p, 0, Math.sin(a0) * reach * p);
            Vec3 f1 = o.add(Math.cos(a1) * reach * p, 0, Math.sin(a1) * reach * p);
            // Progress arc at radius reach times p, so it sweeps outward as the effect ages.
            seg(b, m, f0, f1, 0.06F, 1F, 0.95F, 0.8F, 0.6F);
            seg(b, m, e0, e1, 0.06F, GR, GG, GB, 0.8F * pulse);
        }
        float y = (float) origin.y + 0.07F;
        Vec3 o = new Vec3(origin.x, y, origin.z);
        // The two straight side edges close the wedge outline.
        seg(b, m, o, o.add(Math.cos(base - half) * reach, 0, Math.sin(base - half) * reach), 0.06F, GR, GG, GB, 0.8F);
        seg(b, m, o, o.add(Math.cos(base + half) * reach, 0, Math.sin(base + half) * reach), 0.06F, GR, GG, GB, 0.8F);
    }

    /**
     * Vertices are written in the given order, so callers must list the corners around the
     * perimeter.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float r, float g, float bl, float al) {
        v(b, m, (float) p0.x, (float) p0.y, (float) p0.z, r, g, bl, al);
        v(b, m, (float) p1.x, (float) p1.y, (float) p1.z, r, g, bl, al);
        v(b, m, (float) p2.x, (float) p2.y, (float) p2.z, r, g, bl, al);
        v(b, m, (float) p3.x, (float) p3.y, (float) p3.z, r, g, bl, al);
    }

    /** Curving ribbon from f.a to f.b (quadratic bezier arched upward) with highlights flowing along it. */
    private static void stream(BufferBuilder b, Matrix4f m, AscState.Fx f, Vec3 cam, float age, float time, boolean low) {
        Vec3 s = f.a.subtract(cam), e = f.b.subtract(cam);
        // Fades in over 10 ticks and out over the last 20.
        float fade = Mth.clamp((f.ticks - age) / 20.0F, 0.0F, 1.0F) * Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        double len = s.distanceTo(e);
        // Control point raised 20% of the length above the midpoint; length 10 puts it 2 blocks
        // up, and the curve peaks 1 block up at u = 0.5.
        Vec3 ctrl = s.lerp(e, 0.5).add(0, len * 0.2, 0);
        Vec3 prev = s;
        int n = low ? 8 : 16;
        for (int i = 1; i <= n; i++) {
            float u = (float) i / n;
            // Each point after the start wobbles up to 0.12 vertically; f.extra shifts the phase
            // between streams.
            Vec3 pt = bez(s, ctrl, e, u).add(0, Math.sin(time * 0.3 + i + f.extra) * 0.12, 0);
            // Three segs per step, widest and faintest first, give a glow, a gold body and a
            // bright core.
            seg(b, m, prev, pt, 0.40F, 0.4F, 0.8F, 1F, 0.18F * fade);   // wide outer glow
            seg(b, m, prev, pt, 0.14F, 1F, 0.78F, 0.25F, 0.65F * fade); // gold
            seg(b, m, prev, pt, 0.05F, 1F, 0.97F, 0.85F, 1.0F * fade);  // hot center
            prev = pt;
        }
        if (low) return;
        for (int k = 0; k < 4; k++) { // highlights flowing along the curve
            // Four highlights spaced a quarter of the curve apart advance 0.04 per tick of time
            // and wrap around, so each completes a pass in 25 ticks.
            float u = ((time * 0.04F) + k * 0.25F + f.extra * 0.13F) % 1.0F;
            // The tail point is capped at 1, so a highlight near the end shortens instead of
            // running past e.
            Vec3 pt = bez(s, ctrl, e, u), p2 = bez(s, ctrl, e, Math.min(1.0F, u + 0.04F));
            seg(b, m, pt, p2, 0.30F, 1F, 0.95F, 0.7F, 0.8F * fade);
        }
    }

    /**
     * Quadratic Bezier: t = 0 gives s, t = 1 gives e, and c pulls the curve toward itself.
     */
    private static Vec3 bez(Vec3 s, Vec3 c, Vec3 e, float t) {
        return s.scale((1 - t) * (1 - t)).add(c.scale(2 * t * (1 - t))).add(e.scale(t * t));
    }
}
