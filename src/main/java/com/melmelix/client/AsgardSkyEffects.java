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
 * The realm sky of Asgard (and Nidavellir): a deep blue-violet dome over a golden horizon, a
 * field of stars that shows through it all day, and warm golden fog.
 */
public class AsgardSkyEffects extends DimensionSpecialEffects {

    private static final float[] HORIZON = {0.86f, 0.70f, 0.46f};
    private static final float[] ZENITH = {0.10f, 0.12f, 0.34f};
    private static final float[] BELOW = {0.30f, 0.24f, 0.30f};

    /** A fixed seed gives every client the same stars. */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(1180L), 360, 0.10f);

    public AsgardSkyEffects() {
        // A NaN cloud height means no clouds; SkyType.NONE leaves the sky to renderSky.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Golden haze, only a little dimmer at night.
        float k = 0.6f + 0.4f * brightness;
        return new Vec3(HORIZON[0] * k, HORIZON[1] * k, HORIZON[2] * k);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        float t = LowPerf.on() ? 0f : ticks + partialTick;

        // Depth writes are off so the sky never hides the world; culling is off because the dome
        // is seen from inside. Both are restored at the end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        // Stars twinkle gently over the dome, additively.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        SkyDraw.stars(m, STARS, 0.55f + 0.1f * Mth.sin(t * 0.01f));
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }
}
