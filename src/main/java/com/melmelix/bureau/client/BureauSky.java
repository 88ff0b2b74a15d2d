package com.melmelix.bureau.client;

import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauBackdrop;
import com.melmelix.bureau.loom.LoomSpace;
import com.melmelix.client.SkyDraw;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Bureau's sky, driven by {@link LoomSpace}.
 *
 * There is no day here: the sky is a dome in the per-space air colour, the same colour
 * the fog takes, with the skyline drawn inside it and the lightmap tinted warm.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class BureauSky extends DimensionSpecialEffects {

    public BureauSky() {
        // no clouds
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /**
     * The loom's blend factor at the camera; below it is used as 0 for the Bureau's look and 1 for
     * the loom's.
     */
    private static float space() {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return LoomSpace.at(cam.x, cam.y, cam.z);
    }

    private static net.minecraft.world.phys.Vec3 haze() {
        float[] fog = LoomSpace.fog(space());
        return new net.minecraft.world.phys.Vec3(fog[0], fog[1], fog[2]);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        return haze();
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // Never foggy here, so the dense fog of foggy dimensions stays off; distances come from
        // onFog instead.
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // Null turns off the sunrise and sunset glow.
        return null;
    }

    /** Tints the lightmap warm, more so the brighter the sky or block light. */
    @Override
    public void adjustLightmapColors(net.minecraft.client.multiplayer.ClientLevel level, float partialTicks,
                                     float skyDarken, float blockLightRedFlicker, float skyLight,
                                     int pixelX, int pixelY, Vector3f colors) {
        // pixelX and pixelY are the block and sky light levels, 0 to 15, scaled to 0..1.
        float sky = pixelY / 15.0f;
        float block = pixelX / 15.0f;
        float lamp = Math.max(sky, block);
        // red up, green slightly and blue strongly down, with a small lift on each
        colors.set(Math.min(1f, colors.x * (1 + 0.06f * lamp) + 0.02f),
                Math.min(1f, colors.y * (1 - 0.06f * lamp) + 0.015f),
                Math.min(1f, colors.z * (1 - 0.30f * lamp) + 0.01f));
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        PoseStack dome = new PoseStack();
        dome.mulPose(modelViewMatrix);
        Matrix4f matrix = dome.last().pose();

        // The dome must not write depth, so the world draws over it.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        // the dome, its colours blended between the Bureau's and the loom's by space
        float k = space();
        SkyDraw.dome(matrix,
                LoomSpace.fog(k),
                LoomSpace.mix(BureauBackdrop.ZENITH, LoomSpace.ZENITH, k),
                LoomSpace.mix(BureauBackdrop.BELOW, LoomSpace.BELOW, k));

        // the skyline, dimmed as the loom's space takes over
        float dim = 1.0f - 0.88f * k;
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(dim, dim, dim, 1.0f);
        BureauSkyline.draw(modelViewMatrix, projectionMatrix, camera.getPosition());
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        // True replaces the vanilla sky entirely.
        return true;
    }

    /** Terrain fog in open air: both planes push out as the loom's space rises. */
    @SubscribeEvent
    public static void onFog(net.neoforged.neoforge.client.event.ViewportEvent.RenderFog event) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Bureau.isLevel(level)) return;

        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) return;

        float k = space();
        // This always gives 1500, whatever the event's far plane is.
        float far = Mth.clamp(1500.0f, event.getFarPlaneDistance() * 0.5f, 1500.0f);
        event.setNearPlaneDistance(k * 1200.0f);
        // At k = 1 the fog runs from 1200 to 4500 blocks.
        event.setFarPlaneDistance(far + k * 3000.0f);
        // Cancelling is what makes the game use these distances instead of its own.
        event.setCanceled(true);
    }

    /** The fog colour follows the air at the camera. */
    @SubscribeEvent
    public static void onFogColor(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Bureau.isLevel(level)
                || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        net.minecraft.world.phys.Vec3 cam = event.getCamera().getPosition();
        float[] fog = LoomSpace.fog(LoomSpace.at(cam.x, cam.y, cam.z));
        event.setRed(fog[0]);
        event.setGreen(fog[1]);
        event.setBlue(fog[2]);
    }
}
