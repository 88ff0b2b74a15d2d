package com.melmelix.pointbreak.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.PointbreakClientState;
import com.melmelix.pointbreak.Searchlights;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** The sweeping beams: one cone per mast crawling the ground, converging on the player once the
 *  alarm is raised. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SearchlightRenderer {

    private SearchlightRenderer() {
    }

    /**
     * A per-mast floor offset {x, z} relative to the site centre, eased toward its target each
     * frame.
     */
    private static final double[][] CUR = new double[Searchlights.count()][2]; // eases like a gimbal
    private static float red;                                                  // ease into alarm colour
    private static float fade;                                                 // ramps in/out with the clock
    /**
     * Long.MIN_VALUE marks "no frame yet" and makes the next drawn frame snap the spots instead of
     * easing them.
     */
    private static long lastFrameTick = Long.MIN_VALUE;

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Drawn at the late-glow stage, skipped during shader shadow passes.
        if (event.getStage() != LateGlow.stage() || mc.level == null || mc.player == null) return;
        if (ShaderCompat.shadowPass()) return;

        // Beams need flag bit 2 and the Overworld; in any other case they fade out.
        boolean on = PointbreakClientState.on(2)
            && mc.level.dimension() == Level.OVERWORLD;
        // Steps run per frame: fading in takes 50 frames and fading out takes 25.
        fade = Mth.clamp(fade + (on ? 0.02f : -0.04f), 0f, 1f); // lamps fade in and out

        // Fully faded out: the spots snap to their targets when the lamps come back.
        if (fade <= 0) {
            // Re-arms the snap, so lamps returning after a full fade-out do not sweep across from
            // stale spots.
            lastFrameTick = Long.MIN_VALUE;
            return;
        }

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double time = mc.level.getGameTime() + partial;
        boolean alarm = PointbreakClientState.alarmed;
        // Per-frame ease toward red; it takes tens of frames to fully turn.
        red += ((alarm ? 1f : 0f) - red) * 0.05f;
        double cx = PointbreakClientState.cx + 0.5, cy = PointbreakClientState.cy,
            cz = PointbreakClientState.cz + 0.5;
        Vec3 cam = event.getCamera().getPosition();
        // Too far from the site to be worth the geometry.
        if (Math.abs(cam.x - cx) > 400 || Math.abs(cam.z - cz) > 400) return;

        // Ease the floor spots toward their targets; on the first frame they snap there.
        boolean first = lastFrameTick == Long.MIN_VALUE;
        lastFrameTick = mc.level.getGameTime();
        for (int i = 0; i < Searchlights.count(); i++) {
            double[] want = Searchlights.spot(i, time);
            if (alarm) { // the whole field manoeuvres onto the player
                // Targets are offsets from the centre, so the player's position is made relative;
                // each lamp wobbles 0.8 blocks on its own phase.
                want = new double[]{
                    mc.player.getX() - cx + Math.sin(time * 0.1 + i) * 0.8,
                    mc.player.getZ() - cz + Math.cos(time * 0.13 + i) * 0.8};
            }
            if (first) {
                CUR[i][0] = want[0];
                CUR[i][1] = want[1];
            } else {
                // During the alarm the spots move slowly (0.08 a frame) so the convergence reads
                // as a sweep; at rest they follow the pattern closely.
                double k = alarm ? 0.08 : 0.5;
                CUR[i][0] += (want[0] - CUR[i][0]) * k;
                CUR[i][1] += (want[1] - CUR[i][1]) * k;
            }
        }

        Matrix4f m = LateGlow.basePose(event).last().pose();
        // warm white at rest; red when alarmed
        float r = Mth.lerp(red, 1.0f, 1.0f), g = Mth.lerp(red, 0.95f, 0.22f), b = Mth.lerp(red, 0.82f, 0.16f);

        RenderSystem.enableBlend();
        // Additive blending makes overlapping beams brighten instead of hiding one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Depth writes are off so translucent beams do not occlude each other or later geometry.
        RenderSystem.depthMask(false);
        // Culling is off because the cone's quads are seen from inside and outside, and their
        // winding is not arranged for either side.
        RenderSystem.disableCull();
        // Scenery still occludes the beams.
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);

        int seg = LowPerf.on() ? 8 : 14;
        for (int i = 0; i < Searchlights.count(); i++) {
            int[] mast = Searchlights.MASTS[i];
            // Every coordinate is made relative to the camera before it becomes a float, keeping
            // precision far from the world origin; the lamp head sits 12.6 above cy.
            float lx = (float) (cx + mast[0] - cam.x), ly = (float) (cy + 12.6 - cam.y),
                lz = (float) (cz + mast[1] - cam.z);
            // spot on the ground under the tip; falls back to just above the centre if implausible
            int hx = Mth.floor(cx + CUR[i][0]), hz = Mth.floor(cz + CUR[i][1]);
            double ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hx, hz);
            // If there is a void column or a ground height more than 30 blocks from the site, the
            // pool is placed one block above the centre height.
            if (ground <= mc.level.getMinBuildHeight() + 1 || Math.abs(ground - cy) > 30) ground = cy + 1.0;
            float gx = (float) (cx + CUR[i][0] - cam.x), gy = (float) (ground + 0.05 - cam.y),
                gz = (float) (cz + CUR[i][1] - cam.z);

            // the cone: bright at the mast, fading toward the pool - a volumetric-ish beam
            cone(buf, m, lx, ly, lz, gx, gy, gz, 3.6f, seg, r, g, b, 0.16f * fade, 0.035f * fade);
            // the pool on the floor
            disc(buf, m, gx, gy + 0.02f, gz, 3.6f, seg + 4, r, g, b, 0.28f * fade);
        }

        // The state set above is restored only after the whole batch is drawn, so every mast
        // shares one draw call.
        MeshDraw.draw(buf);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Emits a frustum of {@code seg} quads from a small circle at the mast to a circle of radius
     *  r1 at the tip: the searchlight column itself, brighter toward the mast. */
    private static void cone(BufferBuilder b, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, float r1, int seg,
                             float r, float g, float bl, float a0, float a1) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Lamp and ground nearly coincide, so there is no direction to build a basis from; nothing
        // is emitted.
        if (len < 0.001f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // any perpendicular basis
        float ux = -dz, uy = 0, uz = dx;
        float ul = Mth.sqrt(ux * ux + uz * uz);
        // Vertical beam: any horizontal unit vector is perpendicular, so x is used.
        if (ul < 0.001f) {
            ux = 1;
            uz = 0;
            ul = 1;
        }
        ux /= ul;
        uz /= ul;
        // v = d × u completes an orthonormal frame, so (u, v) sweep a true circle around the axis.
        float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        float r0 = 0.35f;
        for (int i = 0; i < seg; i++) {
            float a = i * Mth.TWO_PI / seg, c = (i + 1) * Mth.TWO_PI / seg;
            float ca = Mth.cos(a), sa = Mth.sin(a), cc = Mth.cos(c), sc = Mth.sin(c);
            b.addVertex(m, x0 + (ux * ca + vx * sa) * r0, y0 + (uy * ca + vy * sa) * r0, z0 + (uz * ca + vz * sa) * r0).setColor(r, g, bl, a0);
            b.addVertex(m, x0 + (ux * cc + vx * sc) * r0, y0 + (uy * cc + vy * sc) * r0, z0 + (uz * cc + vz * sc) * r0).setColor(r, g, bl, a0);
            b.addVertex(m, x1 + (ux * cc + vx * sc) * r1, y1 + (uy * cc + vy * sc) * r1, z1 + (uz * cc + vz * sc) * r1).setColor(r, g, bl, a1);
            b.addVertex(m, x1 + (ux * ca + vx * sa) * r1, y1 + (uy * ca + vy * sa) * r1, z1 + (uz * ca + vz * sa) * r1).setColor(r, g, bl, a1);
        }
    }

    /** Emits a flat horizontal fan from a lit centre fading to nothing at its rim - the light-pool
     *  on the ground. */
    private static void disc(BufferBuilder b, Matrix4f m, float x, float y, float z, float rad,
                             int seg, float r, float g, float bl, float a) {
        for (int i = 0; i < seg; i++) {
            float t0 = i * Mth.TWO_PI / seg, t1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(t0), s0 = Mth.sin(t0), c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            // the pool is a two-ring star of quads: bright core, faint falloff
            float mid = rad * 0.65f;
            // The first two vertices match, so the inner quad collapses into a triangle fan from
            // the centre.
            b.addVertex(m, x, y, z).setColor(r, g, bl, a);
            b.addVertex(m, x, y, z).setColor(r, g, bl, a);
            b.addVertex(m, x + c1 * mid, y, z + s1 * mid).setColor(r, g, bl, a * 0.85f);
            b.addVertex(m, x + c0 * mid, y, z + s0 * mid).setColor(r, g, bl, a * 0.85f);
            b.addVertex(m, x + c0 * mid, y, z + s0 * mid).setColor(r, g, bl, a * 0.85f);
            b.addVertex(m, x + c1 * mid, y, z + s1 * mid).setColor(r, g, bl, a * 0.85f);
            // Rim alpha is 0, so under additive blending the pool's edge fades out with no hard
            // border.
            b.addVertex(m, x + c1 * rad, y, z + s1 * rad).setColor(r, g, bl, 0f);
            b.addVertex(m, x + c0 * rad, y, z + s0 * rad).setColor(r, g, bl, 0f);
        }
    }
}
