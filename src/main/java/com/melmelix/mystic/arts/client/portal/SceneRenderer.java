package com.melmelix.mystic.arts.client.portal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/**
 * Draws a portal's mirrored destination: the destination's sky, the far vista, the meshed
 * terrain (opaque, then translucent), the actors and the clouds, seen from where the eye would
 * be on the far side of the ring. {@link #draw} renders into the portal's own target;
 * {@link #drawWhole} draws with the caller's matrices (the arrival stand-in). Render state is
 * put back by {@link #restore}, also after a failure.
 */
final class SceneRenderer {

    /** How far the sky dome reaches, blocks. */
    private static final float SKY_RADIUS = 512F;
    /** Actors beyond this distance from the eye are not drawn. */
    private static final float ACTOR_REACH = 48F;

    private SceneRenderer() {}

    /**
     * Uploads a mesh into a vertex buffer, reusing {@code old} when there is one. An empty mesh
     * frees {@code old} and gives null.
     */
    static VertexBuffer upload(VertexBuffer old, SceneMesher.Mesh m) {
        if (m == null || m.count == 0) {
            if (old != null) old.close();
            return null;
        }
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        for (int i = 0; i < m.count; i++) {
            int o = i * 5;
            b.addVertex(m.v[o], m.v[o + 1], m.v[o + 2])
                    .setColor(m.c[i])
                    .setUv(m.v[o + 3], m.v[o + 4])
                    .setLight(m.l[i])
                    .setNormal(0F, 1F, 0F);
        }
        MeshData data = b.buildOrThrow();
        VertexBuffer vb = old != null ? old : new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(data);
        VertexBuffer.unbind();
        return vb;
    }

    /**
     * Renders the destination into the portal's target, as seen through the ring from the
     * camera: the eye and the view are carried across by the turn between the two rings.
     */
    static void draw(SceneClient.Entry e, Vec3 cam, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // The turn from this ring to the far one, as a yaw and as a rotation (yaw θ is a turn of
        // -θ about +y).
        float turn = e.destYaw - e.yaw;
        Vec3 rel = cam.subtract(e.centre).yRot((float) Math.toRadians(-turn));
        Vec3 eye = e.destCentre.add(rel);
        Matrix4f view = new Matrix4f()
                .rotation(camera.rotation().conjugate(new Quaternionf()))
                .rotateY((float) Math.toRadians(turn));
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());

        e.target.setClearColor(0F, 0F, 0F, 0F);
        e.target.clear(Minecraft.ON_OSX);
        e.target.bindWrite(true);
        try {
            drawWhole(e, view, proj, eye.x, eye.y, eye.z, partial);
        } finally {
            restore();
        }
    }

    /**
     * Draws the destination with the given view (rotation only) and projection, the eye at
     * {@code ex, ey, ez} in the destination. False when there is no scene to draw.
     */
    static boolean drawWhole(SceneClient.Entry e, Matrix4f view, Matrix4f proj,
            double ex, double ey, double ez, float partial) {
        SceneSnapshot snap = e.snap;
        if (snap == null) return false;
        float[] sky = e.env.skyColour(snap.sky);
        float[] fog = e.env.fogColour(snap.fog, sky);

        RenderSystem.clearColor(fog[0], fog[1], fog[2], 1F);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        e.env.drawSky(view, proj, SKY_RADIUS, sky, fog, ex, ey, ez, partial);

        // terrain: the block atlas, and the destination's own light map in sampler 2
        DynamicTexture light = e.env.lightTexture();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        if (light != null) RenderSystem.setShaderTexture(2, light.getId());
        RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], 1F);
        ShaderInstance solid = GameRenderer.getRendertypeSolidShader();

        // the vista beyond the box: region buffers relative to their block origin
        e.far.each((vb, o) -> {
            Matrix4f mv = new Matrix4f(view).translate((float) (o[0] - ex), (float) -ey, (float) (o[1] - ez));
            vb.bind();
            vb.drawWithShader(mv, proj, solid);
        });

        // the box itself, in box coordinates
        Matrix4f box = new Matrix4f(view).translate((float) (snap.ox - ex), (float) (snap.oy - ey), (float) (snap.oz - ez));
        if (e.opaque != null) {
            e.opaque.bind();
            e.opaque.drawWithShader(box, proj, solid);
        }
        VertexBuffer.unbind();

        // creatures and block entities, drawn with the place's light
        if (SceneActors.usable()) e.actors.draw(e, view, ex, ey, ez, partial, ACTOR_REACH, light);

        if (e.translucent != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
            if (light != null) RenderSystem.setShaderTexture(2, light.getId());
            e.translucent.bind();
            e.translucent.drawWithShader(box, proj, GameRenderer.getRendertypeTranslucentShader());
            VertexBuffer.unbind();
        }
        e.env.drawClouds(view, ex, ey, ez, partial);
        return true;
    }

    /** Puts the render state back as the game expects it, and the main target back in place. */
    static void restore() {
        VertexBuffer.unbind();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }
}
