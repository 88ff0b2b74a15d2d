package com.melmelix.ultron.ascended.client;

import com.melmelix.ultron.ascended.AscState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The Ascended fight's screen overlays: the system-vision gold overlay, the warm flood that washes the screen when a
 * wave reaches the player, and the status banner each stage announces.
 */
public final class AscHud implements LayeredDraw.Layer {

  @Override
  public void render(GuiGraphics g, DeltaTracker dt) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) return;
    float pt = dt.getGameTimeDeltaPartialTick(false);
    int w = g.guiWidth();
    int h = g.guiHeight();

    // System vision: a strong gold vignette and band that fades in, holds, fades out, and gently pulses.
    float my = mc.player.tickCount + pt;
    if (AscState.visionTicks > 0 && AscState.visionK > 0) {
      // Fade-in uses the ticks left: full strength while 20 or more remain, reaching zero as the
      // effect ends.
      float fadeIn = Math.min(1f, AscState.visionTicks / 20f);
      // Fade-out grows with ticks elapsed since visionMax, reaching full after 15; both factors
      // scale visionK.
      float fadeOut = Math.min(1f, (AscState.visionMax - AscState.visionTicks + pt) / 15f);
      float k = AscState.visionK * fadeIn * fadeOut;
      vision(g, w, h, my, k);
    }

    // The wash: once the expanding wave reaches the player, a fast warm flood that fades.
    float ton = 0f;
    for (AscState.Fx f : AscState.FX) {
      if (f.kind != 6) continue;
      float age = f.age + pt;
      float d = (float) mc.player.position().distanceTo(f.a);
      // Radius is at least 1 so the wave and the distance ratio below never divide by zero.
      float want = Math.max(1f, f.size);
      float travelled = want * Mth.clamp(age / 40f, 0f, 1f);
      // The wave reaches full radius over 40 ticks; the wash starts once it is within 90% of the
      // player's distance.
      if (travelled >= d * 0.9f) {
        // Ticks since the wave front got there: a player at half the radius is reached at tick 20.
        float afterReach = age - 40f * Mth.clamp(d / Math.max(1f, f.size), 0f, 1f);
        // The wash rises to 0.78 over 6 ticks, then fades over about 86 more; the strongest wave
        // wins.
        ton =
            Math.max(
                ton,
                afterReach < 6f
                    ? (afterReach / 6f) * 0.78f
                    : Math.max(0f, 0.78f - (afterReach - 6f) / 110f));
      }
    }
    if (ton > 0.003f) {
      int whiteness = Mth.clamp((int) (ton * 255), 0, 255);
      // Strength becomes the alpha byte over a fixed warm colour; e.g. 0.78 gives alpha 198.
      g.fill(0, 0, w, h, (whiteness << 24) | 0xFFE36A);
    }

    // Stage banner.
    if (AscState.sysKey != null && !mc.options.hideGui) {
      sys(g, mc.font, w, h, pt);
    }
  }

  private static void vision(GuiGraphics g, int w, int h, float my, float k) {
    // The pulse stays between 0.75 and 1, since the squared sine lies in 0..1.
    float beat = 0.75f + 0.25f * Mth.sin(my * 0.33f) * Mth.sin(my * 0.33f);
    int gold = 0xFFC93A;
    int strength = Mth.clamp((int) (k * beat * 200), 0, 255);
    // Drawn as top/bottom bars and side bands with a soft inner falloff.
    int band = (int) (Math.min(w, h) * 0.22f);
    g.fillGradient(0, 0, w, band, (strength << 24) | gold, gold); // top: solid → clear
    g.fillGradient(0, h - band, w, h, gold, (strength << 24) | gold); // bottom: clear → solid
    // Soft inner falloff (fades toward centre).
    for (int i = 0; i < band; i += 2) {
      float f = 1f - (float) i / band;
      int a = (int) (strength * f);
      g.fill(i, 0, i + 2, h, (a << 24) | gold);
      g.fill(w - i - 2, 0, w - i, h, (a << 24) | gold);
    }
    // Light tint across the whole screen, then a few drifting scanlines.
    g.fill(0, 0, w, h, (Mth.clamp((int) (k * 38), 0, 255) << 24) | 0xFFE7A0);
    for (int i = 0; i < 4; i++) {
      // Each scanline moves at its own speed and starts a quarter screen apart, wrapping with % h.
      int y = (int) ((my * (1.4f + i * 0.5f) + i * h / 4f) % h);
      g.fill(0, y, w, y + 2 + (i % 2), (Mth.clamp((int) (k * 34), 0, 255) << 24) | 0xFFF4D0);
    }
  }

  private static void sys(GuiGraphics g, Font font, int w, int h, float pt) {
    float a = AscState.sysAge + pt;
    float in = Math.min(1f, a / 8f);
    // The banner stays fully visible until sysTicks, then fades over 14 more ticks.
    float out = Mth.clamp((AscState.sysTicks + 14 - a) / 14f, 0f, 1f);
    float f = in * out;
    if (f <= 0.02f) return;
    Component txt = Component.translatable(AscState.sysKey);
    // The alpha floor of 4 keeps the string visible, since text alpha very near zero can render as
    // fully opaque.
    int ta = Mth.clamp((int) (f * 255), 4, 255) << 24;
    int color = AscState.sysColor & 0xFFFFFF;
    int y = (int) (h * 0.2f);
    g.pose().pushPose();
    g.pose().translate(w / 2.0f, y, 0);
    g.pose().scale(1.6f, 1.6f, 1.0f);
    int tw = font.width(txt);
    // The rules extend past the text by up to 60% of its width, widening over the first 12 ticks.
    int rule = (int) (tw * 0.6f * Math.min(1f, a / 12f));
    int rc = Mth.clamp((int) (f * 127), 2, 255) << 24;
    g.fill(-tw / 2 - rule / 2, -4, tw / 2 + rule / 2, -3, rc | color);
    g.fill(-tw / 2 - rule / 2, 11, tw / 2 + rule / 2, 12, rc | color);
    g.drawString(font, txt, -tw / 2, 0, ta | color, true);
    g.pose().popPose();
  }
}
