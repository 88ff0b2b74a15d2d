/*
 * Shakes the camera by offsetting pitch, yaw and roll in each camera-angles event. The strength is
 * the largest of three shake sources sampled at the camera. Sums of sines at unrelated rates of
 * the player's tick time keep the motion irregular.
 */
package com.melmelix.client;

import com.melmelix.ronan.CelestialClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera quake: shakes pitch, yaw and roll by the strongest of the celestial,
 * power-blast and ground-split shake sources at the camera.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class CelestialQuake {

    private CelestialQuake() {
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;
        // Outside a world there is nothing to shake.
        if (me == null || mc.level == null) {
            return;
        }
        float s = Math.max(CelestialClientState.shake(mc.level, event.getCamera().getPosition()),
                Math.max(PowerBlastFx.shake(mc.level, event.getCamera().getPosition()),
                        GroundSplitFx.shake(mc.level, event.getCamera().getPosition())));
        // Zero or negative strength leaves the camera untouched.
        if (s <= 0.0f) {
            return;
        }
        float t = me.tickCount + (float) event.getPartialTick();
        // weaker shake in low-performance mode
        float amp = s * (LowPerf.on() ? 1.1f : 2.2f);
        // Peak offsets are 1.0 × amp for pitch, 0.8 for yaw and 0.6 for roll. With s = 1 in normal
        // mode, pitch moves by up to 2.2 degrees.
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.3f) * 0.6f + Mth.sin(t * 3.7f + 1.3f) * 0.4f) * amp);
        event.setYaw(event.getYaw() + (Mth.sin(t * 2.9f + 0.4f) * 0.5f + Mth.sin(t * 4.1f) * 0.3f) * amp);
        event.setRoll(event.getRoll() + Mth.sin(t * 1.9f + 2.0f) * 0.6f * amp);
    }
}
