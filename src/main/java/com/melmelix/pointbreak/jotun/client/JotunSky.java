/*
 * Draws a custom sky and supplies fog distances and lightmap adjustments for wherever
 * Jotunheim.here reports true at the camera's x position. render paints an opaque gradient dome,
 * then a blended star field, then an additive sun made of glow sprites and a textured horizontal
 * streak. It then restores the blend, cull and depth-write state it changed. fogFar, fogNear and
 * light only adjust the values the caller hands in, and share nothing with render except the
 * colour constants.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.pointbreak.jotun.Jotunheim;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Jotunheim's sky, fog and light.
 */
public final class JotunSky {

    private JotunSky() {}

    /**
     * Texture ids for the sun's round glow sprites and for its horizontal streak quad.
     */
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation STREAK = MelmeLixMod.id("textures/environment/jotun_streak.png");

    // Teal-blue day. Zenith near black with a hint of cyan.
    public static final float[] HORIZON = {0.110f, 0.210f, 0.310f};
    public static final float[] ZENITH = {0.008f, 0.016f, 0.040f};
    public static final float[] BELOW = {0.050f, 0.090f, 0.130f};
    public static final float[] FOG = {0.120f, 0.220f, 0.320f};

    /**
     * Star positions are generated once at class load from a fixed seed, so the field is the same
     * on every run; 340 stars are requested.
     */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(3303), 340, 0.04f);
    /**
     * Azimuth and elevation of the sun. SkyDraw.dir turns them into a direction, which render
     * pushes out 97 units.
     */
    private static final float STAR_AZ = 1.32f;
    private static final float STAR_EL = 0.045f;

    /**
     * Every link of the level and camera chain is checked for null before Jotunheim.here is asked,
     * so this returns false rather than throwing before a level or camera exists.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null
                && Jotunheim.here(mc.level, mc.gameRenderer.getMainCamera().getPosition().x);
    }

    /** Order: dome gradient, stars (fade colour), then the sun as additive glow in colour. */
    public static void render(Matrix4f modelView, float ticks) {
        // The model-view matrix is wrapped in a fresh pose stack and its top matrix is taken, so
        // every draw below uses the same transform.
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        Matrix4f m = pose.last().pose();

        // Depth writes stay off so the sky never hides world geometry; the matching enable at the
        // end must stay.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // The dome is drawn with blending off, so it fully replaces whatever was there.
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Star brightness drifts between 0.80 and 0.90 as the sine of ticks times 0.01 swings
        // between -1 and 1.
        SkyDraw.stars(m, STARS, 0.85f + 0.05f * Mth.sin(ticks * 0.01f));

        // The sun: a cool ice-white star low on the horizon.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // With additive blending each layer only brightens what lies beneath it. The layers run
        // from the wide faint halo (size 46, alpha 0.55) to the small solid core (size 4, alpha
        // 1), which is drawn last on top.
        Vector3f c = SkyDraw.dir(STAR_AZ, STAR_EL).mul(97f);
        SkyDraw.sprite(m, GLOW, c, 46f, 0.55f, 0.75f, 1.00f, 0.55f);
        SkyDraw.sprite(m, GLOW, c, 14f, 0.85f, 0.93f, 1.00f, 0.90f);
        // The streak alpha pulses between 0.70 and 0.80.
        streak(m, c, 95f, 4.2f, 0.75f + 0.05f * Mth.sin(ticks * 0.05f)); // cold-beam horizontal streak
        SkyDraw.sprite(m, GLOW, c, 4f, 1.0f, 1.0f, 1.0f, 1.0f);
        // The default blend function is restored before blending is switched off, so later code
        // starts from the usual function.
        RenderSystem.defaultBlendFunc();

        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Builds one textured quad centred on c. right is perpendicular to both world up and the view
     * direction, scaled to halfW; up is perpendicular to both the view direction and right, scaled
     * to halfH. For c = (97,0,0), right is (0,0,-95) and up is (0,4.2,0), giving a quad 190 wide
     * and 8.4 tall.
     */
    private static void streak(Matrix4f m, Vector3f c, float halfW, float halfH, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, STREAK);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Vector3f n = new Vector3f(c).normalize();
        Vector3f right = new Vector3f(0f, 1f, 0f).cross(n, new Vector3f()).normalize().mul(halfW);
        Vector3f up = new Vector3f(n).cross(right, new Vector3f()).normalize().mul(halfH);
        Vector3f[] q = {
                new Vector3f(c).sub(right).sub(up), new Vector3f(c).add(right).sub(up),
                new Vector3f(c).add(right).add(up), new Vector3f(c).sub(right).add(up)};
        // Corners run bottom-left, bottom-right, top-right, top-left, with v at 1 on the bottom
        // edge, so the texture's top lies on the +up side.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++)
            b.addVertex(m, q[i].x, q[i].y, q[i].z).setUv(uv[i][0], uv[i][1])
                    .setColor(0.85f, 0.93f, 1.0f, alpha);
        MeshDraw.draw(b);
    }

    /** Caps the fog's far distance at 170 blocks. */
    public static float fogFar(float far) { return Math.min(far, 170f); }

    /** Fog starts at 12% of the far distance, at most 18 blocks out. */
    public static float fogNear(float far) { return Math.min(18f, far * 0.12f); }

    /**
     * Ambient floor: dark lightmap texels are lifted to a cold blue minimum instead of near-black.
     */
    public static void light(int pixelX, int pixelY, Vector3f colors) {
        // Lightmap coordinates 0 to 15 become fractions from 0 to 1. The floor rises from 0.12
        // with no sky light to 0.28 at full sky light.
        float sky = pixelY / 15f, block = pixelX / 15f;
        float floor = 0.12f + 0.16f * sky;
        // Each channel takes the larger of the tinted incoming colour and a blue-weighted minimum.
        // Red is damped to 90 percent and green to 96 percent, while blue is boosted 8 percent but
        // capped at 1. A black texel with no light becomes about (0.094, 0.114, 0.150).
        colors.set(
                Math.max(colors.x * 0.90f, floor * 0.78f + block * 0.05f),
                Math.max(colors.y * 0.96f, floor * 0.95f + block * 0.06f),
                Math.max(Math.min(1f, colors.z * 1.08f), floor * 1.25f + block * 0.08f));
    }
}
