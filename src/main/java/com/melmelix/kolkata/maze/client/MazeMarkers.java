/*
 * Each frame at LateGlow's stage, while MazeClient reports the maze on, draws a marker at the
 * valve from HuntPlan.VALVE. It turns MazeClient's canister mask into one of three states, and
 * that state picks the colour, pulse and label text. Vertices are built relative to the camera,
 * and the bar, panel and diamond helpers add quads to a shared BufferBuilder that MeshDraw
 * submits. Blend, depth and cull state are changed for the geometry and restored before the label,
 * which goes through the font's own batched buffers.
 */
package com.melmelix.kolkata.maze.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.plan.HuntPlan;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * In-world valve marker while the maze is on: a wireframe box and a light
 * panel whose colour follows the canister state (locked, open, fed), a slowly
 * turning diamond seen through walls from afar, and a label up close.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MazeMarkers {

    /**
     * The label shows inside this range and fades out over its last 4 blocks.
     */
    static final double LABEL_RANGE = 14;
    /**
     * The diamond shows inside this range and only while not fed.
     */
    static final double SEEN_RANGE = 70;

    private MazeMarkers() {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // Also skipped during a shader shadow pass, so the marker doesn't land in shadow maps.
        if (event.getStage() != LateGlow.stage() || !MazeClient.on()
            || mc.level == null || mc.player == null || mc.options.hideGui
            || !Kolkata.isLevel(mc.level) || ShaderCompat.shadowPass()) {
            return;
        }
        int mask = MazeClient.mask();
        // Bit 3 alone decides fed: 0b1000 gives 2, 0b0111 gives 1 (open), and 0b0101 gives 0
        // (locked).
        int state = (mask >> 3 & 1) != 0 ? 2 : (mask & 0b111) == 0b111 ? 1 : 0;
        int[] v = HuntPlan.VALVE;
        // Padding pushes the box slightly outside the block faces, so the bars sit just beyond the
        // valve's surfaces.
        double x0 = 6144 + v[0] - 0.05;
        double x1 = 6144 + v[0] + 1.02;
        // Box around the valve: one block deep in x, three wide in z.
        double y0 = 8.98;
        double y1 = 14.02;
        double z0 = v[2] - 1 - 0.05;
        double z1 = v[2] + 2 + 0.05;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        // The centre height is fixed at 10.5, not taken from y0 and y1.
        Vec3 mid = new Vec3((x0 + x1) / 2, 10.5, (z0 + z1) / 2);
        double dist = mid.distanceTo(cam);
        // Nothing is drawn beyond 120 blocks.
        if (dist > 120) {
            return;
        }

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Wrapping at 24000 keeps the float small, so the sine arguments below keep their
        // precision.
        float time = mc.level.getGameTime() % 24000 + partial;
        int rgb = state == 2 ? 0x5EE07A : state == 1 ? 0xFFB040 : 0xE03828;
        // Fed holds steady at 0.35, open swings from 0.3 to 1.0, and locked swings slowly from
        // 0.15 to 0.55.
        float pulse = state == 2 ? 0.35f
            : state == 1 ? 0.65f + 0.35f * Mth.sin(time * 0.25f)
            : 0.35f + 0.2f * Mth.sin(time * 0.08f);
        // Carrying while open adds 0.25, capped at 1.
        if (state == 1 && MazeClient.carrying()) {
            pulse = Math.min(1f, pulse + 0.25f);
        }

        PoseStack base = LateGlow.basePose(event);
        Matrix4f m = base.last().pose();
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE blends additively, so overlapping bars add light rather than cover
        // each other.
        RenderSystem.blendFunc(
        GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
        // Depth writes stay off so the translucent quads don't hide each other; culling is off so
        // every quad shows from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Depth-tested wireframe + light panel.
        RenderSystem.enableDepthTest();
        var b = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Subtracting the camera position before the float casts keeps vertex values small near
        // the viewer.
        float ox = (float) -cam.x, oy = (float) -cam.y, oz = (float) -cam.z;
        outline(b, m,
        (float) x0 + ox, (float) y0 + oy, (float) z0 + oz,
            (float) x1 + ox, (float) y1 + oy, (float) z1 + oz,
            0.06f, 0.85f * pulse, rgb);
        // Light panel on the valve face, fading out at top and bottom.
        float cx = (float) (6144 + v[0] - 0.06) + ox;
        // The panel sits just off the valve face in x and spans one block in z and in y (10 to
        // 11).
        float cz0 = (float) (v[2] - 0.0) + oz;
        float cz1 = (float) (v[2] + 1.0) + oz;
        float cy0 = 10.0f + oy;
        float cy1 = 11.0f + oy;
        panel(b, m, cx, cy0, cz0, cy1, cz1, 0.35f * pulse, rgb);
        MeshDraw.draw(b);

        // Slowly turning diamond above the box, drawn through walls until fed.
        if (state != 2 && dist < SEEN_RANGE) {
            RenderSystem.disableDepthTest();
            b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Size grows with distance: 0.22 at 10 blocks or nearer, 0.44 at 20, and at most 0.55
            // from 25 on.
            float s = 0.22f * Mth.clamp((float) dist / 10f, 1f, 2.5f);
            // Alpha fades past 40 blocks: at 55 the factor is 0.5, and from 61 on it stays at the
            // 0.3 floor.
            float a = (state == 1 ? 0.9f : 0.45f)
                * Mth.clamp(1f - ((float) dist - 40f) / 30f, 0.3f, 1f);
            diamond(b, m,
            (float) mid.x - 0.6f + ox, 14.9f + oy, (float) mid.z + oz,
                time, s, a, rgb, state == 1);
            MeshDraw.draw(b);
            RenderSystem.enableDepthTest();
        }

        // Restores the render state changed above before the text pass.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Label up close, skipped in low-performance mode.
        if (dist < LABEL_RANGE && !LowPerf.on()) {
            label(mc, base, camera, cam, mid.add(-0.8, 3.4, 0),
                state, mask, dist);
        }
    }

    private static void label(Minecraft mc, PoseStack base, Camera camera,
        Vec3 cam, Vec3 at, int state, int mask, double d) {
        var font = mc.font;
        var buffers = mc.renderBuffers().bufferSource();
        // At 12 blocks fade is 0.5 and alpha 115; from 10 blocks in, fade is 1.
        float fade = (float) Mth.clamp((LABEL_RANGE - d) / 4, 0, 1);
        int alpha = (int) (fade * 230);
        // A nearly invisible label is skipped.
        if (alpha < 8) {
            return;
        }
        var name = Component.translatable("hud.melmelix.maze.main");
        var sub = state == 2 ? Component.translatable("hud.melmelix.maze.main_fed")
            : state == 1 ? Component.translatable("hud.melmelix.maze.main_open")
            : Component.translatable("hud.melmelix.maze.main_locked", Integer.bitCount(mask & 7));
        int rgb = state == 2 ? 0x8CF0A0 : state == 1 ? 0xFFC060 : 0xFF6050;

        base.pushPose();
        base.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        // Turning by the camera's rotation makes the text face the viewer.
        base.mulPose(camera.rotation());
        float sc = 0.024f;
        // The negative y scale flips the text upright, since font y grows downward.
        base.scale(sc, -sc, sc);
        font.drawInBatch(name, -font.width(name) / 2f, 0, (alpha << 24) | rgb,
            false, base.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH,
            (int) (fade * 100) << 24, 0xF000F0);
        // The subtitle is drawn at three quarters size, 15 units below the name.
        base.scale(0.75f, 0.75f, 0.75f);
        font.drawInBatch(sub, -font.width(sub) / 2f, 15, (alpha << 24) | 0xE8E0C8,
            false, base.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH,
            (int) (fade * 100) << 24, 0xF000F0);
        base.popPose();
        // Flushes the text now instead of waiting for a later batch.
        buffers.endBatch();
    }

    // ---- gl ----

    /** Wireframe box made of thin quad bars along its twelve edges. */
    private static void outline(BufferBuilder b, Matrix4f m,
        float x0, float y0, float z0, float x1, float y1, float z1,
        float w, float a, int rgb) {
        // Twelve bars: four along x, four along y and four along z.
        float[] xs = {x0, x1};
        float[] ys = {y0, y1};
        float[] zs = {z0, z1};
        for (float y : ys) {
            for (float z : zs) {
                bar(b, m, x0, y, z, x1, y, z, w, a, rgb);
            }
        }
        for (float x : xs) {
            for (float z : zs) {
                bar(b, m, x, y0, z, x, y1, z, w, a, rgb);
            }
        }
        for (float x : xs) {
            for (float y : ys) {
                bar(b, m, x, y, z0, x, y, z1, w, a, rgb);
            }
        }
    }

    private static void bar(BufferBuilder b, Matrix4f m,
        float xa, float ya, float za, float xb, float yb, float zb,
        float w, float a, int rgb) {
        float r = (rgb >> 16 & 255) / 255f;
        float g = (rgb >> 8 & 255) / 255f;
        float blue = (rgb & 255) / 255f;
        float[][] offs;
        // The axis whose ends differ sets the direction, and the bar becomes two crossed quads,
        // each 2w wide, offset along the other two axes.
        if (xa != xb) {
            offs = new float[][] {{0, w, 0}, {0, 0, w}};
        } else if (ya != yb) {
            offs = new float[][] {{w, 0, 0}, {0, 0, w}};
        } else {
            offs = new float[][] {{w, 0, 0}, {0, w, 0}};
        }
        for (float[] o : offs) {
            // Order a−, b−, b+, a+ walks the quad's perimeter.
            b.addVertex(m, xa - o[0], ya - o[1], za - o[2]).setColor(r, g, blue, a);
            b.addVertex(m, xb - o[0], yb - o[1], zb - o[2]).setColor(r, g, blue, a);
            b.addVertex(m, xb + o[0], yb + o[1], zb + o[2]).setColor(r, g, blue, a);
            b.addVertex(m, xa + o[0], ya + o[1], za + o[2]).setColor(r, g, blue, a);
        }
    }

    private static void panel(BufferBuilder b, Matrix4f m,
        float x, float y0, float z0, float y1, float z1, float a, int rgb) {
        float r = (rgb >> 16 & 255) / 255f;
        float g = (rgb >> 8 & 255) / 255f;
        float blue = (rgb & 255) / 255f;
        float ym = (y0 + y1) / 2;
        // Two quads meet at the midline: alpha is a there and 0 at the top and bottom edges, so
        // interpolation fades both ways.
        b.addVertex(m, x, y0, z0).setColor(r, g, blue, 0);
        b.addVertex(m, x, y0, z1).setColor(r, g, blue, 0);
        b.addVertex(m, x, ym, z1).setColor(r, g, blue, a);
        b.addVertex(m, x, ym, z0).setColor(r, g, blue, a);
        b.addVertex(m, x, ym, z0).setColor(r, g, blue, a);
        b.addVertex(m, x, ym, z1).setColor(r, g, blue, a);
        b.addVertex(m, x, y1, z1).setColor(r, g, blue, 0);
        b.addVertex(m, x, y1, z0).setColor(r, g, blue, 0);
    }

    /** Two crossed vertical quads = an unlit diamond, slowly turning. */
    private static void diamond(BufferBuilder b, Matrix4f m,
        float x, float y, float z, float time, float s, float a, int rgb,
        boolean lively) {
        float r = (rgb >> 16 & 255) / 255f;
        float g = (rgb >> 8 & 255) / 255f;
        float blue = (rgb & 255) / 255f;
        // The open state bobs higher and faster than the locked one.
        float bob = (lively ? 0.18f : 0.06f) * Mth.sin(time * (lively ? 0.2f : 0.08f));
        float yaw = time * 0.05f;
        // (cx, cz) is the horizontal half-width turned by yaw; the second quad uses the
        // perpendicular (-cz, cx).
        float cx = Mth.cos(yaw) * s, cz = Mth.sin(yaw) * s;
        float yc = y + bob;
        for (int k = 0; k < 2; k++) {
            float dx = k == 0 ? cx : -cz;
            float dz = k == 0 ? cz : cx;
            // Tips sit 1.4 times the size above and below the centre, making the shape taller than
            // wide.
            b.addVertex(m, x, yc - s * 1.4f, z).setColor(r, g, blue, a);
            b.addVertex(m, x + dx, yc, z + dz).setColor(r, g, blue, a);
            b.addVertex(m, x, yc + s * 1.4f, z).setColor(r, g, blue, a);
            b.addVertex(m, x - dx, yc, z - dz).setColor(r, g, blue, a);
        }
    }
}
