/*
 * Shifts the client view while a giant moon's smoke or shake reaches the camera: the fog colour is
 * blended toward a smoke colour, the fog distances are pulled in, and small sine offsets are added
 * to the camera angles. Each handler asks GiantMoonEntity for a strength at the camera's position
 * and returns early when it is zero or less, so the vanilla values stand when no moon reaches the
 * camera. The handlers share no mutable state.
 */
package com.melmelix.client;

import com.melmelix.power.GiantMoonEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client effects of the giant moon: smoke-tinted fog and camera shake. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GiantMoonClient {
    private GiantMoonClient() {}

    /** The fog colour the smoke tints toward, per channel. */
    private static final float[] SMOKE = {0.40F, 0.22F, 0.10F};

    private static float smoke(Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the strength is zero, which makes both fog handlers return without
        // changes.
        return mc.level == null ? 0.0F : GiantMoonEntity.clientSmoke(mc.level, camera.getPosition());
    }

    /** Tints the fog toward the smoke colour. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float k = smoke(event.getCamera());
        if (k <= 0.0F) return;
        // At k = 1, m is 0.9, so each channel moves nine tenths of the way from the vanilla colour
        // to SMOKE.
        float m = 0.9F * k;
        event.setRed(Mth.lerp(m, event.getRed(), SMOKE[0]));
        event.setGreen(Mth.lerp(m, event.getGreen(), SMOKE[1]));
        event.setBlue(Mth.lerp(m, event.getBlue(), SMOKE[2]));
    }

    /** Pulls the fog in as the smoke thickens; the sky fog closes in almost to the eye. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        float k = smoke(event.getCamera());
        if (k <= 0.0F) return;
        float far = event.getFarPlaneDistance();
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            event.setNearPlaneDistance(Mth.lerp(k, event.getNearPlaneDistance(), 0.0F));
            event.setFarPlaneDistance(Mth.lerp(k, far, 6.0F));
        } else {
            // Capping at 72 keeps a short render distance from being pushed outward; for example,
            // with far = 192 and k = 0.5 the far plane becomes 132 and the near plane moves
            // halfway toward 7.2.
            float haze = Math.min(far, 72.0F);
            event.setNearPlaneDistance(Mth.lerp(k, event.getNearPlaneDistance(), haze * 0.10F));
            event.setFarPlaneDistance(Mth.lerp(k, far, haze));
        }
        // NeoForge applies the changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    /** Shakes the camera with layered sines while the moon's shake reaches it. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) return;
        float s = GiantMoonEntity.clientShake(mc.level, event.getCamera().getPosition());
        if (s <= 0.0F) return;
        // Adding the partial tick keeps the shake smooth between ticks.
        float t = player.tickCount + (float) event.getPartialTick();
        // Low-performance mode shakes with less than half the amplitude.
        float amp = s * (LowPerf.on() ? 1.6F : 3.4F);
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.7F) * 0.6F + Mth.sin(t * 4.3F + 0.7F) * 0.4F) * amp);
        event.setYaw(event.getYaw() + (Mth.sin(t * 3.1F + 1.1F) * 0.5F + Mth.sin(t * 5.3F) * 0.3F) * amp);
        event.setRoll(event.getRoll() + Mth.sin(t * 2.2F + 2.4F) * 0.7F * amp);
    }
}
