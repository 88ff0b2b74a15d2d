package com.melmelix.flashback.hellfire.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.SkylinePlan;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The city sky, built around where the rider is standing.
 *
 * <p>A glowing band is drawn along the horizon every frame. The skyline mesh itself is built
 * asynchronously by {@link SkylinePlan} for the camera's layout-local position, uploaded into a
 * static vertex buffer, and rebuilt only once the camera has moved more than {@link #REBUILD}
 * blocks from where the current mesh was built.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ArenaSkyline {
    private ArenaSkyline() {}

    /**
     * Distance in blocks the camera may drift from the mesh's build point before a new build
     * starts; compared squared, so 6 blocks means a squared distance over 36.
     */
    private static final double REBUILD = 6.0;

    private static VertexBuffer buffer;
    private static double[] builtAt;
    /**
     * At most one build runs at a time: a new one only starts once this is null again.
     */
    private static CompletableFuture<float[]> pending;

    //The camera position the running build was started for.
    private static double[] pendingAt;

    /**
     * Draws with the venue at the layout origin.
     */
    public static void draw(Matrix4f modelView, Matrix4f projection, Vec3 cam) {
        draw(modelView, projection, cam, 0, 0);
    }

    public static void draw(Matrix4f modelView, Matrix4f projection, Vec3 cam, double venueX, double venueZ) {
        //Camera position in layout-local coordinates, relative to the venue.
        double lx = FlashbackLayout.localX((int) Math.floor(cam.x)) + (cam.x - Math.floor(cam.x)) - venueX;
        double lz = FlashbackLayout.localZ((int) Math.floor(cam.z)) + (cam.z - Math.floor(cam.z)) - venueZ;
        // Height is used unchanged, with no layout mapping.
        double ly = cam.y;
        // The horizon band is drawn every frame, even before any skyline mesh exists.
        glow(modelView);
        //A finished build replaces the old one.
        if (pending != null && pending.isDone()) {
            // Holds null when the build threw, since the exceptionally handler turns a failure
            // into null.
            float[] mesh = pending.getNow(null);
            // Read before pending is cleared, so builtAt records the position this mesh was
            // actually built for.
            double[] at = pendingAt;
            pending = null;
            if (mesh != null && upload(mesh)) {
                // builtAt only changes on a successful upload; after a failed or empty build the
                // old mesh and its position stay, and the distance test starts another build on
                // the next frame.
                builtAt = at;
            }
        }

        //Start a new build once the camera has moved far enough from where the current one was made.
        if (pending == null
                && (builtAt == null
                        || sq(builtAt[0] - lx) + sq(builtAt[1] - ly) + sq(builtAt[2] - lz) > REBUILD * REBUILD)) {
            // Captured in its own array so the worker thread never sees later changes to
            // pendingAt.
            double[] at = {lx, ly, lz};
            pendingAt = at;
            pending = CompletableFuture.supplyAsync(
                            () -> SkylinePlan.build(at[0], at[1], at[2]), Util.backgroundExecutor())
                    .exceptionally(t -> {
                        LogUtils.getLogger().warn("Hellfire skyline: couldn't build", t);
                        return null;
                    });
        }

        // Nothing is drawn until the first build has uploaded.
        if (buffer == null || builtAt == null) {
            return;
        }
        //Offset by the scaled distance walked since the mesh was built, for a slight parallax.
        float k = 0.075f;
        // The skyline shifts by only 7.5% of the distance walked. Walking 4 blocks moves it 0.3
        // blocks, so it reads as far away.
        Matrix4f mv = new Matrix4f(modelView)
                .translate((float) ((builtAt[0] - lx) * k), (float) ((builtAt[1] - ly) * k), (float) ((builtAt[2] - lz) * k));
        // Depth writes are off so the skyline never hides world geometry drawn later; culling is
        // off so faces show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        buffer.bind();
        buffer.drawWithShader(mv, unbobbed(projection), GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        // Blend is restored here because it was turned off for the opaque skyline pass.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * A glowing band where the world meets the sky: two bands per slice, the lower one brighter,
     * fading out towards the top. Strongest toward {@link #DOWNTOWN}.
     */
    private static final float[] GLOW = {0.36f, 0.2f, 0.11f};
    /**
     * Azimuth where the horizon glow peaks, 38 degrees, in radians.
     */
    private static final float DOWNTOWN = (float) Math.toRadians(38);

    private static void glow(Matrix4f m) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Fewer slices in low-performance mode, at the cost of a coarser band.
        int slices = LowPerf.on() ? 24 : 48;
        //Band edges as elevations in radians.
        float e0 = -0.03f, e1 = 0.06f, e2 = 0.20f;
        for (int i = 0; i < slices; i++) {
            float a0 = (float) (2 * Math.PI) * i / slices;
            float a1 = (float) (2 * Math.PI) * (i + 1) / slices;
            //Heavy toward downtown, never absent anywhere.
            float k0 = strength(a0), k1 = strength(a1);
            // Lower band: alpha runs from 0.55*k at its foot to 0.42*k at its top edge.
            band(b, m, a0, a1, e0, e1, 0.55f * k0, 0.55f * k1, 0.42f * k0, 0.42f * k1);
            // Upper band starts at the lower band's top alpha and fades to 0, so the two join
            // without a seam.
            band(b, m, a0, a1, e1, e2, 0.42f * k0, 0.42f * k1, 0f, 0f);
        }
        MeshDraw.draw(b);
    }

    private static float strength(float azimuth) {
        // The difference is wrapped to -180..180 degrees so the falloff is symmetric across the
        // 0/2π seam.
        float d = Mth.wrapDegrees((azimuth - DOWNTOWN) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        // Ranges from 0.55 to 1.0. At d = 0 the value is 1.0; at d ≈ 0.85 rad (about 49°) it falls
        // to about 0.72.
        return 0.55f + 0.45f * (float) Math.exp(-d * d / 0.72);
    }

    private static void band(BufferBuilder b, Matrix4f m, float a0, float a1, float e0, float e1,
                             float lo0, float lo1, float hi0, float hi1) {
        // Radius for the band vertices; positions are camera-relative directions scaled by it.
        float r = 98f;
        Vector3f p0 = SkyDraw.dir(a0, e0).mul(r);
        Vector3f p1 = SkyDraw.dir(a1, e0).mul(r);
        Vector3f p2 = SkyDraw.dir(a1, e1).mul(r);
        Vector3f p3 = SkyDraw.dir(a0, e1).mul(r);
        b.addVertex(m, p0.x, p0.y, p0.z).setColor(GLOW[0], GLOW[1], GLOW[2], lo0);
        b.addVertex(m, p1.x, p1.y, p1.z).setColor(GLOW[0], GLOW[1], GLOW[2], lo1);
        b.addVertex(m, p2.x, p2.y, p2.z).setColor(GLOW[0], GLOW[1], GLOW[2], hi1);
        b.addVertex(m, p3.x, p3.y, p3.z).setColor(GLOW[0], GLOW[1], GLOW[2], hi0);
    }

    private static boolean upload(float[] d) {
        // Each corner takes six floats: x, y, z, then r, g, b. A trailing partial corner is
        // dropped, then a partial quad, so 30 floats give 5 corners and only 4 of them are drawn.
        int corners = d.length / 6;
        corners -= corners % 4;
        // Fewer than four corners can't form a quad, so upload reports failure and the old mesh is
        // kept.
        if (corners < 4) {
            return false;
        }
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < corners; i++) {
            int o = i * 6;
            b.addVertex(d[o], d[o + 1], d[o + 2]).setColor(d[o + 3], d[o + 4], d[o + 5], 1f);
        }
        MeshData data = b.build();
        if (data == null) {
            return false;
        }
        if (buffer == null) {
            // One buffer is created lazily and reused; each later upload replaces its contents.
            buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        buffer.bind();
        buffer.upload(data);
        VertexBuffer.unbind();
        return true;
    }

    //Mostly undoes the view bob already baked into the projection, so the skyline stays nearly still.
    private static Matrix4f unbobbed(Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.bobView().get() || !(mc.getCameraEntity() instanceof Player pl)) {
            return projection;
        }
        // Same factor as the parallax: 7.5% of the bob translation is kept and the rest is
        // cancelled.
        float k = 0.075f;
        float pt = mc.gameRenderer.getMainCamera().getPartialTickTime();
        // Rebuilds the vanilla bob inputs with partial-tick interpolation, so the cancellation
        // matches the bob already applied to the projection.
        float walk = -(pl.walkDist + (pl.walkDist - pl.walkDistO) * pt);
        float bob = Mth.lerp(pt, pl.oBob, pl.bob);
        float tx = Mth.sin(walk * Mth.PI) * bob * 0.5f;
        float ty = -Math.abs(Mth.cos(walk * Mth.PI) * bob);
        float rz = Mth.sin(walk * Mth.PI) * bob * 3f * Mth.DEG_TO_RAD;
        float rx = Math.abs(Mth.cos(walk * Mth.PI - 0.2f) * bob) * 5f * Mth.DEG_TO_RAD;
        Matrix4f r = new Matrix4f().rotateZ(rz).rotateX(rx);
        // The rotation is undone in the reverse order it was applied, and the translation is
        // partly undone, leaving a faint residual movement.
        Matrix4f fix = new Matrix4f(r).invert()
                .translate((k - 1f) * tx, (k - 1f) * ty, 0f);
        return new Matrix4f(projection).mul(fix);
    }

    static void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        // The in-flight future is dropped rather than cancelled; its result is never read.
        builtAt = null;
        pending = null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }
}
