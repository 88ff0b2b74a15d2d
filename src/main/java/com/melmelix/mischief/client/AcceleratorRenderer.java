package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.client.HoloDraw;
import com.melmelix.mischief.accel.PortalAcceleratorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/*
 * Renders the portal accelerator: the machine body, the optional tesseract core and, while
 * powered, the energy beam drawn in a late glow pass.
 *
 * Shading: raw vertices with explicit per-vertex normals. Non-vertical normals get a +0.35 Y
 * bias so side faces stay evenly lit.
 */
public class AcceleratorRenderer implements BlockEntityRenderer<PortalAcceleratorBlockEntity> {

    static final ResourceLocation STEEL  = tex("accel_steel");
    static final ResourceLocation DARK   = tex("accel_dark");
    static final ResourceLocation COPPER = tex("accel_copper");
    static final ResourceLocation DOME   = tex("accel_dome");
    static final ResourceLocation CABLE  = tex("accel_cable");
    static final ResourceLocation SCREEN = tex("accel_screen");

    static ResourceLocation tex(String n) {
        return MelmeLixMod.id("textures/block/mischief/" + n + ".png");
    }

    // Sky column height.
    static final float BEAM_H = 700F;

    public AcceleratorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen(PortalAcceleratorBlockEntity be) {
        // Drawn even when the block itself is off screen, because the beam rises far above it and
        // can still be in view.
        return true;
    }

    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(PortalAcceleratorBlockEntity be) {
        BlockPos o = be.getBlockPos();
        return new AABB(o.getX() - 3, o.getY() - 1, o.getZ() - 3,
            o.getX() + 4, o.getY() + BEAM_H, o.getZ() + 4);
    }

    /** Smoothstep ramp over 40 ticks since start/stop: rises to 1 while running, falls to 0 when stopped. */
    static float power(PortalAcceleratorBlockEntity be, float partial) {
        Level level = be.getLevel();
        if (level == null) return 0F;
        // Ticks since the last start or stop, plus the partial tick, over 40. For example, 20
        // ticks in gives k = 0.5, and anything past 40 stays at 1.
        float k = Mth.clamp(((float) (level.getGameTime() - be.since()) + partial) / 40F, 0F, 1F);
        // Smoothstep 3k² − 2k³ has zero slope at both ends, so the ramp starts and settles gently.
        // At k = 0.5 it is still 0.5.
        k = k * k * (3F - 2F * k);
        // The same curve serves both directions. A stopped machine that has been idle more than 40
        // ticks sits at 0.
        return be.running() ? k : 1F - k;
    }

