package com.melmelix.mischief.client;

import com.melmelix.mischief.BackdropMesh;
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

/** The Midtown skyline drawn as a world mesh rather than a sky layer, so it goes through the normal
    projection.

    The baked mesh stays in its own coordinates; the pass scales it down inside the view matrix and
    translates it by the offset between the build position and the camera. The mesh is rebuilt in the
    background when the camera moves far enough from where it was last built. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class Skyline {
    private Skyline() {}

    private static final double REBUILD = 64;   // rebuild once the camera is this many blocks away
    private static final float K = 0.0115F;     // mesh units -> view scale

    private static VertexBuffer buffer;
    private static Vec3 builtAt;
    private static CompletableFuture<BackdropMesh.Mesh> pending;
    private static Vec3 pendingAt;
    private static boolean uploaded;   // whether the last upload replaced the buffer contents

    static void draw(Matrix4f modelView, Matrix4f projection, Vec3 cam) {
        // Collect a finished build. A failed build yields null through exceptionally, so builtAt
        // stays unchanged and a new build starts on the next frame if the camera is still far
        // away.
        if (pending != null && pending.isDone()) {
            BackdropMesh.Mesh mesh = pending.getNow(null);
            // Read the build position before clearing pending, so the mesh is paired with where it
            // was built.
            Vec3 at = pendingAt;
            pending = null;
            if (mesh != null) {
                upload(mesh);
                if (uploaded) builtAt = at;
            }
        }
        // Only one build is in flight at a time. Squared distances are compared, so 64 blocks
        // means 4096.
        if (pending == null && (builtAt == null || builtAt.distanceToSqr(cam) > REBUILD * REBUILD)) {
            // The lambda captures this local copy, so the build uses the position at the moment it
            // started.
            Vec3 at = cam;
            pendingAt = at;
            pending = CompletableFuture.supplyAsync(() -> BackdropMesh.build(
                            at.x - 600000.0, at.y, at.z - -632768.0,
                            0f, 3200f, MischiefSky.HORIZON), Util.backgroundExecutor())
                    .exceptionally(t -> {
                        LogUtils.getLogger().warn("Midtown skyline: couldn't build", t);
                        return null;
                    });
        }
        // Nothing is drawn until the first non-empty mesh has been uploaded.
        if (buffer == null || builtAt == null) return;
        // Baked units -> view scale, then to the camera-relative origin.
        Matrix4f mv = new Matrix4f(modelView)
                .scale(K).translate((float) (builtAt.x - cam.x),
                        (float) (builtAt.y - cam.y), (float) (builtAt.z - cam.z));
        Matrix4f proj = unbobbed(projection);
        // Depth is not written, so world geometry drawn later is not hidden by the skyline.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();   // draw both faces of the mesh
        RenderSystem.disableBlend();
        buffer.bind();
        buffer.drawWithShader(mv, proj, GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
    }

    /** The projection with view-bobbing undone: with bobbing on and a player as the camera, the bob's
        rotation and (mostly) its translation are cancelled out; otherwise the projection is returned as is. */
    static Matrix4f unbobbed(Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.bobView().get() || !(mc.getCameraEntity() instanceof Player player)) {
            return projection;
        }
        float pt = mc.gameRenderer.getMainCamera().getPartialTickTime();
        // These mirror the view-bob terms from the walk distance and bob, interpolated at the
        // camera's partial tick.
        float walk = -(player.walkDist + (player.walkDist - player.walkDistO) * pt);
        float bob = Mth.lerp(pt, player.oBob, player.bob);
        float tx = Mth.sin(walk * Mth.PI) * bob * 0.5f;   // view translation, in blocks
        float ty = -Math.abs(Mth.cos(walk * Mth.PI) * bob);
        float rz = Mth.sin(walk * Mth.PI) * bob * 3f * Mth.DEG_TO_RAD;
        float rx = Math.abs(Mth.cos(walk * Mth.PI - 0.2f) * bob) * 5f * Mth.DEG_TO_RAD;
        Matrix4f r = new Matrix4f().rotateZ(rz).rotateX(rx);
        // Undo the rotations and a fixed fraction of the bob's translation.
        Matrix4f fix = new Matrix4f().rotateX(-rx).rotateZ(-rz)
                .translate(-0.9885f * tx, -0.9885f * ty, 0f).mul(r);
        // The fix is multiplied on the right of the projection, so it acts on view-space positions
        // before projecting.
        return new Matrix4f(projection).mul(fix);
    }

    private static void upload(BackdropMesh.Mesh mesh) {
        // Fewer than 4 corners cannot form a quad. The previous buffer, if any, is kept.
        uploaded = false;
        if (mesh.corners() < 4) return;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float[] d = mesh.data();
        // Trailing corners that do not complete a quad are dropped, so 10 corners become 8.
        int n = mesh.corners() - mesh.corners() % 4;
        for (int i = 0; i < n; i++) {
            // Each corner takes six floats: position x, y, z, then colour r, g, b.
            int o = i * 6;
            b.addVertex(d[o], d[o + 1], d[o + 2]).setColor(d[o + 3], d[o + 4], d[o + 5], 1f);
        }
        MeshData data = b.build();
        // A null result means nothing was built, so there is nothing to upload.
        if (data == null) return;
        // The vertex buffer is created once and re-uploaded on every rebuild.
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(data);
        VertexBuffer.unbind();
        uploaded = true;
    }

    /**
     * Clearing pending discards any build still running. Its result is never read.
     */
    static void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        builtAt = null;
        pending = null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }
}
