/*
 * Fills the whole GUI with a violet overlay whose opacity follows the stronger of two flash
 * values, and draws nothing while both are zero or below.
 */
package com.melmelix.client;

import com.melmelix.ronan.CelestialClientState;
import com.melmelix.ronan.RonanClientState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * A violet full-screen flash, taking the stronger of the {@link RonanClientState} and
 * {@link CelestialClientState} flashes; dimmer in low-performance mode.
 */
public class PowerFlashLayer implements LayeredDraw.Layer {

    @Override
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float flash = Math.max(RonanClientState.flash(mc.level, partial),
                CelestialClientState.flash(mc.level, partial));
        if (flash <= 0f) {
            return;
        }
        // Flash maps to alpha linearly and is capped: 0.5 gives 127, while 1 or more gives 255, or
        // 170 in low-performance mode.
        int alpha = Math.min(LowPerf.on() ? 170 : 255, (int) (flash * 255));
        // The alpha goes into the top byte, above the RGB colour.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | 0xB050FF);
    }
}
