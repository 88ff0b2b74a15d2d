package com.melmelix.pointbreak.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.SkyDraw;
import com.melmelix.pointbreak.MockAsgard;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sky over the mock Asgard copies in the Kolkata realm ({@link MockAsgard}): a deep violet
 * dome with a golden horizon, a dense star field and a low warm sun, with matching gold fog and
 * warm light.
 */
public final class MockAsgardSky {

    private MockAsgardSky() {}

    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public static final float[] HORIZON = {0.86f, 0.66f, 0.38f};
    public static final float[] ZENITH = {0.10f, 0.06f, 0.22f};
    public static final float[] BELOW = {0.40f, 0.28f, 0.20f};
    public static final float[] FOG = {0.80f, 0.62f, 0.40f};

    /** A fixed seed gives the same stars every session. */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(1707), 420, 0.08f);
    private static final float SUN_AZ = 2.4f;
    private static final float SUN_EL = 0.10f;

    /** True while the camera is in a mock Asgard copy. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null
                && MockAsgard.here(mc.level, mc.gameRenderer.getMainCamera().getPosition().x);
    }

    /** Dome gradient, then stars, then the sun as additive glow. */
    public static void render(Matrix4f modelView) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        Matrix4f m = pose.last().pose();
        // No depth writes or culling, so the sky never hides the world and is seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        SkyDraw.stars(m, STARS, 0.9f);

        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Vector3f c = SkyDraw.dir(SUN_AZ, SUN_EL).mul(97f);
        SkyDraw.sprite(m, GLOW, c, 40f, 1.00f, 0.78f, 0.42f, 0.55f);
        SkyDraw.sprite(m, GLOW, c, 10f, 1.00f, 0.94f, 0.80f, 0.95f);
        RenderSystem.defaultBlendFunc();

        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Warm light: sky light is tinted gold, block light keeps its flicker, and dark texels are
     * lifted to a dim amber floor instead of black.
     */
    public static void light(float blockLightRedFlicker, int pixelX, int pixelY, Vector3f colors) {
        float sky = pixelY / 15f, block = pixelX / 15f * (blockLightRedFlicker + 1.5f) / 1.5f;
        float floor = 0.10f + 0.12f * sky;
        colors.set(
                Math.max(Math.min(1f, colors.x * 1.06f), floor * 1.2f + block * 0.06f),
                Math.max(colors.y * 0.97f, floor * 1.0f + block * 0.04f),
                Math.max(colors.z * 0.86f, floor * 0.75f + block * 0.02f));
    }
}
