package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.site.SpaceSites;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client "sky" for the space dimension. {@link SkyType#NONE} with the sky itself drawn by
 * {@link SpaceSkyRenderer}; clouds and weather are suppressed. Fog, fog colour, lightmap and
 * sunrise colours fade from deep-space values to vanilla ones as the camera nears Asgard.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class SpaceSkyEffects extends DimensionSpecialEffects {

    public SpaceSkyEffects() {
        super(
                Float.NaN,
                false,
                SkyType.NONE,
                false,
                false);
    }

    /** Whether {@code level} is the space dimension. */
    static boolean isSpace(ClientLevel level) {
        // Identity comparison; it relies on SPACE being the same interned key the level reports.
        return level != null && level.dimension() == SpaceSystem.SPACE;
    }

    /** 0 deep space → 1 standing in Asgard area; 0 outside the space dimension. */
    static float air() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.level == null || !isSpace(mc.level)) {
            return 0f;
        }
        Vec3 pos = mc.gameRenderer.getMainCamera().getPosition();
        // The camera position is used, not the player position, so spectator or detached cameras
        // blend by where the view is.
        return (float) SpaceSites.asgardNearness(pos.x, pos.y, pos.z);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Black in deep space; a faint violet tint that grows near Asgard.
        float air = air();
        if (air <= 0f) {
            return Vec3.ZERO;
        }
        // At brightness 0 and air 1, b is 0.35, giving about (0.046, 0.032, 0.084).
        double b = (0.35 + 0.65 * brightness) * air;
        return new Vec3(0.13 * b, 0.09 * b, 0.24 * b);
    }

    @Override
    public void adjustLightmapColors(
            ClientLevel level,
            float partialTicks,
            float skyDarken,
            float blockLightRedFlicker,
            float skyLight,
            int pixelX,
            int pixelY,
            Vector3f colors) {
        // Brightened lightmap in deep space, blended back to vanilla as air → 1.
        float air = air();
        if (air >= 1f) {
            return; // in atmosphere: leave the vanilla lightmap completely alone
        }
        // Light levels 0..15 map onto 0..1. old(0) is 0.6, so unlit blocks in deep space keep at
        // least 60% brightness.
        float sky = old(pixelY / 15f);
        // Block light gets a 15% boost, clamped to 1, and its green and blue are reduced, giving
        // it a warm tint.
        float block = Math.min(1f, old(pixelX / 15f) * 1.15f);
        float r = Math.max(sky, block);
        float g = Math.max(sky, block * 0.92f);
        float b = Math.max(sky, block * 0.80f);
        float keep = 1f - air; // strength fades to nothing near atmosphere
        colors.set(colors.x + (r - colors.x) * keep,
                colors.y + (g - colors.y) * keep,
                colors.z + (b - colors.z) * keep);
    }


    /** Brightness curve for a light level in 0..1. */
    private static float old(float lightLevel) {
        // At a light level of 1 this gives 0.6 + 0.4 * 1 = 1, so the curve spans 0.6..1.
        return 0.6f + 0.4f * (lightLevel / (4f - 3f * lightLevel));
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // Sunrise colours only near the atmosphere.
        return air() >= 0.99f ? super.getSunriseColor(timeOfDay, partialTicks) : null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // A fresh stack holds only the model-view matrix, so the sky renderer starts from the
        // camera rotation alone.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(modelViewMatrix);
        SpaceSkyRenderer.render(poseStack, camera, partialTick, 1.0f, camera.getPosition());
        // Return true to satisfy the engine that we handled the sky
        return true;
    }

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // Returning true reports clouds as handled, so vanilla draws none.
        return true;
    }

    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        // Returning true suppresses vanilla rain and snow rendering.
        return true;
    }

    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        // Returning true suppresses vanilla rain ticking, which includes its particles and sounds.
        return true;
    }

    /**
     * Fog: in deep space the terrain fog planes are pushed far out (4x and 5x the far plane, at
     * least 512 blocks); near the atmosphere they ramp back to vanilla.
     */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (!isSpace(mc.level)) {
            return;
        }
        // Only terrain fog, and only with no fluid fog in view.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) {
            return;
        }
        float air = air();
        if (air >= 1f) {
            return;
        }
        // Example: with a far plane of 256 the floor of 512 applies, so deep space uses near 2048
        // and far 2560.
        float view = Math.max(event.getFarPlaneDistance(), 512f);
        // Blend quadratically with air towards the vanilla planes.
        float fog = air * air;
        event.setNearPlaneDistance(view * 4f + (event.getNearPlaneDistance() - view * 4f) * fog);
        event.setFarPlaneDistance(view * 5f + (event.getFarPlaneDistance() - view * 5f) * fog);
        // Cancelling is needed for the changed plane distances to take effect.
        event.setCanceled(true);
    }

    /**
     * Fog colour: scales the vanilla fog colour by air — black in deep space, vanilla colour near
     * the atmosphere.
     */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (!isSpace(mc.level)) {
            return;
        }
        if (event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        float air = air();
        // At air 0 the fog colour is black; outside the Asgard area the vanilla colour is fully
        // suppressed.
        event.setRed(event.getRed() * air);
        event.setGreen(event.getGreen() * air);
        event.setBlue(event.getBlue() * air);
    }

    /** Registers this special-effects instance under the "melmelix:space" key. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void skies(RegisterDimensionSpecialEffectsEvent event) {
            event.register(MelmeLixMod.id("space"), new SpaceSkyEffects());
        }
    }
}
