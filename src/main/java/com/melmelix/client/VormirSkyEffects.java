/*
 * Adds a fixed eclipse on top of the inherited Asgard sky: an additive soft glow, a slowly pulsing
 * corona, and a black disc drawn just in front of them. Fog colour is a constant dark blue-grey
 * that ignores brightness. Depth writes, culling and blending are changed for the sprites and set
 * back before returning.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VormirSkyEffects extends AsgardSkyEffects {

    private static final ResourceLocation CORONA =
            MelmeLixMod.id("textures/environment/eclipse_corona.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final float AZIMUTH = 0.0f;
    private static final float ELEVATION = 0.55f;

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        return new Vec3(0.09, 0.08, 0.13);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        super.renderSky(level, ticks, partialTick, modelViewMatrix, camera,
                projectionMatrix, isFoggy, setupFog);

        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();

        // The eclipse centre sits 96 units out along azimuth 0, elevation 0.55.
        Vector3f c = SkyDraw.dir(AZIMUTH, ELEVATION).mul(96.0f);
        // Lite mode freezes the pulse at t = 0.
        float t = LowPerf.on() ? 0f : ticks + partialTick;
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending makes the glow and corona brighten the sky behind them.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        SkyDraw.sprite(m, GLOW, c, 60f, 1f, 0.75f, 0.45f, 0.35f);
        // The corona's size pulses slowly between about 25.4 and 26.6.
        SkyDraw.sprite(m, CORONA, c, 26f + Mth.sin(t * 0.02f) * 0.6f,
                1f, 0.95f, 0.85f, 1f);
        // Blending is reset before the disc so it draws as solid black over the corona.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // black disc just in front of the corona
        SkyDraw.disc(m, new Vector3f(c).mul(0.995f), 9.360001f, new float[] {0f, 0f, 0f});

        // Culling and depth writes are turned back on for whatever renders after the sky.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }
}
