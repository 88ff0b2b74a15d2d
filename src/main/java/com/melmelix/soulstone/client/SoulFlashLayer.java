/*
 * Each frame, reads the flash strength from the client Soul Stone state at the current partial
 * tick and, when it is positive, covers the whole GUI with the flash colour at that opacity.
 */
package com.melmelix.soulstone.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * Fills the screen with the Soul Stone flash colour at the current flash strength.
 */
public class SoulFlashLayer implements LayeredDraw.Layer {
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float a = com.melmelix.soulstone.SoulStoneClientState.flash(
                mc.level, delta.getGameTimeDeltaPartialTick(false));
        if (a <= 0.0F) {
            return;
        }
        // Strength becomes the alpha byte and is capped at 255 so it cannot overflow the top byte;
        // for example, 0.5 gives 127, which is shifted above the colour bits.
        int alpha = Math.min(255, (int) (a * 255.0F));
        g.fill(0, 0, g.guiWidth(), g.guiHeight(),
                (alpha << 24) | com.melmelix.soulstone.SoulStoneClientState.flashColour());
    }
}
