package com.melmelix.space.galaxy.client;

import com.melmelix.pointbreak.jotun.client.JotunSky;
import com.melmelix.space.galaxy.GalaxyWorlds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * How <em>Jotunheim</em> is lit and fogged, rather than inheriting the overworld's blue sky.
 *
 * <ul>
 *   <li><b>The sky.</b> {@link #getSunriseColor} returns {@code null}, so the vanilla sunset
 *       never paints the horizon, and {@link com.melmelix.pointbreak.jotun.client.JotunSky}
 *       draws the sky and the lightmap.</li>
 *   <li><b>The fog.</b> Its colour comes from {@link JotunSky#FOG}, its <em>shape</em> from the
 *       {@code ViewportEvent.RenderFog} hook below.</li>
 * </ul>
 */
public class JotunheimEffects extends DimensionSpecialEffects {

    public JotunheimEffects() {
        // NaN cloud height: no clouds.
        super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    static boolean here() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(GalaxyWorlds.JOTUNHEIM);
    }

    // --- no horizon, anywhere ---------------------------------------------------------------

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Ignores the incoming fogColor on purpose: that is where the biome's blue comes from.
        return new Vec3(JotunSky.FOG[0], JotunSky.FOG[1], JotunSky.FOG[2]);
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // false keeps vanilla's thick near-fog off everywhere; fog distance comes only from the
        // fog() hook.
        return false; // no thick fog anywhere
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // null means no sunrise or sunset band is drawn.
        return null; // vanilla paints the horizon orange here
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        // The lightmap is set entirely by JotunSky.
        JotunSky.light(pixelX, pixelY, colors);
    }

    // --- the sky ----------------------------------------------------------------------------

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Ticks plus the partial tick give a continuous time, so the sky animates smoothly between
        // ticks.
        JotunSky.render(modelViewMatrix, ticks + partialTick);
        // true tells the level renderer the sky is already drawn, so it skips its own pass.
        return true; // we drew it ourselves; the caller must not try
    }

    // --- the fog ----------------------------------------------------------------------------

    /**
     * Replaces the terrain fog distances in Jotunheim with those from {@link JotunSky},
     * pushed out a little further.
     */
    static void fog(ViewportEvent.RenderFog event) {
        // Only terrain fog in Jotunheim is changed; sky fog and other dimensions are left as they
        // were.
        if (!here() || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (event.getType() != FogType.NONE) return; // leave water and lava alone

        // Far is computed first because fogNear derives the near distance from it.
        float far = JotunSky.fogFar(event.getFarPlaneDistance()) * 1.4f;
        event.setNearPlaneDistance(JotunSky.fogNear(far));
        event.setFarPlaneDistance(far);
        // Cancelling is what makes the event's changed distances apply.
        event.setCanceled(true);
    }

    static void fogColour(ViewportEvent.ComputeFogColor event) {
        // Skipped when the camera is in a fluid, so water and lava keep their own fog colour.
        if (!here() || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        event.setRed(JotunSky.FOG[0]);
        event.setGreen(JotunSky.FOG[1]);
        event.setBlue(JotunSky.FOG[2]);
    }
}
