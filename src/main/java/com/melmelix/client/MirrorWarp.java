package com.melmelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera roll, pitch and FOV drift scaled by the mirror dimension's
 * strength. Adds to whatever angles and FOV the camera already has.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MirrorWarp {

    private MirrorWarp() {}

    /**
     * The warp follows the same strength curve as the mirror dimension renderer, so its effects
     * rise and fall together.
     */
    static float strength(float partial) { return MirrorDimensionRenderer.strength(partial); }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        if (com.melmelix.client.LowPerf.on() || Minecraft.getInstance().player == null) return;
        float k = strength((float) e.getPartialTick());
        // Zero strength means outside the mirror dimension, and the camera is left untouched.
        if (k <= 0) return;
        Player p = Minecraft.getInstance().player;
        float t = p.tickCount + (float) e.getPartialTick();
        // slow roll and pitch sway
        e.setRoll(e.getRoll() + (Mth.sin(t * 0.035f) * 2.5f + Mth.sin(t * 0.09f) * 0.6f) * k);
        e.setPitch(e.getPitch() + Mth.sin(t * 0.031f) * 0.8f * k);
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        if (com.melmelix.client.LowPerf.on() || Minecraft.getInstance().player == null) return;
        float k = strength((float) e.getPartialTick());
        if (k <= 0) return;
        Player p = Minecraft.getInstance().player;
        float t = p.tickCount + (float) e.getPartialTick();
        // a slow breathe — the world draws in and away
        double pull = 0.05 * Mth.sin(t * 0.05f) + 0.03;
        e.setFOV(e.getFOV() * (1.0 + pull * k));
    }
}
