package com.melmelix.ability.stone.space.client;

import com.melmelix.client.SkyDraw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Space Stone pocket's sky: no sun, clouds or weather, only a deep blue void dome with a
 * slow-breathing star field, and fog of the same blue.
 */
public class PocketSkyEffects extends DimensionSpecialEffects {

    private static final float[] HORIZON = {0.05f, 0.10f, 0.24f};
    private static final float[] ZENITH = {0.01f, 0.02f, 0.07f};
    private static final float[] BELOW = {0.02f, 0.05f, 0.14f};

    /** A fixed seed gives the same stars in every pocket. */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(4411), 600, -1f);

    public PocketSkyEffects() {
        // The NaN cloud height and SkyType.NONE keep vanilla from drawing clouds or its own sky.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        return new Vec3(HORIZON[0], HORIZON[1], HORIZON[2]);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelView, Camera camera,
                             Matrix4f projection, boolean isFoggy, Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        Matrix4f m = pose.last().pose();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        SkyDraw.stars(m, STARS, 0.8f + 0.15f * Mth.sin((ticks + partialTick) * 0.02f));
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack pose, double camX,
                                double camY, double camZ, Matrix4f modelView, Matrix4f projection) {
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true;
    }
}
