package com.melmelix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Morag's sky: a bruised purple storm dome while Ronan's storm holds, clearing to a pale dusty
 * sky once the server says it is clear (MoragSkyPayload). The moment it clears, a column of
 * light rises from the Celestial's stone ({@link #clearingBeam}).
 */
public class MoragSkyEffects extends DimensionSpecialEffects {

    private static final float[] STORM_HORIZON = {0.30f, 0.18f, 0.36f};
    private static final float[] STORM_ZENITH = {0.08f, 0.04f, 0.12f};
    private static final float[] CLEAR_HORIZON = {0.86f, 0.72f, 0.58f};
    private static final float[] CLEAR_ZENITH = {0.42f, 0.52f, 0.70f};
    private static final float[] BELOW = {0.20f, 0.14f, 0.16f};

    /** How long the sky takes to clear, and how long the clearing column stays, in ms. */
    private static final long CLEAR_MS = 6000L;
    private static final long BEAM_MS = 9000L;

    private static boolean clear;
    /** When the sky last turned clear; 0 while it never has. */
    private static long clearedAt;

    public MoragSkyEffects() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /** Whether a sky state has arrived since the client started. */
    private static boolean known;

    /**
     * The server's sky state; a change from stormy to clear starts the clearing. A sky that is
     * already clear when the first state arrives is shown clear, with no clearing.
     */
    public static void setClear(boolean value) {
        if (value && !clear) clearedAt = known ? Util.getMillis() : Util.getMillis() - BEAM_MS - CLEAR_MS;
        clear = value;
        known = true;
    }

    /** 0 while stormy, rising to 1 over the clearing. */
    private static float clearness() {
        if (!clear) return 0f;
        return Mth.clamp((Util.getMillis() - clearedAt) / (float) CLEAR_MS, 0f, 1f);
    }

    /**
     * The clearing column's strength: 0 while stormy, up to 1 in its first second after the sky
     * turns clear, fading out by the end of {@link #BEAM_MS}.
     */
    public static float clearingBeam() {
        if (!clear || clearedAt == 0L) return 0f;
        long age = Util.getMillis() - clearedAt;
        if (age >= BEAM_MS) return 0f;
        float rise = Mth.clamp(age / 1000f, 0f, 1f);
        float fade = Mth.clamp((BEAM_MS - age) / 3000f, 0f, 1f);
        return rise * fade;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        float k = clearness();
        return new Vec3(Mth.lerp(k, STORM_HORIZON[0], CLEAR_HORIZON[0]),
                Mth.lerp(k, STORM_HORIZON[1], CLEAR_HORIZON[1]),
                Mth.lerp(k, STORM_HORIZON[2], CLEAR_HORIZON[2])).scale(0.4f + 0.6f * brightness);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // Thick fog only under the storm.
        return !clear;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        float k = clearness();
        float t = LowPerf.on() ? 0f : ticks + partialTick;
        // Under the storm the sky flickers slightly, like distant lightning in the clouds.
        float flicker = k >= 1f ? 0f : (1f - k) * Math.max(0f, Mth.sin(t * 0.37f) * Mth.sin(t * 0.11f)) * 0.15f;
        float[] horizon = mix(STORM_HORIZON, CLEAR_HORIZON, k, flicker);
        float[] zenith = mix(STORM_ZENITH, CLEAR_ZENITH, k, flicker);

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, horizon, zenith, BELOW);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    private static float[] mix(float[] a, float[] b, float k, float add) {
        return new float[]{Math.min(1f, Mth.lerp(k, a[0], b[0]) + add),
                Math.min(1f, Mth.lerp(k, a[1], b[1]) + add * 0.7f),
                Math.min(1f, Mth.lerp(k, a[2], b[2]) + add)};
    }
}
