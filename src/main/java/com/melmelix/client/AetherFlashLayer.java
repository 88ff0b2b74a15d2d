/*
 * Tints the whole GUI with a crimson flash each frame, its opacity taken from
 * MalekithClientState.flash at the current partial tick.
 */
package com.melmelix.client;

import com.melmelix.chambers.MalekithClientState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * Full-screen crimson flash whose strength comes from
 * {@link MalekithClientState}; capped lower in low-performance mode.
 */
public class AetherFlashLayer implements LayeredDraw.Layer {
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float a = MalekithClientState.flash(mc.level, delta.getGameTimeDeltaPartialTick(false));
        if (a <= 0f) return;
        // An a of 0.5 gives alpha 127; values of 1 or more cap at 255, or at 170 under
        // LowPerf.on().
        int alpha = Math.min(LowPerf.on() ? 170 : 255, (int) (a * 255));
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xC0101C);
    }
}
