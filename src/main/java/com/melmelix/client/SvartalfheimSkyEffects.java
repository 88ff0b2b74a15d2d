/*
 * Replaces the vanilla sky of one dimension with layers drawn in a fixed order: an opaque gradient
 * dome, an additive glow band near the horizon, two textured ash-cloud decks, then the eclipse as
 * an additive halo and corona, an opaque black disc and additive flares over it. Depth writes are
 * off during renderSky, so each layer simply paints over the ones before it. Low-performance mode
 * freezes time at zero, skips the secondary layers and coarsens the cloud mesh. Fog is pinned to
 * one colour both through the effects overrides and through a fog-colour event that only acts in
 * this dimension.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Sky of Svartalfheim: a dark dome under drifting ash clouds, a low warm
 * glow near the horizon, and an eclipsed sun (a black disc inside a corona
 * with flares).
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class SvartalfheimSkyEffects extends DimensionSpecialEffects {

    private static final ResourceLocation CLOUDS = MelmeLixMod.id("textures/environment/ash_clouds.png");
    private static final ResourceLocation CORONA = MelmeLixMod.id("textures/environment/eclipse_corona.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    // Dome gradient and fog colour.
    private static final float[] HORIZON = { 0.40f, 0.35f, 0.17f };
    /**
     * RGB triples in the 0..1 range, handed to SkyDraw.dome as horizon, zenith and below-horizon
     * colours; FOG is reused by both fog hooks.
     */
    private static final float[] ZENITH  = { 0.10f, 0.095f, 0.06f };
    private static final float[] BELOW   = { 0.17f, 0.15f, 0.09f };
    private static final float[] FOG     = { 0.21f, 0.19f, 0.12f };

    /** Direction of the eclipse, and of the low glow near the horizon. */
    private static final float ECLIPSE_AZ = -0.62f;
    /**
     * Passed to SkyDraw.dir, whose result is scaled by 96 for the eclipse and by 94 for the glow,
     * so the glow sits slightly nearer than the disc.
     */
    private static final float ECLIPSE_EL = 0.42f;
    private static final float GLOW_AZ = -1.15f;
    private static final float GLOW_EL = 0.04f;

    /**
     * The last two flags leave the lightmap and ambient lighting as in vanilla.
     */
    public SvartalfheimSkyEffects() {
        // No vanilla clouds or sky; renderSky draws everything.
        super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    private static final ResourceLocation HERE_ID = MelmeLixMod.id("svartalfheim");
    /**
     * A null level reads as "not here", so fog is left alone while no world is loaded.
     */
    private static boolean isHere(net.minecraft.client.multiplayer.ClientLevel level) {
        return level != null && level.dimension().location().equals(HERE_ID);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Both inputs are ignored, so the fog keeps the same colour at every brightness and time
        // of day.
        return new Vec3(FOG[0], FOG[1], FOG[2]);
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // No sunrise tint.
        return null;
    }

    @Override
    public boolean renderSky(net.minecraft.client.multiplayer.ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix,
                             boolean isFoggy, Runnable setupFog) {
        // Every helper draws through the same matrix m taken from this stack.
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        boolean low = LowPerf.on();
        // Low-performance mode freezes all animation.
        float t = low ? 0f : ticks + partialTick;

        // Culling is disabled so quads show whatever their winding; both switches are undone at
        // the end of the method.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // 1. The static dome.
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        // 2. Additive warm glow low on the horizon.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        org.joml.Vector3f g = SkyDraw.dir(GLOW_AZ, GLOW_EL).mul(94f);
        // A wide, flat band (half-extents 95 by 22); the full mode adds a smaller, brighter band
        // on top.
        streak(m, g, 95f, 22f, 0.55f, 0.42f, 0.15f, 0.55f);
        if (!low) {
            streak(m, g, 55f, 10f, 0.75f, 0.58f, 0.22f, 0.55f);
        }
        // Blending stays enabled here, which the cloud decks need for their faded edges.
        RenderSystem.defaultBlendFunc();

        // 3. Ash cloud decks drifting at different speeds.
        Vec3 cam = camera.getPosition();
        // Set once for both decks because cloudLayer binds no shader or texture of its own.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, CLOUDS);
        if (low) {
            // Single static deck with a coarser mesh.
            cloudLayer(m, 34f, 150f, cam, 0f, 0f, new float[] { 0.15f, 0.14f, 0.09f }, 0.9f, 8);
        } else {
            // Offsets grow linearly with time, and the decks drift in different directions; at t =
            // 1000 the upper deck has moved 8 texture units in u and 3 in v, the lower one -5 and
            // 6.
            cloudLayer(m, 44f, 240f, cam, t * 0.008f, t * 0.003f, new float[] { 0.20f, 0.18f, 0.11f }, 0.85f, 16);
            cloudLayer(m, 34f, 150f, cam, -t * 0.005f, t * 0.006f, new float[] { 0.12f, 0.11f, 0.07f }, 0.9f, 16);
        }

        // 4. The eclipse.
        org.joml.Vector3f c = SkyDraw.dir(ECLIPSE_AZ, ECLIPSE_EL).mul(96f);

        // 4a. Additive halo and corona.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Wide warm halo.
        SkyDraw.sprite(m, GLOW, c, 55f, 1f, 0.72f, 0.28f, 0.45f);
        // Corona, slowly pulsing in size.
        SkyDraw.sprite(m, CORONA, c, 22f + Mth.sin(t * 0.02f) * 0.5f, 1f, 0.82f, 0.42f, 1f);
        if (!low) {
            // Tighter bright inner ring.
            SkyDraw.sprite(m, CORONA, c, 15f, 1f, 0.95f, 0.75f, 0.8f);
        }
        RenderSystem.defaultBlendFunc();

        // 4b. The black disc, slightly in front of the corona.
        RenderSystem.disableBlend();
        // Pulled to 0.995 of the eclipse vector and drawn with blending off, so solid black covers
        // the middle of the corona drawn before it.
        SkyDraw.disc(m, new org.joml.Vector3f(c).mul(0.995f), 7.92f, new float[] { 0f, 0f, 0f });

        // 4c. Flickering additive flares in front of the disc.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        org.joml.Vector3f front = new org.joml.Vector3f(c).mul(0.99f);
        // Ranges from 0.77 to 0.93 and scales only the flare alpha.
        float flicker = 0.85f + Mth.sin(t * 0.05f) * 0.08f;
        streak(m, front, 60f, 1.6f, 1.0f, 0.80f, 0.40f, 0.55f * flicker);
        if (!low) {
            streak(m, front, 26f, 0.7f, 1.0f, 0.92f, 0.70f, 0.70f * flicker);
        }
        RenderSystem.defaultBlendFunc();

        // Restores the state changed at the start; returning true tells the renderer the sky has
        // been drawn.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    /** A glow-textured quad centred on {@code c}, facing the camera, {@code w} by {@code h} half-extents. */
    private static void streak(Matrix4f m, org.joml.Vector3f c, float w, float h,
                               float r, float g, float b, float a) {
        // Binds its own shader and the glow texture, so it works whatever was bound before.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        org.joml.Vector3f n = new org.joml.Vector3f(c).normalize();
        // When the direction is nearly vertical (|y| above 0.95), the x axis replaces world up so
        // the cross product does not collapse to zero.
        org.joml.Vector3f up = Math.abs(n.y) > 0.95f ? new org.joml.Vector3f(1, 0, 0) : new org.joml.Vector3f(0, 1, 0);
        org.joml.Vector3f right = up.cross(n, new org.joml.Vector3f()).normalize();
        // right = up × n and upv = n × right form a basis perpendicular to the view direction, so
        // the quad always faces the origin.
        org.joml.Vector3f upv = n.cross(right, new org.joml.Vector3f()).normalize();
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Each row holds the right and up multipliers followed by the UV; v runs from 1 at the
        // lower edge to 0 at the upper edge.
        float[][] corners = { { -1, -1, 0, 1 }, { 1, -1, 1, 1 }, { 1, 1, 1, 0 }, { -1, 1, 0, 0 } };
        for (float[] k : corners) {
            org.joml.Vector3f p = new org.joml.Vector3f(c)
                    .add(new org.joml.Vector3f(right).mul(k[0] * w))
                    .add(new org.joml.Vector3f(upv).mul(k[1] * h));
            buf.addVertex(m, p.x, p.y, p.z).setUv(k[2], k[3]).setColor(r, g, b, a);
        }
        MeshDraw.draw(buf);
    }

    /**
     * One cloud sheet overhead: an {@code n} by {@code n} grid whose texture
     * follows the camera position plus a drift offset, fading out towards the
     * edges and dropping with distance so the sheet curves over the camera.
     */
    private static void cloudLayer(Matrix4f m, float height, float scale, Vec3 cam,
                                   float du, float dv, float[] rgb, float alpha, int n) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The grid spans -420 to 420 on x and z; with n = 16 each cell is 52.5 wide, with n = 8 it
        // is 105.
        float half = 420f;
        // The texture origin follows the camera's world position divided by scale, so the pattern
        // stays put in the world while the mesh moves with the view.
        float u0 = (float) (cam.x / scale) + du;
        float v0 = (float) (cam.z / scale) + dv;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                float x0 = -half + 2f * half * i / n, x1 = -half + 2f * half * (i + 1) / n;
                float z0 = -half + 2f * half * j / n, z1 = -half + 2f * half * (j + 1) / n;
                cloudVertex(b, m, x0, height, z0, u0, v0, scale, half, rgb, alpha);
                cloudVertex(b, m, x1, height, z0, u0, v0, scale, half, rgb, alpha);
                cloudVertex(b, m, x1, height, z1, u0, v0, scale, half, rgb, alpha);
                cloudVertex(b, m, x0, height, z1, u0, v0, scale, half, rgb, alpha);
            }
        }
        MeshDraw.draw(b);
    }

    private static void cloudVertex(BufferBuilder b, Matrix4f m, float x, float y, float z,
                                    float u0, float v0, float scale, float half, float[] rgb, float alpha) {
        // 0 under the camera, 1 at the middle of a grid edge, about 1.41 at a corner.
        float r = Mth.sqrt(x * x + z * z) / half;
        // Full alpha until r reaches 1/6, then a linear fade to zero at r = 1; for example r = 0.5
        // gives 0.6 times alpha, and the corners are fully transparent.
        float a = alpha * Mth.clamp(1.2f - r * 1.2f, 0f, 1f);
        // r = 1 lowers a vertex by 30 and a corner by about 60, so the height-34 deck dips below
        // the camera's level at its corners.
        float drop = r * r * 30f;
        b.addVertex(m, x, y - drop, z).setUv(u0 + x / scale, v0 + z / scale)
                .setColor(rgb[0], rgb[1], rgb[2], a);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // The event fires in every dimension; the check limits the override to this one.
        if (isHere(Minecraft.getInstance().level)) {
            event.setRed(FOG[0]);
            event.setGreen(FOG[1]);
            event.setBlue(FOG[2]);
        }
    }
}
