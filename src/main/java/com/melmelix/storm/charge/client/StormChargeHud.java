package com.melmelix.storm.charge.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.client.WeaponBarColours;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.ThunderMoves;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The hammer's charge bar, registered as a {@link BarMeters} painter.
 *
 * <p>A vertical fill over a dim track, tinted with the weapon trim colour and pulsing toward white when full,
 * with darker ticks at 1/4, 1/2 and 3/4. The charge value is read from {@link StormChargeClient#charge}.
 * Charge above 100 is drawn as an extra overcharge bar beside it.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StormChargeHud {

	/** Bar width in px. */
	private static final int WIDTH = 2;
	/** Displayed fill fraction, easing toward the real charge. */
	private static float shown;
	/** System millis of the last fill rise; drives the flare. */
	private static long roseAt;
	/** Displayed overcharge fraction (0–1 above 100 charge). */
	private static float shownOver;

	private StormChargeHud() {}

	@SubscribeEvent
	public static void clientSetup(FMLClientSetupEvent event) {
		// Registration is queued onto the main thread, not run on the parallel setup thread.
		event.enqueueWork(() -> BarMeters.registerPainter(StormChargeHud::paint));
	}

	/** Paints the hammer charge for an enchanted hammer. Returns the width used, including the overcharge bar,
	 *  or 0 when nothing is painted. */
	private static int paint(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height) {
		// Plain hammers get no charge bar.
		if (bar.kind() != HeldAbilities.Kind.STORMBREAKER || !(bar.source().getItem() instanceof MjolnirItem)
				|| MjolnirItem.plain(bar.source())) return 0;
		long ms = System.currentTimeMillis();
		// Main fill covers 0–100; the part above 100 feeds the overcharge bar.
		float real = Mth.clamp(StormChargeClient.charge / 100f, 0f, 1f);
		// Example: charge 150 gives real = 1 and overReal = 0.5; charge 250 clamps overReal to 1.
		float overReal = Mth.clamp((StormChargeClient.charge - 100) / 100f, 0f, 1f);
		boolean god = ThunderMoves.godMode(player);
		// Stamp the flare only on a rise, before easing the displayed value.
		if (real > shown + 0.001f) {
			roseAt = ms;
		}
		// This eases the value by a quarter of the gap each paint, so the speed depends on frame
		// rate, not on ticks.
		shown += (real - shown) * 0.25f;
		// The easing would never quite reach the target, so the snap lets shown settle exactly on
		// 0 or 1.
		if (Math.abs(real - shown) < 0.002f) shown = real; // snap once close enough
		boolean full = real >= 1f;

		int rgb = WeaponBarColours.trim(Weapon.MJOLNIR);
		int h = Math.round(height * shown);
		// Dim track, then the tinted fill.
		g.fill(x, top, x + WIDTH, top + height, 0xAA000000);
		int fill = rgb;
		if (full) {
			float k = 0.45f + 0.35f * Mth.sin(ms / 110f); // pulse toward white while full
			fill = mix(rgb, 0xFFFFFF, k);
		}
		g.fill(x, top + height - h, x + WIDTH, top + height, 0xFF000000 | fill);
		// Darker ticks at 1/4, 1/2 and 3/4, drawn after the fill.
		for (int q = 1; q < 4; q++) {
			int y = top + height - Math.round(height * q / 4f);
			g.fill(x, y, x + WIDTH, y + 1, 0xC0000000);
		}
		// Short white flare at the fill top after a rise, fading out over ~250ms.
		float flare = 1f - Mth.clamp((ms - roseAt) / 250f, 0f, 1f);
		if (flare > 0f && h > 0) {
			int a = Math.round(255f * flare);
			g.fill(x - 1, top + height - h - 1, x + WIDTH + 1, top + height - h + 2, (a << 24) | 0xFFFFFF);
		}
		// While full: three small one-pixel sparks growing outward to the left of the bar.
		if (full) {
			// Seeding from ms/60 keeps the spark layout steady for 60ms at a time instead of
			// flickering each frame.
			RandomSource r = RandomSource.create(ms / 60L);
			for (int k = 0; k < 3; k++) {
				// The bound of at least 1 keeps nextInt valid when height is 3 or less.
				int sy = top + r.nextInt(Math.max(1, height - 3));
				int sx = x - 1;
				for (int s = 0; s < 3; s++) {
					int color = (s == 0) ? 0xFFFFFFFF : 0xFF000000 | mix(rgb, 0xFFFFFF, 0.5f);
					g.fill(sx, sy, sx + 1, sy + 1, color);
					sx--;
					sy += r.nextInt(3) - 1;
				}
			}
		}
		// Overcharge bar: painted in god mode, while over 100, or while the displayed value is still fading out.
		int extra = 0;
		// shownOver eases only while overcharge() runs, so the fade-out case keeps it being called
		// until it decays under the threshold.
		if (god || overReal > 0f || shownOver > 0.003f) {
			// The bar sits one pixel gap left of the main bar, which is why it returns WIDTH + 1.
			extra = overcharge(g, ms, x - WIDTH - 1, top, height, overReal, god, rgb);
		}
		return WIDTH + extra;
	}

	/** Paints the overcharge bar to the left of the main bar. Returns the width used. */
	private static int overcharge(GuiGraphics g, long ms, int x, int top, int height,
			float real, boolean god, int rgb) {
		shownOver += (real - shownOver) * 0.25f;
		if (Math.abs(real - shownOver) < 0.002f) shownOver = real;
		final int hot = 0xC9B8FF;
		g.fill(x, top, x + WIDTH, top + height, god ? 0xCC10162A : 0x88000000);
		int h = Math.round(height * shownOver);
		if (h > 0) {
			float k = 0.55f + 0.45f * Mth.sin(ms / 70f);
			g.fill(x, top + height - h, x + WIDTH, top + height, 0xFF000000 | mix(hot, 0xFFFFFF, k * 0.6f));
			// Occasional white cap at the fill top.
			if (RandomSource.create(ms / 40L).nextInt(3) == 0) {
				g.fill(x - 1, top + height - h - 1, x + WIDTH + 1, top + height - h + 1, 0xFFFFFFFF);
			}
			// Sparks along the filled part, more as the overcharge grows.
			RandomSource r = RandomSource.create(ms / 40L * 31L);
			// This gives 1 spark at zero overcharge up to 5 at full.
			int n = 1 + Math.round(shownOver * 4f);
			for (int k2 = 0; k2 < n; k2++) {
				int sy = top + height - h + r.nextInt(Math.max(1, h));
				int sx = x - 1;
				// The loop bound is drawn again on every check, so the trail length is random, not
				// fixed at 2–4.
				for (int s = 0; s < 2 + r.nextInt(3); s++) {
					g.fill(sx, sy, sx + 1, sy + 1, s == 0 ? 0xFFFFFFFF : 0xFF000000 | mix(hot, rgb, 0.4f));
					sx--;
					sy += r.nextInt(3) - 1;
				}
			}
		}
		// Halfway tick.
		int y = top + height / 2;
		g.fill(x, y, x + WIDTH, y + 1, 0xC0000000);
		return WIDTH + 1;
	}

	/**
	 * Blends each RGB channel separately; alpha is dropped, so callers OR in their own.
	 */
	private static int mix(int a, int b, float k) {
		int r = Math.round(Mth.lerp(k, (a >> 16) & 255, (b >> 16) & 255));
		int gr = Math.round(Mth.lerp(k, (a >> 8) & 255, (b >> 8) & 255));
		int bl = Math.round(Mth.lerp(k, a & 255, b & 255));
		return (r << 16) | (gr << 8) | bl;
	}
}
