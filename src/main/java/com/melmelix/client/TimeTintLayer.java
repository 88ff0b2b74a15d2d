package com.melmelix.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.time.TimeEffects;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;

/// time overlay: tints the screen in the time stone's colour while
/// the world is under a temporal effect (`ClientFx.worldTemporal`),
/// and draws the selected Time Flow rate as a small icon-and-number
/// readout below the crosshair
public class TimeTintLayer implements LayeredDraw.Layer {

    /// smoothed tint strength, eased so activation bleeds in and out
    /// instead of snapping
    private float strength;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        boolean lit = ClientFx.worldTemporal();
        // An 8% step per frame means the ease depends on frame rate; at 60 fps the tint reaches
        // about 99% within a second.
        strength += ((lit ? 1 : 0) - strength) * 0.08f;
        // Snapping to 0 ends the decay so a faded tint costs nothing.
        if (strength < 0.01f) {
            strength = 0;
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();
        /// slow pulse of the tint
        float pulse = 0.9f + 0.1f * Mth.sin((mc.player.tickCount + delta.getGameTimeDeltaPartialTick(false)) * 0.05f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        /// full-screen tint in the time stone's colour
        int alpha = (int) (strength * pulse * 40) << 24;
        // A peak alpha of 40 keeps the tint faint even at full strength.
        g.fill(0, 0, w, h, alpha | StoneColours.shift(GemType.TIME, 0x2EE860));

        int level = ClientAbilityState.state(GemAbility.TIME_FLOW);
        if (level > 0 && !mc.options.hideGui) {
            // Levels above the table reuse its last rate; level 0 or below shows nothing.
            String rate = TimeEffects.formatRate(TimeEffects.RATES[Math.min(level - 1, TimeEffects.RATES.length - 1)]);
            int tw = mc.font.width(rate);
            // The icon, scaled to 10 pixels, and a 2-pixel gap add 12 to the text width, so the
            // pair is centred as a unit.
            int x = w / 2 - (tw + 12) / 2, y = h / 2 + 12;
            /// small Time Flow icon beside the rate, centered together
            /// with the text
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(0.625f, 0.625f, 1);
            g.blit(StoneTextures.icon(GemAbility.TIME_FLOW), 0, 0, 0f, 0f, 16, 16, 16, 16);
            g.pose().popPose();
            g.drawString(mc.font, rate, x + 12, y + 1,
                    0xFF000000 | StoneColours.shift(GemType.TIME, 0xB8FFC4), true);
        }
        RenderSystem.disableBlend();
    }
}
