package com.melmelix.space.station.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.client.SpaceSkyRenderer;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

import org.joml.Matrix4f;

/**
 * The sky of the Stations dimension: space, as seen from where the station you stand on orbits.
 * No clouds or weather; the sky is {@link SpaceSkyRenderer}'s.
 */
public class StationSkyEffects extends DimensionSpecialEffects {

    public StationSkyEffects() {
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    /** Whether {@code level} is the Stations dimension. */
    public static boolean here(Level level) {
        return level != null && level.dimension() == Stations.LEVEL;
    }

    /** Where {@code cam} (in the Stations dimension) sits in space, or null off every station's plot. */
    public static Vec3 spacePoint(Vec3 cam, double t) {
        Station s = Stations.atPos(Stations.client(), cam.x, cam.z);
        return s == null ? null : s.toSpace(cam, t);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Black, as in space.
        return Vec3.ZERO;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        double t = level.getGameTime() + partialTick;
        Vec3 at = spacePoint(camera.getPosition(), t);
        // Off every plot the view is from high over Earth.
        if (at == null) at = SpaceSystem.position(SpaceSystem.Body.EARTH, t).add(0, 5000, 0);
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        SpaceSkyRenderer.render(pose, camera, partialTick, 1.0f, at);
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        return true;
    }

    /** Registers these effects under the "melmelix:stations" key. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            event.register(MelmeLixMod.id("stations"), new StationSkyEffects());
        }
    }
}
