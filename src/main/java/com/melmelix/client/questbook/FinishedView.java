package com.melmelix.client.questbook;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * The shared 3D look of a {@link Essentials.Finished}: one projection and lighting for the book's map and its
 * small icons. The map view can be turned and zoomed; icons always use the fixed starting view. Drawn either
 * scissored to its region or unclipped when the caller already clips.
 */
final class FinishedView {
    /**
     * Depth offset for the map view; icons pass 150 instead.
     */
    private static final float Z = 200;
    private static final float DEPTH = 170;
    private static final float PITCH0 = 26F;
    private static final float YAW0 = 225F;

    private final Essentials.Finished finished;
    private final float cx, cy, cz, diag, spanW, spanH;
    private float yaw = YAW0, pitch = PITCH0, zoom = 1.0F;

    FinishedView(Essentials.Finished finished) {
        this.finished = finished;
        float[] b = finished.bounds();
        // bounds() is read as min x,y,z in b[0..2] and max x,y,z in b[3..5]. The centre is the
        // pivot the view turns around.
        cx = (b[0] + b[3]) / 2F;
        cy = (b[1] + b[4]) / 2F;
        cz = (b[2] + b[5]) / 2F;
        diag = diag(b);
        // Apparent size the model occupies on screen, so the view scales to what the camera sees.
        spanW = spanW(b);
        spanH = spanH(b);
    }

    /** Widest horizontal extent at any yaw: the diagonal of the footprint. */
    private static float spanW(float[] b) {
        float w = b[3] - b[0], d = b[5] - b[2];
        // Floored at 1 so a flat or empty footprint never makes scale() divide by zero.
        return Math.max(1F, Mth.sqrt(w * w + d * d));
    }

    /** Visible screen height under the 26° pitch: height·cos + horizontal·sin. */
    private static float spanH(float[] b) {
        // Always the 26° starting pitch, so the spans stay fixed whatever the current pitch is.
        float pitchRad = (float) Math.toRadians(26F);
        return Math.max(1F, (b[4] - b[1]) * Mth.cos(pitchRad) + spanW(b) * Mth.sin(pitchRad));
    }

    /** Screen scale for a region, derived from the view-projected extents so nothing gets cropped. */
    private static float scale(float spanW, float spanH, float diag, int w, int h, float zoom) {
        // Fit the tighter axis with a small margin. For example, a 100x80 region with spanW 10 and
        // spanH 8 gives min(9.4, 9.0) = 9.0 pixels per unit.
        float base = Math.min(0.94F * w / spanW, 0.9F * h / spanH);
        // For example, diag 17 caps the scale at 20 regardless of zoom.
        return Math.min(base * zoom, 340F / diag); // zoomed, but capped by the model's diagonal
    }

    /** Bounding-box diagonal — the model's physical size, used as the zoom cap. */
    private static float diag(float[] b) {
        float w = b[3] - b[0], h = b[4] - b[1], d = b[5] - b[2];
        return Math.max(1F, Mth.sqrt(w * w + h * h + d * d));
    }

    void turn(double dx, double dy) {
        // 1.2° per unit of drag. The modulo keeps the yaw within ±360 so it cannot grow without
        // bound.
        yaw = (float) ((yaw + dx * 1.2) % 360.0);
        // Stopped short of ±90 so the model never tips over the vertical.
        pitch = Mth.clamp((float) (pitch + dy * 1.2), -89F, 89F);
    }

    void zoom(double steps) {
        // Each step multiplies the zoom by 1.15, so 3 steps give about 1.52. It is held to 0.5..4.
        zoom = Mth.clamp(zoom * (float) Math.pow(1.15, steps), 0.5F, 4F);
    }

    void reset() {
        yaw = YAW0;
        pitch = PITCH0;
        zoom = 1.0F;
    }

    /** Current animation time: the world's game time when there is a level, otherwise the real clock (matched to
     *  20 ticks/s) — so moving parts keep moving without a world too. */
    static float time() {
        Minecraft mc = Minecraft.getInstance();
        // Day-wrapped game time plus the partial tick, so motion stays smooth between ticks.
        if (mc.level != null) return mc.level.getGameTime() % 24000 + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Wraps every 1,200,000 ms, which is 24000 ticks at 50 ms each, the same range as the
        // world branch.
        return (System.currentTimeMillis() % 1200000L) / 50.0F;
    }

    /** Draw in a region at the current view/zoom (scissored). */
    void render(GuiGraphics g, int x, int y, int w, int h) {
        draw(g, finished, x, y, w, h, scale(spanW, spanH, diag, w, h, zoom), Z, pitch, yaw, cx, cy, cz, true);
    }

    /** Draw it small in a square slot, scissored, at the fixed starting view. */
    static void icon(GuiGraphics g, Essentials.Finished finished, int x, int y, int size) {
        icon(g, finished, x, y, size, true);
    }

    /** Same, with a flag to skip scissoring when the caller already clips. */
    static void icon(GuiGraphics g, Essentials.Finished finished, int x, int y, int size, boolean clip) {
        float[] b = finished.bounds();
        float s = scale(spanW(b), spanH(b), diag(b), size, size, 1.0F);
        draw(g, finished, x, y, size, size, s, 150.0F, PITCH0, YAW0, (b[0] + b[3]) / 2F, (b[1] + b[4]) / 2F, (b[2] + b[5]) / 2F, clip);
    }

    private static void draw(GuiGraphics g, Essentials.Finished finished, int x, int y, int w, int h,
                             float s, float z, float pitch, float yaw, float cx, float cy, float cz, boolean clip) {
        // Flush pending GUI draws first so they are neither scissored nor drawn over the model.
        g.flush();
        if (clip) g.enableScissor(x, y, x + w, y + h);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + w / 2.0F, y + h / 2.0F, z);
        pose.scale(s, -s, s); // flip Y: GUI Y points down, so this keeps the model the right way up
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // The centre is subtracted last, so the rotations above pivot around the middle of the
        // bounds.
        pose.translate(-cx, -cy, -cz);
        Lighting.setupFor3DItems();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        // A RuntimeException from the drawer is swallowed so the flush, popPose and disableScissor
        // below still run.
        try {
            finished.drawer().draw(pose, buffers, time());
        } catch (RuntimeException ignored) {
        }
        // Flush the model's buffers while the scissor and pose are still in place.
        g.flush();
        pose.popPose();
        if (clip) g.disableScissor();
    }
}
