package com.melmelix.client;

import com.melmelix.westview.WestviewClientState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * The Westview flash: fills the whole screen with the flash colour at the current flash
 * strength, capped lower in low-performance mode.
 */
public class WestviewFlashLayer implements LayeredDraw.Layer {
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float a = WestviewClientState.flash(mc.level, delta.getGameTimeDeltaPartialTick(false));
        if (a <= 0) {
            return;
        }
        // The flash factor is scaled to 0..255 and capped at 170 in low-performance mode, so the
        // screen is never fully covered there.
        int alpha = Math.min(LowPerf.on() ? 170 : 255, (int) (a * 255));
        // The alpha goes in the top byte; the flash colour is expected to fit in the low 24 bits.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), alpha << 24 | WestviewClientState.flashColor(mc.level));
    }
}
