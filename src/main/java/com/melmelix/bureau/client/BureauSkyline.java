package com.melmelix.bureau.client;

import com.melmelix.bureau.BureauBackdrop;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;

/**
 * The skyline drawn around the Bureau in the sky.
 *
 * One mesh, built off-thread by {@link BureauBackdrop} and drawn as a single call.
 * It is rebuilt once the camera has moved far enough from where it was last built.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BureauSkyline {

    private BureauSkyline() {
    }

    /** Distance from the last build point that triggers a rebuild. */
    private static final double REBUILD = 48.0;

    /** Scale the mesh is drawn at. */
    private static final float K = 0.012f;

    private static VertexBuffer buffer;
    private static Vec3 builtAt;

    private static CompletableFuture<BureauBackdrop.Mesh> pending;
    private static Vec3 pendingAt;

    static void draw(Matrix4f modelView, Matrix4f projection, Vec3 cam) {
        if (pending != null && pending.isDone()) {
            BureauBackdrop.Mesh mesh = pending.getNow(null);
            Vec3 at = pendingAt;
            pending = null;
            if (mesh != null) {
                upload(mesh);
                builtAt = at;
            }
        }

        // Start a rebuild when nothing is built yet or the camera has moved past the threshold.
        if (pending == null && (builtAt == null || builtAt.distanceToSqr(cam) > REBUILD * REBUILD)) {
            Vec3 at = cam;
            pendingAt = at;
            pending = java.util.concurrent.CompletableFuture
                    .supplyAsync(() -> BureauBackdrop.build(at.x - 0.0, at.y,
                            at.z - -81920.0), net.minecraft.Util.backgroundExecutor())
                    .exceptionally(t -> {
                        com.mojang.logging.LogUtils.getLogger().warn("Temporal Bureau: couldn't build the skyline", t);
                        return null;
                    });
        }
        // Nothing is drawn until the first build has been uploaded.
        if (buffer == null || builtAt == null) return;

        Matrix4f mv = new Matrix4f(modelView)
                .scale(K)
                .translate((float) (builtAt.x - cam.x), (float) (builtAt.y - cam.y), (float) (builtAt.z - cam.z));

        // Without this the skyline would sway with the view bob.
        projection = unbobbed(projection);

        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        buffer.bind();
        buffer.drawWithShader(mv, projection, GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
    }

    private static void upload(BureauBackdrop.Mesh mesh) {
        // Fewer than four corners cannot make a quad, so the old buffer is kept.
        if (mesh.corners() < 4) return;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        float[] d = mesh.data();
        // Trailing corners that don't make a whole quad are dropped; each corner is 6 floats: xyz
        // then rgb.
        int n = mesh.corners() - mesh.corners() % 4;
        for (int i = 0; i < n; i++) {
            int o = i * 6;
            builder.addVertex(d[o], d[o + 1], d[o + 2]).setColor(d[o + 3], d[o + 4], d[o + 5], 1.0f);
        }
        MeshData data = builder.build();
        if (data == null) return;
        // One buffer is made and then reused by each later upload.
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(data);
        VertexBuffer.unbind();
    }

    /**
     * The projection matrix with the walk bob taken out.
     *
     * We rebuild what {@code bobView} applied (the roll, the pitch, the dip) and take it
     * back out.
     */
    static Matrix4f unbobbed(Matrix4f projection) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!mc.options.bobView().get() || !(mc.getCameraEntity() instanceof net.minecraft.world.entity.player.Player player)) {
            return projection;
        }
        float partial = mc.gameRenderer.getMainCamera().getPartialTickTime();
        float walked = -(player.walkDist + (player.walkDist - player.walkDistO) * partial);
        float bob = net.minecraft.util.Mth.lerp(partial, player.oBob, player.bob);
        float tx = net.minecraft.util.Mth.sin(walked * (float) Math.PI) * bob * 0.5f;
        float ty = -Math.abs(net.minecraft.util.Mth.cos(walked * (float) Math.PI) * bob);
        float rz = net.minecraft.util.Mth.sin(walked * (float) Math.PI) * bob * 3.0f * net.minecraft.util.Mth.DEG_TO_RAD;
        // 0.017453292 converts degrees to radians, matching the 3 and 5 degree bob angles.
        float rx = Math.abs(net.minecraft.util.Mth.cos(walked * (float) Math.PI - 0.2f) * bob) * 5.0f * net.minecraft.util.Mth.DEG_TO_RAD;

        Matrix4f bobbing = new Matrix4f().rotateZ(rz).rotateX(rx);
        Matrix4f undo = new Matrix4f().rotateX(-rx).rotateZ(-rz)
                .translate(-0.988f * tx, -0.988f * ty, 0)
                .mul(bobbing);
        return new Matrix4f(projection).mul(undo);
    }

    /** Drops the uploaded buffer and any build in progress. */
    static void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        builtAt = null;
        // A build still in flight is dropped, so a stale result never uploads into the next world.
        pending = null;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }
}