    @Override
    public void render(PortalAcceleratorBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;
        BlockPos o = be.getBlockPos();
        // Light is sampled one block above, since the block's own position is inside the machine
        // and would read dark.
        int lit = LevelRenderer.getLightColor(level, o.above());
        float pw = power(be, partial);
        // Game time is wrapped to one day so the float stays small and keeps its precision. The
        // wrap makes the animation jump once per 24000 ticks.
        float time = ((level.getGameTime() % 24000L) + partial);

        pose.pushPose();
        pose.translate(0.5F, 0F, 0.5F);           // origin at the block's centre, on its floor

        // draw() turns its parts by time × (0.5 + 4·pw) degrees, so it is handed the summed turn
        // divided by that rate. Speed then changes smoothly while power ramps.
        float spin = spinDegrees(be, partial, time);
        draw(pose, buffers, lit, pw, spin / (0.5F + 4.0F * pw));

        if (be.tesseract()) tesseract(pose, buffers, pw, time, spin);

        // Below 0.01 power the glow would be invisible, so it is skipped. It is also left out of
        // shadow passes so the beam casts no shadow.
        if (pw > 0.01F && !ShaderCompat.shadowPass()) {
            // Copied into a final local so the lambda can capture it.
            float p = pw;
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> glow(m, vc, p, time));
        }
        // Pops the push above. Every helper that pushes must pop before this point, or the pose
        // stack goes out of balance.
        pose.popPose();
    }

    /** Degrees turned by the moving parts: 0.5°/tick plus 4°/tick times power, summed over time. */
    private static float spinDegrees(PortalAcceleratorBlockEntity be, float partial, float time) {
        long el = be.getLevel().getGameTime() - be.since();
        float k = Mth.clamp((el + partial) / 40F, 0F, 1F);
        // Area under the smoothstep from 0 to k, in ticks.
        float ramp = 40F * k * k * k * (1F - 0.5F * k);
        // Full-power ticks are kept modulo 9000, a whole period of both the parts' pattern (900°)
        // and the core's tumble, so the float stays small. A stop ramps down to 0, where a start's
        // ramp begins, so a start does not jump.
        float extra = be.running()
            ? (el < 40L ? ramp : 20F + ((el - 40L) % 9000L) + partial)
            : 40F * k - ramp - 20F;
        return 0.5F * time + 4F * extra;
    }

    // ── geometry ──────────────────────────────────────────────────────────────

    static void draw(PoseStack pose, MultiBufferSource buffers, int lit, float pw, float time) {
        // All opaque parts share this one pose. Helpers transform their local coordinates through
        // it.
        PoseStack.Pose p = pose.last();
        // Rotation angle of the moving parts; turns faster with power.
        float spin = time * (0.5F + 4.0F * pw) * Mth.DEG_TO_RAD;

        VertexConsumer dark = buffers.getBuffer(RenderType.entityCutoutNoCull(DARK));
        // Plinth: top housing and four feet.
        box(dark, p, -0.80F, 0.00F, -0.80F, 0.80F, 0.22F, 0.80F, lit);         // top housing
        for (int i = 0; i < 4; i++) {         // feet
            // The two low bits of i choose the sign on each axis, giving the four corners (±0.95,
            // ±0.95).
            float sx = (i & 1) == 0 ? -1F : 1F, sz = (i & 2) == 0 ? -1F : 1F;
            box(dark, p, sx * 0.95F - 0.18F, 0.00F, sz * 0.95F - 0.18F,
                sx * 0.95F + 0.18F, 0.12F, sz * 0.95F + 0.18F, lit);
        }
        // Side column and its two brackets reaching toward the rings.
        box(dark, p, -1.18F, 0.00F, -0.20F, -0.90F, 2.35F, 0.20F, lit);
        box(dark, p, -1.00F, 0.66F, -0.08F, -0.62F, 0.78F, 0.08F, lit);
        box(dark, p, -1.00F, 1.60F, -0.08F, -0.66F, 1.72F, 0.08F, lit);
        // Four vertical posts between the lower and upper rings.
        for (int i = 0; i < 4; i++) {
            // The 45° offset places the posts on the diagonals, between the spokes, which sit at
            // 0°, 90°, 180° and 270°.
            float a = Mth.HALF_PI * i + Mth.QUARTER_PI;
            float x = Mth.cos(a) * 0.62F, z = Mth.sin(a) * 0.62F;
            box(dark, p, x - 0.04F, 0.78F, z - 0.04F, x + 0.04F, 1.56F, z + 0.04F, lit);
        }
        // Console box that carries the screen.
        box(dark, p, 1.95F, 0.00F, 0.90F, 2.45F, 0.62F, 1.30F, lit);

        VertexConsumer copper = buffers.getBuffer(RenderType.entityCutoutNoCull(COPPER));
        // Arguments are radius, bottom y and top y, with 16 sides.
        band(copper, p, 0.60F, 0.22F, 0.62F, 16, lit);  // lower band
        band(copper, p, 0.58F, 1.72F, 2.05F, 16, lit);  // upper band under the dome

        // Stepped dome: three tapering frustums.
        VertexConsumer dome = buffers.getBuffer(RenderType.entityCutoutNoCull(DOME));
        // Only the lowest tier gets a bottom cap. The upper tiers sit on the tier below, so their
        // undersides are never seen.
        frustum(dome, p, 0.74F, 0.70F, 2.05F, 2.38F, 16, lit, true);
        frustum(dome, p, 0.70F, 0.52F, 2.38F, 2.62F, 16, lit, false);
        frustum(dome, p, 0.52F, 0.28F, 2.62F, 2.78F, 16, lit, false);

        VertexConsumer steel = buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL));

        // Lower and upper rings, plus a small ring near the top of the dome.
        ring(steel, p, 0.50F, 0.82F, 0.62F, 0.78F, 20, lit);
        ring(steel, p, 0.50F, 0.84F, 1.56F, 1.72F, 20, lit);
        ring(steel, p, 0.20F, 0.30F, 2.74F, 2.82F, 12, lit);
        // The eight blocks follow `spin`, so they stop turning only as pw falls and speed up to
        // 4.5°/tick at full power.
        for (int i = 0; i < 8; i++) {                            // blocks orbiting the lower band
            float a = spin + Mth.TWO_PI * i / 8F;
            float x = Mth.cos(a) * 0.64F, z = Mth.sin(a) * 0.64F;
            box(steel, p, x - 0.07F, 0.32F, z - 0.07F, x + 0.07F, 0.52F, z + 0.07F, lit);
        }
        for (int i = 0; i < 6; i++) {                            // counter-rotating blocks on the upper ring
            // Negative and scaled by 0.6, so the upper blocks turn the other way, more slowly.
            float a = -spin * 0.6F + Mth.TWO_PI * i / 6F;
            float x = Mth.cos(a) * 0.74F, z = Mth.sin(a) * 0.74F;
            box(steel, p, x - 0.06F, 1.72F, z - 0.06F, x + 0.06F, 1.84F, z + 0.06F, lit);
        }
        // Central mast and three short rods around it.
        box(steel, p, -0.05F, 2.50F, -0.05F, 0.05F, 3.35F, 0.05F, lit);
        for (int i = 0; i < 3; i++) {
            float a = Mth.TWO_PI * i / 3F + 0.30F;
            float x = Mth.cos(a) * 0.20F, z = Mth.sin(a) * 0.20F;
            box(steel, p, x - 0.03F, 2.70F, z - 0.03F, x + 0.03F, 3.05F, z + 0.03F, lit);
        }
        // Small rings on the central axis.
        ring(steel, p, 0.10F, 0.17F, 0.78F, 0.86F, 8, lit);
        ring(steel, p, 0.10F, 0.17F, 1.48F, 1.56F, 8, lit);

        // Spokes linking the central rings to the outer rings.
        for (int i = 0; i < 4; i++) {
            float a = Mth.HALF_PI * i;
            spoke(steel, p, a, 0.16F, 0.53F, 0.76F, 0.84F, 0.025F, lit);   // low spokes
            spoke(steel, p, a, 0.16F, 0.53F, 1.50F, 1.58F, 0.025F, lit);   // high spokes
        }
        for (int i = 0; i < 3; i++) {                            // small blocks on the central rings
            float a = Mth.TWO_PI * i / 3F + 0.5F;
            float x = Mth.cos(a) * 0.13F, z = Mth.sin(a) * 0.13F;
            box(steel, p, x - 0.018F, 0.86F, z - 0.018F, x + 0.018F, 0.93F, z + 0.018F, lit);
            box(steel, p, x - 0.018F, 1.41F, z - 0.018F, x + 0.018F, 1.48F, z + 0.018F, lit);
        }

        // ── CABLES — four from the plinth to the console, one trailing off the side ──
        VertexConsumer cable = buffers.getBuffer(RenderType.entityCutoutNoCull(CABLE));
        for (int i = 0; i < 4; i++) {
            // Spreads the four cable starts 0.30 apart along z, from −0.45 to 0.45. Their ends fan
            // out 0.08 apart at the console.
            float z0 = -0.45F + i * 0.30F;
            cable(cable, p, 0.80F, 0.14F, z0, 1.95F, 0.30F, 1.00F + i * 0.08F, 0.045F, lit, i);
        }
        // k = 5 gives this cable a wave phase unlike any of the four above, which use 0 to 3.
        cable(cable, p, -0.90F, 0.12F, 0.0F, -1.90F, 0.06F, -1.40F, 0.055F, lit, 5);

        // ── SCREEN — fullbright once power passes half ──────────────────────────
        VertexConsumer screen = buffers.getBuffer(RenderType.entityCutoutNoCull(SCREEN));
        // 0xF000F0 is full block and sky light, so the screen glows in the dark once pw passes
        // 0.5.
        int sl = pw > 0.5F ? 0xF000F0 : lit;
        // The quad faces −x, toward the machine. Its normal is (−1, 0, 0).
        quad(screen, p, 1.94F, 0.20F, 0.98F,  1.94F, 0.20F, 1.22F,
            1.94F, 0.54F, 1.22F,  1.94F, 0.54F, 0.98F, -1F, 0F, 0F, 0.90F, sl);
    }

    /** One radial spoke at angle a, as a prism from radius r0 to r1. */
    static void spoke(VertexConsumer vc, PoseStack.Pose p, float a, float r0, float r1,
                      float y0, float y1, float w, int light) {
        // This is the standard 2D rotation. Local x runs along the spoke and local z runs across
        // it.
        float c = Mth.cos(a), s = Mth.sin(a);
        // Cross-section in local (along spoke, across) — project corners through the rotation.
        float[][] q = {{r0, -w}, {r1, -w}, {r1, w}, {r0, w}};
        float[][] xz = new float[4][];
        for (int i = 0; i < 4; i++) xz[i] = new float[]{
            q[i][0] * c - q[i][1] * s, q[i][0] * s + q[i][1] * c};
        // The V coordinates across the spoke use 2·w, so the texture scales with the world size
        // rather than stretching.
        float len = r1 - r0;
        // Caps
        v(vc, p, xz[0][0], y1, xz[0][1], 0, 0, 1f, light, 0f, 1f, 0f);
        v(vc, p, xz[3][0], y1, xz[3][1], 0, 2 * w, 1f, light, 0f, 1f, 0f);
        v(vc, p, xz[2][0], y1, xz[2][1], len, 2 * w, 1f, light, 0f, 1f, 0f);
        v(vc, p, xz[1][0], y1, xz[1][1], len, 0, 1f, light, 0f, 1f, 0f);
        v(vc, p, xz[0][0], y0, xz[0][1], 0, 0, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, xz[1][0], y0, xz[1][1], len, 0, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, xz[2][0], y0, xz[2][1], len, 2 * w, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, xz[3][0], y0, xz[3][1], 0, 2 * w, 0.85f, light, 0f, -1f, 0f);
        // Sides
        for (int i = 0; i < 4; i++) {
            float[] u = xz[i], t = xz[(i + 1) % 4];
            // The midpoint of the edge minus the centre of the cross-section (the mean of opposite
            // corners 0 and 2) gives the outward normal. v() normalizes it.
            float nx = (u[0] + t[0] - xz[0][0] - xz[2][0]) / 2F;
            float nz = (u[1] + t[1] - xz[0][1] - xz[2][1]) / 2F;
            // Edge length is used as the U span so side textures keep their world scale.
            float el = Mth.sqrt((t[0] - u[0]) * (t[0] - u[0]) + (t[1] - u[1]) * (t[1] - u[1]));
            v(vc, p, u[0], y0, u[1], 0, y1 - y0, 1f, light, nx, 0f, nz);
            v(vc, p, t[0], y0, t[1], el, y1 - y0, 1f, light, nx, 0f, nz);
            v(vc, p, t[0], y1, t[1], el, 0, 1f, light, nx, 0f, nz);
            v(vc, p, u[0], y1, u[1], 0, 0, 1f, light, nx, 0f, nz);
        }
    }

    // ── THE TESSERACT CORE ────────────────────────────────────────────────────

    static final ResourceLocation TESSERACT = MelmeLixMod.id("textures/misc/tesseract.png");
    static final float TESS_H = 0.15F;
    static final float TESS_Y = 1.17F;
    static final float TIP = 0.35F;
    static final float UNDER = 0.85F;
    static final float CAP_U = 0.22F, CAP_V = 0.20F, CAP_R = 0.10F;

    /**
     * Floating, tumbling tesseract cube inside the cage, wrapped in three nested glow boxes.
     * Skipped during shadow passes.
     */
    static void tesseract(PoseStack pose, MultiBufferSource buffers, float pw, float time, float spin) {
        // Both the glow and the translucent cube would give wrong shadows, so the whole core is
        // left out of shadow passes.
        if (ShaderCompat.shadowPass()) return;
        // Degrees turned at 0.6°/tick plus 2.4°/tick times power, summed over time: spin sums
        // 0.5 + 4·pw, so this is 0.6·time plus 0.6 times spin's power part. The speed then
        // changes smoothly while power ramps.
        float turn = 0.3F * time + 0.6F * spin;
        pose.pushPose();
        // The bob amplitude scales with power, so a cold core hangs still.
        pose.translate(0F, TESS_Y + Mth.sin(time * 0.08F) * 0.025F * pw, 0F);
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        // Tilting 35.26° around X after 45° around Z (applied first) stands the cube on a corner,
        // with its long diagonal vertical.
        pose.mulPose(Axis.XP.rotationDegrees(35.26F));
        // The Z spin runs at 0.35 times the Y rate, so the tumble never lines up into a repeating
        // pose quickly.
        pose.mulPose(Axis.ZP.rotationDegrees(45F + turn * 0.35F));
        PoseStack.Pose q = pose.last();
        int full = 0xF000F0;
        // The core never goes fully dark. Heart ranges from 0.7 unpowered to 1.0 at full power.
        float heart = 0.7F + 0.3F * pw;
        // Nested glow boxes, brightest and smallest first.
        VertexConsumer glow = buffers.getBuffer(HoloDraw.glow());
        HoloDraw.box(glow, q,  -.045F, -.045F, -.045F,  .045F,  .045F, .045F, 0xEAF6FF, heart, full);
        HoloDraw.box(glow, q,  -.085F, -.085F, -.085F,  .085F,  .085F, .085F, 0x4FA8FF, 0.5F * heart, full);
        HoloDraw.box(glow, q,  -.120F, -.120F, -.120F,  .120F,  .120F, .120F, 0x38D8FF, 0.22F * heart, full);
        // The cube itself, translucent so the glow shows through.
        VertexConsumer cube = buffers.getBuffer(RenderType.entityTranslucent(TESSERACT));
        // The colour array is opaque white. Tinting comes only from the texture and from the glow
        // boxes behind it.
        FxDraw.cube(cube, q, 0.15F, new float[]{1f, 1f, 1f, 1f}, full, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    // ── THE PORTAL GLOW (translucent, late, fullbright) ───────────────────────

    static void glow(Matrix4f m, VertexConsumer vc, float pw, float time) {
        // This is the product of two sines with unrelated frequencies, so the flicker stays
        // irregular. The result stays within 0.70 to 1.00.
        float flick = 0.85F + 0.15F * Mth.sin(time * 1.7F) * Mth.sin(time * 0.53F);
        float a = pw * flick;
        // Star bursts around the core.
        star(vc, m, 0F, TESS_Y, 0F,  0.32F, 0.55F, 0.80F, 1.00F, a * 0.60F);
        star(vc, m, 0F, TESS_Y, 0F,  0.42F, 0.45F, 0.78F, 1.00F, a * 0.55F);
        star(vc, m, 0F, TESS_Y, 0F,  0.85F, 0.20F, 0.45F, 0.90F, a * 0.40F);
        // Beam: a bright core and two wider, fainter sheaths.
        column(vc, m,  3.30F,  0.40F, BEAM_H,  0.09F, 0.85F, 0.95F, 1.00F, a);
        column(vc, m,  3.40F,  2.00F, BEAM_H,  0.32F, 0.30F, 0.60F, 1.00F, a * 0.50F);
        column(vc, m,  3.60F,  4.50F, BEAM_H,  0.75F, 0.15F, 0.35F, 0.90F, a * 0.22F);
        // Arcs: three hashed slots re-rolled every 3 ticks, each firing 1 in 4, only above 0.6 power.
        int seed = (int)(time / 3F);
        for (int k = 0; k < 3; k++) {
            // A multiplicative hash with the golden-ratio constant. Int overflow is expected and
            // only mixes the bits.
            int h = (seed * 31 + k * 977) * 0x9E3779B1;
            // Bits 8–9 must both be zero, which happens 1 time in 4. Low power suppresses all
            // arcs.
            if ((h >>> 8 & 3) != 0 || pw < 0.6F) continue;
            // Bits 12–21 give a 10-bit fraction of a full turn for where the arc starts. The whole
            // hash is passed on to seed the jitter.
            arc(vc, m, ((h >>> 12 & 1023) / 1023F) * Mth.TWO_PI, h, a);
        }
    }

    /** Three orthogonal planes, each split into four quads fading out from the centre. */
    static void star(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                     float r, float cr, float cg, float cb, float a) {
        // The three planes are XY, ZY and XZ, each given by two axis vectors of length r.
        float[][][] planes = {{{r, 0, 0}, {0, r, 0}}, {{0, 0, r}, {0, r, 0}}, {{r, 0, 0}, {0, 0, r}}};
        for (float[][] pl : planes) {
            float[] u = pl[0], w = pl[1];
            for (int q = 0; q < 4; q++) {
                float s1 = (q & 1) == 0 ? -1F : 1F, s2 = (q & 2) == 0 ? -1F : 1F;
                // Only the centre vertex is coloured. The three outer corners are transparent, so
                // each quad fades to nothing at its edge.
                vc.addVertex(m, x, y, z).setColor(cr * a, cg * a, cb * a, a);
                vc.addVertex(m, x + s1 * u[0],           y + s1 * u[1],           z + s1 * u[2])          .setColor(0f, 0f, 0f, 0f);
                vc.addVertex(m, x + s1 * u[0] + s2 * w[0], y + s1 * u[1] + s2 * w[1], z + s1 * u[2] + s2 * w[2]).setColor(0f, 0f, 0f, 0f);
                vc.addVertex(m, x + s2 * w[0], y + s2 * w[1],           z + s2 * w[2])          .setColor(0f, 0f, 0f, 0f);
            }
        }
    }

    /** Square beam prism: fades in over `in`, holds full strength for 40 blocks, then fades
     *  to half strength at y1. */
    static void column(VertexConsumer vc, Matrix4f m, float y0, float in, float y1,
                       float r, float cr, float cg, float cb, float a) {
        float[][] c = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        float y0f = y0;
        // From here on, y0 is where full strength begins, and y0f keeps the original starting
        // height.
        y0 = y0f + in;
        // Full strength holds for 40 blocks past the fade-in. The core beam, for example, holds
        // from 3.70 to 43.70.
        float mid = y0 + 40F;
        for (int i = 0; i < 4; i++) {
            float[] u = c[i], w = c[(i + 1) % 4];
            vc.addVertex(m, u[0], y0f, u[1]).setColor(0f, 0f, 0f, 0f);   // fade-in from dark
            vc.addVertex(m, w[0], y0f, w[1]).setColor(0f, 0f, 0f, 0f);
            vc.addVertex(m, w[0], y0, w[1]).setColor(cr * a, cg * a, cb * a, a);
            vc.addVertex(m, u[0], y0, u[1]).setColor(cr * a, cg * a, cb * a, a);
            vc.addVertex(m, u[0], y0, u[1]).setColor(cr * a, cg * a, cb * a, a);   // full-strength section
            vc.addVertex(m, w[0], y0,  w[1]).setColor(cr * a, cg * a, cb * a, a);
            vc.addVertex(m, w[0], mid, w[1]).setColor(cr * a, cg * a, cb * a, a);
            vc.addVertex(m, u[0], mid,  u[1]).setColor(cr * a, cg * a, cb * a, a);
            // The top of the beam is at half alpha, so the tip of the 700-block column fades but
            // never vanishes.
            float b = a * 0.5F;
            vc.addVertex(m, u[0], mid, u[1]).setColor(cr * a, cg * a, cb * a, a); // fade toward the top
            vc.addVertex(m, w[0], mid,  w[1]).setColor(cr * a, cg * a, cb * a, a);
            vc.addVertex(m, w[0], y1, w[1]).setColor(cr * b, cg * b, cb * b, b);
            vc.addVertex(m, u[0], y1, u[1]).setColor(cr * b, cg * b, cb * b, b);
        }
    }

    /** One jittered arc climbing from the lower ring to the upper ring over half a radian. */
    static void arc(VertexConsumer vc, Matrix4f m, float a0, int h, float a) {
        float x0 = Mth.cos(a0) * 0.80F, z0 = Mth.sin(a0) * 0.80F;
        // The arc sweeps 0.5 rad around a circle of radius 0.80 while climbing from the lower
        // ring's top, at 0.78, to the upper ring's base, at 1.56.
        float a1 = a0 + 0.5F;
        float x1 = Mth.cos(a1) * 0.80F, z1 = Mth.sin(a1) * 0.80F;
        int n = 6;
        float px = x0, py = 0.78F, pz = z0;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            // Each step rehashes with its own factor, so each joint jitters on its own. Overflow
            // is expected here too.
            int hh = h * (i + 7) * 73244475;
            // The jitter is within ±0.11 of the radius. The last point gets none, so the arc ends
            // exactly on the ring.
            float j = i == n ? 0F : (((hh >>> 16 & 255) / 255F) - 0.5F) * 0.22F;
            // X and z are scaled in opposite directions, so the joint shifts both inward or
            // outward and sideways.
            float x = Mth.lerp(t, x0, x1) * (1F + j);
            float y = Mth.lerp(t, 0.78F, 1.56F);
            float z = Mth.lerp(t, z0, z1) * (1F - j);
            seg(vc, m, px, py, pz, x, y, z, 0.025F, a);
            px = x; py = y; pz = z;
        }
    }

    /** One arc segment: two crossed quads from point 0 to point 1. */
    static void seg(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                    float x1, float y1, float z1, float w, float a) {
        // Two quads, one widened on x and one on z, keep the bolt visible from most viewing
        // angles.
        vc.addVertex(m, x0 - w, y0, z0).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x0 + w, y0, z0).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x1 + w, y1, z1).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x1 - w, y1, z1).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x0, y0, z0 - w).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x0, y0, z0 + w).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x1, y1, z1 + w).setColor(0.70F * a, 0.90F * a, a, a);
        vc.addVertex(m, x1, y1, z1 - w).setColor(0.70F * a, 0.90F * a, a, a);
    }

    // ── VERTEX HELPERS ────────────────────────────────────────────────────────

    /** A lit, textured vertex with a caller-chosen grey shade. */
    static void v(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                  float u, float w, float shade, int light, float nx, float ny, float nz) {
        // Tilt non-vertical normals upward so side faces stay evenly lit.
        if (Math.abs(ny) < 0.9F) ny += 0.35F;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal is left as it is instead of dividing by zero.
        if (len > 1e-4F) { nx /= len; ny /= len; nz /= len; }
        vc.addVertex(p, x, y, z).setColor(shade, shade, shade, 1F).setUv(u, w)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
            .setNormal(p, nx, ny, nz);
    }

    static void quad(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
                     float bx, float by, float bz, float cx, float cy, float cz,
                     float dx, float dy, float dz, float nx, float ny, float nz, float shade, int light) {
        // The UVs span 0–1 whatever the quad's size, so the whole texture fills the quad.
        v(vc, p, ax, ay, az, 0, 1, shade, light, nx, ny, nz);
        v(vc, p, bx, by, bz, 1, 1, shade, light, nx, ny, nz);
        v(vc, p, cx, cy, cz, 1, 0, shade, light, nx, ny, nz);
        v(vc, p, dx, dy, dz, 0, 0, shade, light, nx, ny, nz);
    }

    static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                    float x1, float y1, float z1, int light) {
        // The UVs use the box's world size, so textures tile at one unit per block instead of
        // stretching.
        float w = x1 - x0, h = y1 - y0, d = z1 - z0;
        v(vc, p, x0, y1, z0, 0, 0, 1f, light, 0f, 1f, 0f);
        v(vc, p, x0, y1, z1, 0, d, 1f, light, 0f, 1f, 0f);
        v(vc, p, x1, y1, z1, w, d, 1f, light, 0f, 1f, 0f);
        v(vc, p, x1, y1, z0, w, 0, 1f, light, 0f, 1f, 0f);
        // Bottom faces are shaded 0.85 to darken undersides. Top and side faces are 1.0.
        v(vc, p, x0, y0, z0, 0, 0, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, x1, y0, z0, w, 0, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, x1, y0, z1, w, d, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, x0, y0, z1, 0, d, 0.85f, light, 0f, -1f, 0f);
        v(vc, p, x1, y0, z0, 0, h, 1f, light, 0f, 0f, -1f);
        v(vc, p, x0, y0, z0, w, h, 1f, light, 0f, 0f, -1f);
        v(vc, p, x0, y1, z0, w, 0, 1f, light, 0f, 0f, -1f);
        v(vc, p, x1, y1, z0, 0, 0, 1f, light, 0f, 0f, -1f);
        v(vc, p, x0, y0, z1, 0, h, 1f, light, 0f, 0f, 1f);
        v(vc, p, x1, y0, z1, w, h, 1f, light, 0f, 0f, 1f);
        v(vc, p, x1, y1, z1, w, 0, 1f, light, 0f, 0f, 1f);
        v(vc, p, x0, y1, z1, 0, 0, 1f, light, 0f, 0f, 1f);
        v(vc, p, x0, y0, z0, 0, h, 1f, light, -1f, 0f, 0f);
        v(vc, p, x0, y0, z1, d, h, 1f, light, -1f, 0f, 0f);
        v(vc, p, x0, y1, z1, d, 0, 1f, light, -1f, 0f, 0f);
        v(vc, p, x0, y1, z0, 0, 0, 1f, light, -1f, 0f, 0f);
        v(vc, p, x1, y0, z1, 0, h, 1f, light, 1f, 0f, 0f);
        v(vc, p, x1, y0, z0, d, h, 1f, light, 1f, 0f, 0f);
        v(vc, p, x1, y1, z0, d, 0, 1f, light, 1f, 0f, 0f);
        v(vc, p, x1, y1, z1, 0, 0, 1f, light, 1f, 0f, 0f);
    }

    /** Straight cylindrical band with both caps. */
    static void band(VertexConsumer vc, PoseStack.Pose p, float r, float y0, float y1, int n, int light) {
        // Equal radii make the frustum's slope 0, so its normals come out horizontal.
        frustum(vc, p, r, r, y0, y1, n, light, true);
    }

    /** Conic band r0→r1 (a cylinder when equal) with a top cap and an optional bottom cap. */
    static void frustum(VertexConsumer vc, PoseStack.Pose p, float r0, float r1, float y0, float y1,
                        int n, int light, boolean under) {
        // U is measured along the largest circumference, so segments on the cone share one texel
        // scale.
        float circ = Mth.TWO_PI * Math.max(r0, r1), seg = circ / n;
        // H is floored at 0.001, so a flat frustum cannot divide by zero. The outward-tilt slope
        // becomes the y part of the normal.
        float h = y1 - y0, slope = (r0 - r1) / Math.max(0.001F, h);
        for (int i = 0; i < n; i++) {
            float a = Mth.TWO_PI * i / n, b = Mth.TWO_PI * (i + 1) / n, c = (a + b) / 2F;
            float nx = Mth.cos(c), nz = Mth.sin(c);
            // Odd segments shift U by one segment width, so neighbouring quads alternate between
            // two texture spans.
            float u0 = (i % 2) * seg, u1 = u0 + seg;
            v(vc, p, Mth.cos(a) * r0, y0, Mth.sin(a) * r0, u0, h, 1f, light, nx, slope, nz);
            v(vc, p, Mth.cos(a) * r1, y1, Mth.sin(a) * r1, u0, 0, 1f, light, nx, slope, nz);
            v(vc, p, Mth.cos(b) * r1, y1, Mth.sin(b) * r1, u1, 0, 1f, light, nx, slope, nz);
            v(vc, p, Mth.cos(b) * r0, y0, Mth.sin(b) * r0, u1, h, 1f, light, nx, slope, nz);
            float ca = Mth.cos(a), sa = Mth.sin(a), cb = Mth.cos(b), sb = Mth.sin(b);
            // The centre vertex is given twice to close a quad into a triangle fan slice. Its UVs
            // map to a disc centred at (0.22, 0.20) with radius 0.10.
            v(vc, p, 0, y1, 0, 0.22f, 0.20f, 1f, light, 0f, 1f, 0f);                          // top cap
            v(vc, p, 0, y1, 0, 0.22f, 0.20f, 1f, light, 0f, 1f, 0f);
            v(vc, p, cb * r1, y1, sb * r1, 0.22f + cb * 0.10f, 0.20f + sb * 0.10f, 1f, light, 0f, 1f, 0f);
            v(vc, p, ca * r1, y1, sa * r1, 0.22f + ca * 0.10f, 0.20f + sa * 0.10f, 1f, light, 0f, 1f, 0f);
            // The order is reversed from the top cap, so the bottom faces down.
            if (under) {            // bottom cap
                v(vc, p, 0, y0, 0, 0.22f, 0.20f, .85f, light, 0f, -1f, 0f);
                v(vc, p, ca * r0, y0, sa * r0, 0.22f + ca * 0.10f, 0.20f + sa * 0.10f, .85f, light, 0f, -1f, 0f);
                v(vc, p, cb * r0, y0, sb * r0, 0.22f + cb * 0.10f, 0.20f + sb * 0.10f, .85f, light, 0f, -1f, 0f);
                v(vc, p, 0, y0, 0, 0.22f, 0.20f, .85f, light, 0f, -1f, 0f);
            }
        }
    }

    /** Flat-faced ring rIn→rOut with outer, inner, top and bottom faces. Outer shade 1.0, inner 0.9. */
    static void ring(VertexConsumer vc, PoseStack.Pose p, float rIn, float rOut, float y0, float y1,
                     int n, int light) {
        // U is measured along the outer circumference, and the top and bottom faces use the ring
        // width wd for V.
        float seg = Mth.TWO_PI * rOut / n, h = y1 - y0, wd = rOut - rIn;
        for (int i = 0; i < n; i++) {
            float a = Mth.TWO_PI * i / n, b = Mth.TWO_PI * (i + 1) / n, c = (a + b) / 2F;
            float ca = Mth.cos(a), sa = Mth.sin(a), cb = Mth.cos(b), sb = Mth.sin(b), nx = Mth.cos(c), nz = Mth.sin(c);
            float out = 1f, in = .90f, u0 = (i % 2) * seg, u1 = u0 + seg;
            v(vc, p, ca * rOut, y0, sa * rOut, u0, h, out, light, nx, 0, nz);
            v(vc, p, ca * rOut, y1, sa * rOut, u0, 0, out, light, nx, 0, nz);
            v(vc, p, cb * rOut, y1, sb * rOut, u1, 0, out, light, nx, 0, nz);
            v(vc, p, cb * rOut, y0, sb * rOut, u1, h, out, light, nx, 0, nz);
            // The inner face uses b before a and reversed normals, so its winding faces in toward
            // the axis.
            v(vc, p, cb * rIn, y0, sb * rIn, u0, h, in, light, -nx, 0, -nz);
            v(vc, p, cb * rIn, y1, sb * rIn, u0, 0, in, light, -nx, 0, -nz);
            v(vc, p, ca * rIn, y1, sa * rIn, u1, 0, in, light, -nx, 0, -nz);
            v(vc, p, ca * rIn, y0, sa * rIn, u1, h, in, light, -nx, 0, -nz);
            v(vc, p, ca * rIn, y1, sa * rIn, u0, wd, 1f, light, 0f, 1f, 0f);
            v(vc, p, cb * rIn, y1, sb * rIn, u1, wd, 1f, light, 0f, 1f, 0f);
            v(vc, p, cb * rOut, y1, sb * rOut, u1, 0, 1f, light, 0f, 1f, 0f);
            v(vc, p, ca * rOut, y1, sa * rOut, u0, 0, 1f, light, 0f, 1f, 0f);
            v(vc, p, ca * rOut, y0, sa * rOut, u0, 0, .85f, light, 0f, -1f, 0f);
            v(vc, p, cb * rOut, y0, sb * rOut, u1, 0, .85f, light, 0f, -1f, 0f);
            v(vc, p, cb * rIn, y0, sb * rIn, u1, wd, .85f, light, 0f, -1f, 0f);
            v(vc, p, ca * rIn, y0, sa * rIn, u0, wd, .85f, light, 0f, -1f, 0f);
        }
    }

    /** Sagging cable of square segments, with UVs running along its length. */
    static void cable(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                      float x1, float y1, float z1, float r, int light, int k) {
        int n = 10;
        float[][] pts = new float[n + 1][];
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n;
            float x = Mth.lerp(t, x0, x1);
            // k gives each cable its own sideways wave.
            float z = Mth.lerp(t, z0, z1) + Mth.sin(t * Mth.PI * 2F + k) * 0.08F;
            // The cable sags 0.22 at most, at its midpoint. It is clamped so its bottom edge never
            // drops below y = 0.
            float y = Math.max(r, Mth.lerp(t, y0, y1) - Mth.sin(t * Mth.PI) * 0.22F);   // sag, floor-clamped
            pts[i] = new float[]{x, y, z};
        }
        // The direction is taken in the horizontal plane only. The floor of 1e-3 guards against a
        // cable whose ends are at the same x and z.
        float dx = x1 - x0, dz = z1 - z0, len = Math.max(1e-3F, Mth.sqrt(dx * dx + dz * dz));
        // This is a horizontal perpendicular to the cable, scaled to r. Sideways wave and sag do
        // not rotate the cross-section.
        float sx = -dz / len * r, sz = dx / len * r;                              // sideways offset
        float[][] ring = {{sx, r, sz}, {-sx, r, -sz}, {-sx, -r, -sz}, {sx, -r, sz}};
        float[] shade = {1f, 1f, 0.85f, 1f};
        float[] rows = {0.2f, 0.5125f, 0.7625f, 0.5125f};    // texture rows per face
        float along = 0;
        for (int i = 0; i < n; i++) {
            float[] a = pts[i], b = pts[i + 1];
            float sl = Mth.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
            for (int f = 0; f < 4; f++) {
                float[] c0 = ring[f], c1 = ring[(f + 1) % 4];
                // Each face's normal is the mean of its two corner offsets over r. For example,
                // the top face, ring 0→1, gives (0, 1, 0).
                float nx = (c0[0] + c1[0]) / (2F * r), ny = (c0[1] + c1[1]) / (2F * r), nz = (c0[2] + c1[2]) / (2F * r);
                // Each face samples a 0.05-tall strip of the texture at its own row.
                float w0 = rows[f], w1 = rows[f] + 0.05F;
                v(vc, p, a[0] + c0[0], a[1] + c0[1], a[2] + c0[2], along, w0, shade[f], light, nx, ny, nz);
                v(vc, p, b[0] + c0[0], b[1] + c0[1], b[2] + c0[2], along + sl, w0, shade[f], light, nx, ny, nz);
                v(vc, p, b[0] + c1[0], b[1] + c1[1], b[2] + c1[2], along + sl, w1, shade[f], light, nx, ny, nz);
                v(vc, p, a[0] + c1[0], a[1] + c1[1], a[2] + c1[2], along, w1, shade[f], light, nx, ny, nz);
            }
            // `along` adds up the true 3D segment length, so the U coordinate follows the sagging
            // path.
            along += sl;
        }
    }
}
