package com.melmelix.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A red-tinged corruption wave that sweeps the screen with tearing slices
 * at the leading edge, plus a separate full-screen color flash. The wave
 * runs 40 ticks per activation.
 */
public class GlitchOverlay implements LayeredDraw.Layer {

	/**
	 * The sweep lasts 40 ticks; start defaults to -1000 so nothing shows before the first call.
	 */
	private static final int TICKS = 40;
	private static long start = -1000;

	public static void start() {
		Minecraft mc = Minecraft.getInstance();
		// Without a level, time is anchored at 0.
		start = mc.level == null ? 0 : mc.level.getGameTime();
		if (mc.player != null) {
			mc.player.playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 0.6F, 1.6F);
		}
	}

	private static long flashStart = -1000;
	private static int flashTicks = 1;
	private static int flashRgb = 0;

	/** Big blink in, quadratic fade out over the given ticks. */
	public static void flash(int rgb, int ticks) {
		Minecraft mc = Minecraft.getInstance();
		flashStart = mc.level == null ? 0 : mc.level.getGameTime();
		// Clamped to 1..200 ticks; the 1 floor also keeps the fade division from dividing by zero.
		flashTicks = Math.max(1, Math.min(200, ticks));
		// Alpha is dropped here because render ORs its own alpha into the top byte.
		flashRgb = rgb & 0xFFFFFF;
	}

	@Override
	public void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;

		// The blink: alpha falls off with the square of the remaining time.
		float fAge = (mc.level.getGameTime() - flashStart)
				+ delta.getGameTimeDeltaPartialTick(false);
		if (fAge >= 0 && fAge <= flashTicks) {
			float k = 1F - fAge / flashTicks;
			g.fill(0, 0, g.guiWidth(), g.guiHeight(),
					((int) (k * k * 215F) << 24) | flashRgb);
		}

		float age = (mc.level.getGameTime() - start)
				+ delta.getGameTimeDeltaPartialTick(false);
		if (age < 0 || age > TICKS) return;

		int w = g.guiWidth(), h = g.guiHeight();
		float t = age / TICKS;
		// The sweep runs from 80 px off the left edge to 80 px past the right, so the 160 px band
		// fully enters and leaves.
		int sweep = (int) (t * (w + 160)) - 80;
		// Full strength for the first 70% of the wave, then a linear fade to 0.
		float fade = 1F - Mth.clamp((t - 0.7F) / 0.3F, 0, 1);
		g.fill(0, 0, w, h, (int) (fade * 70) << 24 | 0xB01020);

		// The corruption band at the leading edge, brightest at its center.
		// LowPerf draws it in wider strips and skips the tearing slices
		// and scanlines below.
		boolean low = LowPerf.on();
		int step = low ? 16 : 4;
		for (int x = sweep - 80; x < sweep + 80; x += step) {
			// Alpha is measured at each strip's centre and falls to 0 at 80 px from the sweep;
			// negatives are clamped below.
			int a = (int) (fade * 200 * (1F - Math.abs(x + step / 2 - sweep) / 80F));
			g.fill(x, 0, x + step, h, Math.max(0, a) << 24 | 0xFF2035);
		}
		if (low) return;

		// Tearing slices trailing the sweep, red or dark at random.
		RandomSource r = RandomSource.create((long) (age * 3));
		for (int i = 0; i < 14; i++) {
			int y = r.nextInt(h);
			int bh = 2 + r.nextInt(10);
			int off = r.nextInt(60) - 30;
			int a = (int) (fade * (90 + r.nextInt(120)));
			g.fill(Math.max(0, sweep - 300 + off), y, Math.min(w, sweep + off), y + bh,
					a << 24 | (r.nextBoolean() ? 0xFF1030 : 0x601018));
		}

		// Scanlines.
		for (int y = 0; y < h; y += 3) {
			g.fill(0, y, w, y + 1, (int) (fade * 40) << 24);
		}
	}
}
