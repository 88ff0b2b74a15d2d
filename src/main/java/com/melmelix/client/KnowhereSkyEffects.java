package com.melmelix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Knowhere's sky: open space round the Celestial's head, a near-black dome with a faint violet
 * glow low down, dense stars all round (below the horizon too) and no day or night.
 */
public class KnowhereSkyEffects extends DimensionSpecialEffects {

    private static final float[] HORIZON = {0.10f, 0.05f, 0.14f};
    private static final float[] ZENITH = {0.01f, 0.01f, 0.03f};
    private static final float[] BELOW = {0.02f, 0.01f, 0.04f};

    /** A fixed seed gives every client the same stars; they fill the whole sphere. */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(3071L), 900, -1.0f);

    public KnowhereSkyEffects() {
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Space has no daylight: the fog keeps the glow colour.
        return new Vec3(HORIZON[0], HORIZON[1], HORIZON[2]);
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        float t = LowPerf.on() ? 0f : ticks + partialTick;

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        SkyDraw.stars(m, STARS, 0.9f + 0.1f * Mth.sin(t * 0.02f));
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }
}
