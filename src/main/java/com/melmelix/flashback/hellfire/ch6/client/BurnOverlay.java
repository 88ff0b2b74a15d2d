/*
 * Paints a fire vignette around the screen edges for the local player during a burn, using the
 * same Ch6Net progress and kind values as the body layer. Progress becomes a heat value, which
 * sets the opacity of five inset bands of ragged blocks on all four edges and the number of embers
 * rising near the left and right sides. Time comes from the wall clock in 50 ms units, so the
 * animation does not depend on game ticks.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.flashback.hellfire.ch6.Ch6Net;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;

public class BurnOverlay implements LayeredDraw.Layer
{
    @Override
    public void render(GuiGraphics g, DeltaTracker delta)
    {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || (mc.options.hideGui && mc.screen != null))
        {
            return;
        }

        float k = Ch6Net.burnProgress(mc.player.getUUID());

        if (k < 0)
        {
            return;
        }

        int kind = Ch6Net.burnKind(mc.player.getUUID());
        float heat;

        if (kind == 1)
        {
            // Kind 1 heat ramps up over the first 15% and fades over the last 60%; kind 2 peaks at
            // only 0.45 at the midpoint; other kinds reach full heat from about k = 0.77.
            heat = Mth.clamp(k / 0.15F, 0F, 1F)
                * Mth.clamp((1F - k) / 0.60F, 0F, 1F);
        }
        else if (kind == 2)
        {
            heat = 0.45F * Mth.sin(k * (float) Math.PI);
        }
        else
        {
            heat = Mth.clamp(k * 1.3F, 0F, 1F);
        }

        if (heat <= 0.02F)
        {
            return;
        }

        int w = g.guiWidth();
        int h = g.guiHeight();
        // The modulo wraps the clock every 100 seconds to keep the float small enough for smooth
        // motion.
        float time = (System.currentTimeMillis() % 100000L) / 50F;
        float pulse = 0.8F + 0.2F * Mth.sin(time * 0.35F);

        // Block size is about a thirtieth of the height but at least 6 pixels; a height of 480
        // gives 16.
        int cell = Math.max(6, h / 30);
        int bands = 5;

        for (int b = 0; b < bands; b++)
        {
            // The outer band (b = 0) has depth 1 and the innermost has 0.2, and alpha falls with
            // depth squared under a cap of 204; at heat 1 and pulse 1, band 0 gets alpha 158 and
            // band 4 gets 6.
            float depth = (float) (bands - b) / bands;
            int alpha = (int)(255F * Mth.clamp(heat * pulse * depth * depth * 0.62F,
                    0F, 0.8F));

            if (alpha <= 2)
            {
                continue;
            }

            // Colours run from pale yellow on the outermost band to dark red on bands 3 and 4.
            int rgb = b == 0 ? 0xFFD060 : (b == 1 ? 0xFF7A1E
                : (b == 2 ? 0xD2300A : 0x8A1404));
            int argb = (alpha << 24) | rgb;
            int inset = b * cell;

            for (int x = 0; x < w; x += cell)
            {
                int jag = (jag(x / cell, b, time) * cell) / 2;
                g.fill(x, inset, x + cell, inset + cell + jag, argb);
                g.fill(x, h - inset - cell - jag, x + cell, h - inset, argb);
            }

            for (int y = 0; y < h; y += cell)
            {
                // The +77 offset keeps the side blocks from copying the pattern of the top and
                // bottom blocks.
                int jag = (jag(y / cell + 77, b, time) * cell) / 2;
                g.fill(inset, y, inset + cell + jag, y + cell, argb);
                g.fill(w - inset - cell - jag, y, w - inset, y + cell, argb);
            }
        }

        // Up to 40 embers at full heat; each one's position, speed and phase come from sine hashes
        // of its index, so the same index lands in the same spot each frame.
        int n = (int)(40F * heat);
        for (int i = 0; i < n; i++)
        {
            float seed = i * 12.9898F;
            float u = frac(Mth.sin(seed) * 43758.547F);
            float speed = 0.004F + 0.008F * frac(Mth.sin(seed * 1.7F) * 2153.3F);
            // v falls from 1 toward 0 as time grows, so embers rise; the alpha below scales with
            // v, so they fade out near the top.
            float v = 1F - frac(time * speed + frac(Mth.sin(seed * 2.3F) * 911.7F));

            // u below 0.5 maps into the left 18% of the width and the rest into the right 18%,
            // leaving the middle clear.
            float side = u < 0.5F ? u * 0.36F : 1F - (u - 0.5F) * 0.36F;
            int x = (int)(side * w + Mth.sin(time * 0.1F + i) * cell);
            int y = (int)(v * h);
            int s = Math.max(2, cell / 3);
            int a = (int)(220F * heat * v);

            g.fill(x, y, x + s, y + s, (a << 24)
                | (i % 3 == 0 ? 0xFFE9A0 : 0xFF8A2A));
        }
    }

    private static int jag(int i, int band, float time)
    {
        // Int multiplication wraps on overflow, which mixes column, band and time; the time term
        // changes about every 417 ms (1 / 0.12 units of 50 ms).
        int h = i * 739982445 + band * 1540483477
            + (int)(time * 0.12F) * 461845907;

        h ^= h >>> 15;
        // The unsigned shift keeps h non-negative, so the result is 0, 1 or 2: a block grows by
        // none, half or one full cell.
        return (h >>> 3) % 3;
    }

    private static float frac(float f)
    {
        // Works for negative inputs too: frac(-0.25) gives 0.75.
        return f - (float) Math.floor(f);
    }
}
