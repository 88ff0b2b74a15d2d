package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.hud.HaloHud;
import com.melmelix.ironman.suitfx.hud.HaloPayloads;
import com.melmelix.ironman.suitfx.hud.HudOptions;
import com.melmelix.ironman.workshop.AdvancedArcReactorItem;
import com.melmelix.ironman.workshop.ArcReactors;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Suit HUD layer: corner brackets and the readout column in the lower-left, the scan reticle, and lock brackets around a
 * target with an info panel beside them. Also draws the pilot-mode HUD for other gear through {@link #pilot}.
 */
public class HaloOverlay implements LayeredDraw.Layer {
	/** Text scale for all readouts. */
	private static final float SMALL = 0.75F;
	/** Distance of the corner brackets from the screen edge. */
	private static final int INSET = 7;


	@Override
	public void render(final GuiGraphics g, final DeltaTracker delta) {
		final Minecraft mc = Minecraft.getInstance();
		final LocalPlayer player = mc.player;
		if (player == null || mc.options.hideGui || ClientCinematic.active() || SuitUpClient.playing()) return;
		final Optional<SuitRuntime.WornSuit> suit = HaloHud.suit(player);
		// The suit HUD stays hidden while piloting, where the pilot HUD takes over.
		if (suit.isEmpty() || HulkbusterPilot.piloting(player)) return;

		final float partial = delta.getGameTimeDeltaPartialTick(false);
		final int rgb = SuitEnergy.glow(player);
		final int w = g.guiWidth(), h = g.guiHeight();
		final Font font = mc.font;
		RenderSystem.enableBlend();

		if (HudOptions.ambient()) ambient(g, font, player, suit.get(), rgb, w, h, partial);
		else if (HaloBattery.shown(player)) HaloBattery.draw(g, font, player, INSET + 4, h - INSET - 6 - 12, partial);
		if (HaloLock.scanning() && HaloLock.target() == null) reticle(g, rgb, w, h, partial);
		if (HaloLock.showing()) target(g, font, HaloLock.target(), rgb, w, h, partial);

		RenderSystem.disableBlend();
	}

	// --- pilot mode ----------------------------------------------------------------------------------------------------

	/**
	 * HUD for piloted gear: the same brackets and readout column, filled from the given readouts, plus a compass, an
	 * optional diagram, and either the lock on the given target or the scan reticle.
	 */
	public static void pilot(final GuiGraphics g, final LocalPlayer player, final int rgb, final float partial, final PilotReadouts readouts, final Holo diagram, final LivingEntity target, final boolean biasPresent, final int lockedTicks) {
		final Minecraft mc = Minecraft.getInstance();
		final Font font = mc.font;
		final int w = g.guiWidth(), h = g.guiHeight();
		RenderSystem.enableBlend();

		if (HudOptions.ambient()) {
			final float pulse = LowPerf.on() ? 1F : 0.85F + 0.15F * Mth.sin((player.tickCount + partial) * 0.08F);
			final int line = argb(0.55F * pulse, rgb);
			corner(g, INSET, INSET, 1, 1, line);
			corner(g, w - INSET - 1, INSET, -1, 1, line);
			corner(g, INSET, h - INSET - 1, 1, -1, line);
			corner(g, w - INSET - 1, h - INSET - 1, -1, -1, line);

			final int text = argb(0.9F, rgb), dim = argb(0.55F, rgb), x = INSET + 4;
			final boolean flying = !player.onGround() && !player.isInWater() && !player.isPassenger();
			final int rows = (flying ? 4 : 3) + 2;
			// The start row is set so the last row ends 10 px above the bottom margin: reactor,
			// altitude, optional speed, integrity, mode and weapons. The rows count must match the
			// readout calls below or the column drifts.
			int y = h - INSET - 6 - 10 - (rows - 1) * 10;
			y = readout(g, font, x, y, "hud.melmelix.halo.reactor", readouts.reactor(), text, dim);
			y = readout(g, font, x, y, "hud.melmelix.halo.altitude", Mth.floor(player.getY()) + " m", text, dim);
			if (flying) {
				// This is the distance moved since the last tick, in blocks per tick. Multiplying
				// by 20 ticks per second gives metres per second.
				final double speed = player.position().subtract(player.xo, player.yo, player.zo).length() * 20D;
				y = readout(g, font, x, y, "hud.melmelix.halo.speed", String.format("%.1f m/s", speed), text, dim);
			}
			final float k = readouts.integrity() / 100F;
			// The colour only turns to the wear tint when integrity falls below 25%.
			final int integ = k < 0.25F ? argb(0.95F, HaloHologram.wear(k)) : text;
			y = readout(g, font, x, y, "hud.melmelix.halo.integrity", readouts.integrity() + "%", integ, dim);
			y = readout(g, font, x, y, "hud.melmelix.hulkbuster.hud_mode", readouts.mode(), readouts.modeHot() ? argb(0.95F, 0xFFB040) : text, dim);
			readout(g, font, x, y, "hud.melmelix.hulkbuster.hud_weapons", readouts.weapons(), text, dim);
			if (HudOptions.diagram() && diagram != null) diagram.draw(g, x + 92, h - INSET - 4, rgb, partial);
			compass(g, font, player, rgb, w, partial);
		}
		if (target != null) target(g, font, target, rgb, w, h, partial, lockedTicks, biasPresent, biasPresent ? 1F : 0F, HaloLock.replyFor(target));
		else reticle(g, rgb, w, h, partial);

		RenderSystem.disableBlend();
	}

	/** A diagram drawn by the pilot HUD next to the readout column. */
	public interface Holo {
		int width();

		int height();

		void draw(GuiGraphics g, int x, int y, int rgb, float partial);
	}

	/** Values shown in the pilot-mode readout column. */
	public record PilotReadouts(String reactor, int integrity, String mode, String weapons, boolean modeHot) { }

	/**
	 * The compass tape along the top of the screen: a tick every fifteen degrees, labelled ticks every forty-five, and the
	 * numeric heading under the centre.
	 */
	private static void compass(final GuiGraphics g, final Font font, final LocalPlayer player, final int rgb, final int w, final float partial) {
		// The 180 degree shift makes yaw 0 read as north: player yaw 180 gives heading 0, N.
		// rotLerp takes the short way across the wrap, so the tape does not spin at the seam.
		final float yaw = Mth.wrapDegrees(Mth.rotLerp(partial, player.yRotO, player.getYRot()) + 180F);
		final int cx = w / 2, top = 10, half = Math.min(120, w / 4);
		final float pxPerDeg = half / 90F;
		final int line = argb(0.5F, rgb), text = argb(0.85F, rgb);
		g.fill(cx - half, top + 9, cx + half + 1, top + 10, argb(0.3F, rgb));
		// Only whole degrees are stepped; the fractional part of the heading is taken away from
		// the offset to keep ticks sliding smoothly. A 1 degree step hits every multiple of 15
		// once the heading is rounded, whatever the heading.
		for (int d = -90; d <= 90; d++) {
			final float heading = yaw + d;
			final int hd = Math.floorMod(Math.round(heading), 360);
			if (hd % 15 != 0) continue;
			final float frac = heading - Math.round(heading);
			final int x = cx + Math.round((d - frac) * pxPerDeg);
			// Ticks fade toward the tape ends: d = 90 gives fade of about 0.05, so the outermost
			// ticks stay faintly visible.
			final float fade = 1F - Math.abs(d) / 95F;
			final boolean major = hd % 45 == 0;
			g.fill(x, top + (major ? 4 : 6), x + 1, top + 9, argb(0.6F * fade, rgb));
			if (major) {
				final String label = switch (hd) {
					case 0 -> "N";
					case 45 -> "NE";
					case 90 -> "E";
					case 135 -> "SE";
					case 180 -> "S";
					case 225 -> "SW";
					case 270 -> "W";
					// Only 315 reaches the default, because hd is a multiple of 45 in the range 0
					// to 359.
					default -> "NW";
				};
				small(g, font, label, x, top - 4, argb(0.9F * fade, rgb), true);
			}
		}
		// The numeric heading box under the centre tick.
		final String hdg = String.format("%03d", Math.floorMod(Math.round(yaw), 360));
		final int bw = (int) (font.width(hdg) * SMALL) + 6;
		g.fill(cx - bw / 2, top + 11, cx + bw / 2, top + 20, 0x90000000);
		g.fill(cx, top + 9, cx + 1, top + 12, text);
		small(g, font, hdg, cx, top + 12, text, true);
		g.fill(cx - bw / 2, top + 20, cx + bw / 2, top + 21, line);
	}


	private static int argb(final float alpha, final int rgb) {
		// Alpha is clamped to 0–255 and replaces whatever top byte rgb carried.
		return (Mth.clamp((int) (alpha * 255F), 0, 255) << 24) | (rgb & 0xFFFFFF);
	}

	// --- ambient: the readout column -----------------------------------------------------------------------------------

	private static void ambient(final GuiGraphics g, final Font font, final LocalPlayer player, final SuitRuntime.WornSuit suit, final int rgb, final int w, final int h, final float partial) {
		// Corner brackets.
		final float pulse = LowPerf.on() ? 1F : 0.85F + 0.15F * Mth.sin((player.tickCount + partial) * 0.08F);
		final int line = argb(0.55F * pulse, rgb);
		corner(g, INSET, INSET, 1, 1, line);
		corner(g, w - INSET - 1, INSET, -1, 1, line);
		corner(g, INSET, h - INSET - 1, 1, -1, line);
		corner(g, w - INSET - 1, h - INSET - 1, -1, -1, line);

		final int text = argb(0.9F, rgb), dim = argb(0.55F, rgb);
		final int x = INSET + 4;
		final int bottom = h - INSET - 6;

		// The column grows upward from the bottom; the battery sits above it.
		final boolean diagram = HudOptions.diagram() && HaloHud.diagnostics(player);
		int y = bottom - 10;
		// Sleeping is excluded here, unlike the pilot HUD, so a sleeping player is not counted as
		// airborne.
		final boolean inAir = !player.onGround() && !player.isInWater() && !player.isPassenger() && !player.isSleeping();
		int rows = inAir ? 4 : 3;
		y -= (rows - 1) * 10;
		// With the diagram shown, the battery is kept above it as well.
		if (HaloBattery.shown(player)) {
			// With the diagram on, the battery is lifted to clear it as well: the diagram is
			// treated as 52 px tall above h - INSET - 4.
			final int top = diagram ? Math.min(y, h - INSET - 4 - 52) : y;
			HaloBattery.draw(g, font, player, x, top - 12 - 2, partial);
		}
		final ItemStack reactor = ArcReactors.worn(player);
		// Reactors that cannot wear show infinity. Otherwise the remaining fraction is rounded to
		// a percentage; Math.max keeps a max damage of 0 from dividing by zero.
		final String charge = reactor.getItem() instanceof AdvancedArcReactorItem || !reactor.isDamageableItem() ? "\u221E" : (Math.round(100F * (reactor.getMaxDamage() - reactor.getDamageValue()) / Math.max(1, reactor.getMaxDamage())) + "%");
		y = readout(g, font, x, y, "hud.melmelix.halo.reactor", charge, text, dim);
		y = readout(g, font, x, y, "hud.melmelix.halo.altitude", Mth.floor(player.getY()) + " m", text, dim);
		if (inAir) {
			final double speed = player.position().subtract(player.xo, player.yo, player.zo).length() * 20D;
			y = readout(g, font, x, y, "hud.melmelix.halo.speed", String.format("%.1f m/s", speed), text, dim);
		}
		// The return value is dropped because integrity is the last row.
		readout(g, font, x, y, "hud.melmelix.halo.integrity", integrity(player) + "%", text, dim);
		// The suit diagram, only when enabled and the player has diagnostics.
		if (diagram) HaloHologram.draw(g, player, x + 80, h - INSET - 4, rgb, partial);
	}

	private static void corner(final GuiGraphics g, final int x, final int y, final int dx, final int dy, final int color) {
		final int x1 = x + dx * 18, y1 = y + dy * 18;
		g.fill(Math.min(x, x1), y, Math.max(x, x1) + 1, y + 1, color);
		g.fill(x, Math.min(y, y1), x + 1, Math.max(y, y1) + 1, color);
	}

	/** One readout row: dim key, bright value, at the dial scale. */
	private static int readout(final GuiGraphics g, final Font font, final int x, final int y, final String key, final String value, final int text, final int dim) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(SMALL, SMALL, 1F);
		final Component label = Component.translatable(key);
		g.drawString(font, label, 0, 0, dim, false);
		g.drawString(font, value, font.width(label) + 6, 0, text, false);
		g.pose().popPose();
		return y + 10;
	}

	// --- integrity math (average durability across damageable worn pieces) ---------------------------------------------

	static int integrity(final LivingEntity wearer) {
		float left = 0F;
		int n = 0;
		// Empty, unbreakable or zero-max pieces are skipped, so they neither count as full nor
		// pull the average down. Example: pieces at 100% and 50% give 75. With no counted pieces
		// the result is 100.
		for (final EquipmentSlot slot : SuitRuntime.SLOTS) {
			final ItemStack s = wearer.getItemBySlot(slot);
			if (s.isEmpty() || !s.isDamageableItem() || s.getMaxDamage() <= 0) continue;
			left += 1F - (float) s.getDamageValue() / s.getMaxDamage();
			n++;
		}
		return n == 0 ? 100 : Math.round(100F * left / n);
	}

	// --- targeting -----------------------------------------------------------------------------------------------------

	/** Scanning: four pulsing ticks around the screen centre. */
	private static void reticle(final GuiGraphics g, final int rgb, final int w, final int h, final float partial) {
		final int cx = w / 2, cy = h / 2;
		final float t = (Minecraft.getInstance().player.tickCount + partial) * 0.3F;
		// The tick radius pulses between 12 and 16 px.
		final int r = 14 + (int) (2F * Mth.sin(t));
		final int c = argb(0.7F, rgb);
		g.fill(cx - r, cy - 1, cx - r + 5, cy, c);
		g.fill(cx + r - 5, cy - 1, cx + r, cy, c);
		g.fill(cx - 1, cy - r, cx, cy - r + 5, c);
		g.fill(cx - 1, cy + r - 5, cx, cy + r, c);
	}

	/** A lock on the current HaloLock target, using its lock state and scan reply. */
	private static void target(final GuiGraphics g, final Font font, final LivingEntity target, final int rgb, final int w, final int h, final float partial) {
		target(g, font, target, rgb, w, h, partial, HaloLock.lockedTicks(), HaloLock.locked(), HaloLock.lockProgress(), HaloLock.reply());
	}

	/** Lock brackets around the target's projected bounding box, the lock progress ring, and the info panel. */
	private static void target(final GuiGraphics g, final Font font, final LivingEntity target, final int rgb, final int w, final int h, final float partial, final int lockedTicks, final boolean locked, final float progress, final HaloPayloads.ScanReply reply) {
		// Project all eight corners of the interpolated bounding box.
		final AABB box = target.getBoundingBox();
		final Vec3 at = target.getPosition(partial);
		final double dx = at.x - target.getX(), dy = at.y - target.getY(), dz = at.z - target.getZ();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		int seen = 0;
		for (int i = 0; i < 8; i++) {
			// Corner i takes min or max on each axis from bits 0, 1 and 2 of i, so the eight
			// values of i cover every box corner once. The box sits at the current position;
			// adding the partial-tick offset moves it to where the entity is drawn this frame.
			final Vec3 corner = new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ).add(dx, dy, dz);
			final float[] p = HaloLock.project(corner, w, h);
			if (p == null) continue;
			seen++;
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		// Corners that fail to project are skipped, so with one or more seen the brackets span
		// only those. With none seen, min and max are still the float extremes and nothing may be
		// drawn from them.
		if (seen == 0) return; // no corner on screen

		// The brackets close in over the first four ticks of the lock.
		final float in = Mth.clamp(lockedTicks / 4F, 0F, 1F);
		final int grow = (int) ((1F - in) * 12F);
		final int bx0 = Mth.floor(minX) - 2 - grow, by0 = Mth.floor(minY) - 2 - grow, bx1 = Mth.ceil(maxX) + 2 + grow,
				by1 = Mth.ceil(maxY) + 2 + grow;
		// The arm length is a third of the bracket width, clamped to 3–12 px, so tiny targets
		// still show visible corners and big ones do not grow oversized ones.
		final int arm = Mth.clamp((bx1 - bx0) / 3, 3, 12);
		final int line = argb(0.9F, locked ? 0xFF3B3B : rgb);
		corner(g, bx0, by0, 1, 1, line, arm);
		corner(g, bx1, by0, -1, 1, line, arm);
		corner(g, bx0, by1, 1, -1, line, arm);
		corner(g, bx1, by1, -1, -1, line, arm);
		// The ring, the locked label and the panel wait until the brackets finish closing, so they
		// never draw around a box that is still moving.
		if (in < 1F) return;

		// Lock progress as a dotted ring at the screen centre.
		if (!locked && progress > 0F) {
			final int ccx = w / 2, ccy = h / 2;
			ring(g, ccx, ccy, 11, progress, argb(0.85F, rgb));
		}
		if (locked) small(g, font, Component.translatable("hud.melmelix.halo.locked").getString(), (bx0 + bx1) / 2, by0 - 9, argb(0.95F, 0xFF3B3B), true);
		panel(g, font, target, locked ? 0xFF3B3B : rgb, w, h, bx0, by0, bx1, by1, reply);
	}

	private static void ring(final GuiGraphics g, final int cx, final int cy, final int r, final float progress, final int color) {
		// Progress fills 24 dots clockwise starting from the top, because of the minus pi/2.
		// Progress 0.5 lights 12 dots.
		final int n = 24, lit = Math.round(progress * n);
		for (int i = 0; i < lit; i++) {
			final float a = (float) ((double) i / n * (2.0 * Math.PI) - Math.PI / 2.0);
			final int x = cx + Math.round(Mth.cos(a) * r), y = cy + Math.round(Mth.sin(a) * r);
			g.fill(x, y, x + 1, y + 1, color);
		}
	}

	private static void corner(final GuiGraphics g, final int x, final int y, final int dx, final int dy, final int color, final int arm) {
		final int x1 = x + dx * arm, y1 = y + dy * arm;
		g.fill(Math.min(x, x1), y, Math.max(x, x1) + 1, y + 1, color);
		g.fill(x, Math.min(y, y1), x + 1, Math.max(y, y1) + 1, color);
	}

	/** The info panel beside the brackets, on whichever side has room: name, health, scan facts and effects. */
	private static void panel(final GuiGraphics g, final Font font, final LivingEntity target, final int rgb, final int w, final int h, final int bx0, final int by0, final int bx1, final int by1, final HaloPayloads.ScanReply r) {
		final int effects = r == null ? 0 : r.effects().size();
		final int rowsTall = 4 + (r != null && r.durability() >= 0 ? 1 : 0);
		// Height is a 6 px pad plus 10 px per row: name, health, armour, attack, and wear when the
		// reply has it. Effects add a 3 px divider and 10 px each. Without a reply, one more 10 px
		// row holds the scanning line.
		final int ph = 6 + rowsTall * 10 + (effects > 0 ? 3 + effects * 10 : 0) + (r == null ? 10 : 0);
		final int pw = 112;
		int px = bx1 + 8;
		// The panel goes on the right when it fits, otherwise on the left. The clamp then keeps it
		// on screen, even if it overlaps the brackets.
		if (px + pw > w - 4) px = bx0 - 8 - pw; // no room right: the left side
		px = Mth.clamp(px, 4, w - pw - 4);
		// Math.max keeps the upper bound at least 4, so a panel taller than the screen pins to the
		// top instead of making an inverted clamp range.
		final int py = Mth.clamp((by0 + by1) / 2 - ph / 2, 4, Math.max(4, h - ph - 4));

		final int frame = argb(0.85F, rgb), text = argb(0.95F, rgb), dim = argb(0.6F, rgb), white = 0xF0F4F8FF;
		// Backdrop and frame.
		g.fill(px, py, px + pw, py + ph, 0xA0000000);
		g.fill(px, py, px + pw, py + 1, frame);
		g.fill(px, py + ph - 1, px + pw, py + ph, frame);
		g.fill(px, py, px + 1, py + ph, frame);
		g.fill(px + pw - 1, py, px + pw, py + ph, frame);
		// The tether line from the brackets to the panel.
		final int ly = Mth.clamp((by0 + by1) / 2, py, py + ph - 1);
		if (px > bx1) g.fill(bx1 + 1, ly, px, ly + 1, argb(0.5F, rgb));
		else g.fill(px + pw, ly, bx0, ly + 1, argb(0.5F, rgb));

		int y = py + 4;
		final int x = px + 4, inner = pw - 8;
		// The name, clipped to the panel width.
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(SMALL, SMALL, 1F);
		// The width limit is divided by SMALL because the text is measured before scaling: inner
		// 104 px allows about 138 unscaled px.
		final String name = font.plainSubstrByWidth(target.getDisplayName().getString(), (int) (inner / SMALL));
		g.drawString(font, name, 0, 0, white, false);
		g.pose().popPose();
		y += 10;

		final float hp = r != null ? r.health() : target.getHealth();
		final float max = r != null ? r.maxHealth() : target.getMaxHealth();
		// A max of zero or less shows an empty bar instead of dividing by zero.
		final float f = max <= 0 ? 0F : Mth.clamp(hp / max, 0F, 1F);
		g.fill(x, y + 1, x + inner, y + 7, 0x60000000);
		g.fill(x, y + 1, x + (int) (inner * f), y + 7, argb(0.8F, f > 0.5F ? rgb : (f > 0.25F ? 0xFFC846 : 0xFF5A46)));
		g.fill(x, y + 1, x + inner, y + 2, argb(0.35F, rgb));
		small(g, font, String.format("%.1f / %.1f", hp, max), x + inner / 2, y, white, true);
		y += 10;

		if (r == null) {
			small(g, font, Component.translatable("hud.melmelix.halo.scanning").getString(), x, y, dim, false);
			return;
		}
		// Armour, durability (only when the reply has one), attack.
		y = fact(g, font, x, y, inner, "hud.melmelix.halo.armour", String.valueOf(r.armour()), text, dim);
		if (r.durability() >= 0) y = fact(g, font, x, y, inner, "hud.melmelix.halo.wear", r.durability() + "%", text, dim);
		y = fact(g, font, x, y, inner, "hud.melmelix.halo.attack", String.format("%.1f", r.attack()), text, dim);

		// The effects rows — icon, name + potency, duration; infinite reads as ∞.
		if (effects > 0) {
			g.fill(x, y + 1, x + inner, y + 2, argb(0.35F, rgb));
			y += 3;
			final Minecraft mc = Minecraft.getInstance();
			for (final HaloPayloads.Effect e : r.effects()) {
				final Optional<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getOptional(e.id());
				String label;
				if (effect.isPresent()) {
					final Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.get());
					final TextureAtlasSprite sprite = mc.getMobEffectTextures().get(holder);
					g.blit(x, y, 0, 9, 9, sprite);
					label = Component.translatable(effect.get().getDescriptionId()).getString();
				} else label = e.id().getPath();
				if (e.amplifier() > 0) label += " " + Component.translatable("potion.potency." + e.amplifier()).getString();
				final String time = e.duration() < 0 ? "\u221E" : time(e.duration());
				final int timeW = (int) (font.width(time) * SMALL);
				// Room for the label is the inner width minus 12 px for the icon, the scaled time
				// width and a 3 px gap, converted back to unscaled font units.
				small(g, font, font.plainSubstrByWidth(label, (int) ((inner - 12 - timeW - 3) / SMALL)), x + 12, y + 1, text, false);
				small(g, font, time, x + inner - timeW, y + 1, dim, false);
				y += 10;
			}
		}
	}

	/** One fact row at the column's scale: key on the left, value right-aligned to the panel's inner edge. */
	private static int fact(final GuiGraphics g, final Font font, final int x, final int y, final int inner, final String key, final String value, final int text, final int dim) {
		small(g, font, Component.translatable(key).getString(), x, y, dim, false);
		small(g, font, value, x + inner - (int) (font.width(value) * SMALL), y, text, false);
		return y + 10;
	}

	/** Small-scale text, optionally centred on x. */
	private static void small(final GuiGraphics g, final Font font, final String s, final int x, final int y, final int color, final boolean centre) {
		g.pose().pushPose();
		g.pose().translate(x - (centre ? font.width(s) * SMALL / 2F : 0F), y, 0);
		g.pose().scale(SMALL, SMALL, 1F);
		g.drawString(font, s, 0, 0, color, false);
		g.pose().popPose();
	}

	private static String time(final int ticks) {
		final int s = ticks / 20;
		// Durations of an hour or more are shown as whole hours with a plus sign. Example: 90000
		// ticks is 4500 s, shown as "1h+"; 1300 ticks shows as "1:05".
		if (s >= 3600) return (s / 3600) + "h+";
		return String.format("%d:%02d", s / 60, s % 60);
	}
}
