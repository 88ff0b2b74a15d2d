package com.melmelix.knowhere.casino.slots.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.GauntletMirage;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.knowhere.casino.slots.SlotCabinetBlock;
import com.melmelix.knowhere.casino.slots.SlotRegistry;
import com.melmelix.network.SlotMachinePayload;
import com.melmelix.network.SlotSpinPayload;
import com.melmelix.registry.ModSounds;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SlotClient {

	private SlotClient() {
	}

	// ── Reel geometry ──────────────────────────────────────────────────────
	//
	// Each strip holds every symbol once, in its own order.

	static final int[][] STRIPS = {
			{0, 8, 1, 9, 2, 10, 6, 11, 3, 4, 5, 7},
			{2, 9, 0, 10, 4, 8, 1, 7, 11, 3, 5, 6},
			{1, 10, 3, 8, 6, 11, 0, 9, 5, 2, 7, 4},
	};
	static final int N = 12;

	// ── Timing ─────────────────────────────────────────────────────────────

	/** Seconds for the lever to swing down. */
	static final double LEVER_DOWN = 0.18;

	/** Lever is held down until here. */
	static final double LEVER_HOLD = 0.30;

	/** Seconds from pull for the lever to reach the back again. */
	static final double LEVER_BACK = 0.70;

	/** When each reel starts from rest. */
	static final double[] GO = {0.22, 0.30, 0.38};

	/** When each reel stops. */
	static final double[] STOP = {1.35, 1.80, 2.25};

	/** Symbols scrolled per second at cruising speed. */
	static final double SPEED = 13.0;

	/** How long each reel takes to pull itself up to cruising speed. */
	static final double SPIN_UP = 0.25;

	/** How long the reel takes to coast, from cruising down to rest. */
	static final double EASE = 0.75;

	/** How long the settle bounce takes. */
	static final double SETTLE = 0.16;

	/** Reels settled; winners start flashing. */
	static final double REVEAL = 2.41;

	/** Jackpot lights extra seconds. */
	static final double FLASH = 4.0;

	// ── State ──────────────────────────────────────────────────────────────

	/** One spin at a cabinet, timed on the client clock. */
	static final class Spin {
		final double start;
		final int[] from;
		final int[] target;
		final int outcome;
		final boolean mine;
		final Component message;
		int clunks;
		boolean revealed;

		Spin(double start, int[] from, int[] target, int outcome, boolean mine, Component message) {
			this.start = start;
			this.from = from;
			this.target = target;
			this.outcome = outcome;
			this.mine = mine;
			this.message = message;
		}

		boolean jackpot() {
			return outcome == 1 || outcome == 3;
		}
	}

	static final Map<Long, Spin> SPINS = new ConcurrentHashMap<>();

	/** What each reel last showed. */
	static final Map<Long, int[]> SHOWN = new ConcurrentHashMap<>();

	/** Non-null while we're riding. */
	private static BlockPos seated;
	private static double seatedAt;
	private static float fromYaw;
	private static float fromPitch;
	private static boolean easing;
	private static double lastSend;

	/** Jump state last tick, so a held key spins only once. */
	private static boolean jumpWasDown;

	/** Last message, shown under the odds panel. */
	private static Component hudLine = Component.empty();
	private static int hudColor = 0xFFE0C070;
	private static double hudAt = -10;

	static double now() {
		return Util.getMillis() / 1000.0;
	}

	// Icon stack per symbol, built on first use.
	private static ItemStack[] icons;

	static ItemStack icon(int symbol) {
		if (icons == null) {
			var a = new ItemStack[12];
			for (int i = 0; i <= 11; i++) a[i] = new ItemStack(SlotMachine.item(i));
			icons = a;
		}
		return icons[Mth.clamp(symbol, 0, 11)];
	}

	// ── Network ────────────────────────────────────────────────────────────

	public static void receive(SlotMachinePayload p) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		switch (p.action()) {
			case 0 -> {
				seated = BlockPos.of(p.pos());
				seatedAt = now();
				fromYaw = mc.player.getYRot();
				fromPitch = mc.player.getXRot();
				easing = true;
				hudLine = Component.empty();
				// Treating jump as held at sit-down means the jump used to sit cannot also spin.
				jumpWasDown = true; // ignore anything already held
			}

			case 1 -> {
				long pos = p.pos();
				// Start from what the previous spin landed on, or what the reels show.
				Spin prev = SPINS.get(pos);
				// Chaining from the previous target keeps the reels from jumping when a new spin
				// arrives before the old one was revealed.
				var from = prev != null ? prev.target : shown(pos);
				boolean mine = p.player() == mc.player.getId();
				// from is cloned so later changes to SHOWN or the previous spin cannot move this
				// spin's start.
				SPINS.put(pos, new Spin(now(), from.clone(),
						new int[]{p.reel(0), p.reel(1), p.reel(2)}, p.outcome(), mine, p.message()));
				if (mine) {
					hudLine = Component.translatable("gui.melmelix.slots.spinning");
					hudColor = 0xFFE0C070;
					hudAt = now();
				}
			}

			case 2 -> {
				hudLine = p.message();
				hudColor = 0xFFFF6A5A;
				hudAt = now();
				mc.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.7f);
			}

			case 3 -> GauntletMirage.start(p.outcome());

			case 4 -> {
				// Only a stand-up for the cabinet we sit at clears the seat.
				if (seated != null && seated.asLong() == p.pos()) seated = null;
			}

			default -> {
			}
		}
	}

	/**
	 * What the reels show before anyone has spun this cabinet, derived from its position.
	 *
	 * <p>Three of the same ingot are broken up so an untouched machine shows no such line.
	 */
	static int[] shown(long pos) {
		int[] s = SHOWN.get(pos);
		if (s != null) return s;
		// Multiplying by a fixed odd constant spreads nearby block positions; each shift then
		// picks a different bit range for one reel.
		long h = pos * 0x9E3779B97F4A7C15L;
		// Values fall in 0..10, so symbol 11 never shows on an untouched cabinet.
		int a = (int) Math.floorMod(h >>> 7, 11L);
		int b = (int) Math.floorMod(h >>> 19, 11L);
		int c = (int) Math.floorMod(h >>> 31, 11L);
		// Only the third reel is changed, so the row differs from three of a kind.
		if (a == b && b == c && SlotMachine.isIngot(a)) c = 8;
		return new int[]{a, b, c};
	}

	/** First position of a symbol on a strip. */
	static int indexOf(int reel, int symbol) {
		var strip = STRIPS[reel];
		for (int i = 0; i < N; i++) if (strip[i] == symbol) return i;
		// Returns 0 for a symbol not on the strip, so the reel then rests at its first position.
		return 0;
	}

	// ── Geometry ───────────────────────────────────────────────────────────

	/**
	 * Reel position in strip steps, {@code t} seconds after the spin started.
	 *
	 * <p>From rest a reel accelerates for {@link #SPIN_UP}, cruises at {@link #SPEED},
	 * eases over the last {@link #EASE} seconds onto the target symbol and then settles
	 * with a small bounce lasting {@link #SETTLE}.
	 */
	static double reelPos(Spin s, int reel, double t) {
		double base = indexOf(reel, s.from[reel]);
		double go = GO[reel];
		if (t <= go) return base;
		// The ease starts EASE seconds before STOP; e.g. reel 0 cruises until 1.35 - 0.75 = 0.60
		// seconds.
		double rampEnd = STOP[reel] - EASE;
		if (t < rampEnd) return free(base, t - go);

		// Land on the first whole step, at least a third of the coasting distance ahead,
		// that shows the target symbol.
		double atRamp = free(base, rampEnd - go);
		// Landing at least a third of the coast ahead keeps the ease from having to reverse; at 13
		// steps a second over 0.75 s that is ceil(atRamp + 3.25).
		int target = Mth.ceil(atRamp + SPEED * EASE / 3.0);
		int guard = 0;
		while (guard++ < N && STRIPS[reel][Math.floorMod(target, N)] != s.target[reel]) target++;

		double dist = target - atRamp;
		if (t < STOP[reel]) {
			// Cubic Hermite ease from cruising speed down to rest on the target step.
			double u = (t - rampEnd) / EASE;
			double u2 = u * u;
			double u3 = u2 * u;
			// Hermite basis with start velocity SPEED * EASE in normalised time, so speed is
			// continuous with cruising at u = 0 and zero at u = 1, landing exactly on target.
			double h = -2 * u3 + 3 * u2;
			return atRamp + h * dist + (u3 - 2 * u2 + u) * SPEED * EASE;
		}

		double dt = t - STOP[reel];
		// One damped bounce past the stop.
		double u = dt / SETTLE;
		// Overshoot peaks near 0.12 * sin(pi * 0.33) * 0.67, about 0.07 of a step, and returns to
		// zero at u = 1.
		if (u < 1) return target + 0.12 * Math.sin(Math.PI * u) * (1 - u);
		return target;
	}

	private static double free(double base, double u) {
		// Even acceleration over SPIN_UP, then cruising speed.
		return base + SPEED * (u < SPIN_UP ? u * u / (SPIN_UP * 2) : u - SPIN_UP / 2);
	}

	/** Same, by position, so the renderer can find the reels itself. */
	static double reelPos(long pos, int reel, double t) {
		Spin s = SPINS.get(pos);
		if (s == null) return indexOf(reel, shown(pos)[reel]);
		return reelPos(s, reel, t - s.start);
	}

	// ── Lever ──────────────────────────────────────────────────────────────

	/** Lever rotation, radians, for the renderer; rests at {@code -0.22} and is pulled to {@code 1.85}. */
	static float lever(long pos, double t) {
		float rest = -0.22f, pulled = 1.85f;
		Spin s = SPINS.get(pos);
		if (s == null) return rest;
		double dt = t - s.start;
		if (dt < LEVER_DOWN) {
			double u = dt / LEVER_DOWN;
			return (float) (rest + (pulled - rest) * u * u);
		}
		if (dt < LEVER_HOLD) return pulled;
		// The lever animation ends at 1.1 s: 0.70 for the swing back plus 0.4 for the rebound.
		if (dt < 1.1) {
			// Swing back with a slight overshoot.
			double u = (dt - LEVER_HOLD) / (LEVER_BACK - LEVER_HOLD);
			if (u < 1) {
				double e = 1 - Math.pow(1 - u, 3);
				// The sine term is zero at both ends, so the overshoot never shifts the start or
				// end angle.
				return (float) (pulled + (rest - pulled) * e - 0.25 * Math.sin(Math.PI * u) * u);
			}
			// Settles again after hitting the back stop, as if it rebounds off it.
			double v = (dt - LEVER_BACK) / 0.4;
			// Three half-waves shrinking to zero over the 0.4 s, so it rests exactly at rest when
			// dt reaches 1.1.
			return (float) (rest + 0.08 * Math.sin(v * Math.PI * 3) * (1 - v));
		}
		return rest;
	}

	// ── Light palette ──────────────────────────────────────────────────────

	/** 0 off, 1 spinning, 2 jackpot. */
	static int mode(long pos, double t) {
		Spin s = SPINS.get(pos);
		if (s == null) return 0;
		double dt = t - s.start;
		if (dt < REVEAL) return 1;
		// Lights stay in jackpot mode for FLASH seconds after REVEAL, 2.41 to 6.41 s after the
		// pull.
		return s.jackpot() && dt < REVEAL + FLASH ? 2 : 0;
	}

	// ── Sound and seat tracking ────────────────────────────────────────────

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Leaving the world drops all spins and the seat, so nothing carries into the next level.
		if (player == null || mc.level == null) {
			SPINS.clear();
			SHOWN.clear();
			seated = null;
			return;
		}
		double t = now();
		for (var it = SPINS.entrySet().iterator(); it.hasNext(); ) {
			var en = it.next();
			Spin s = en.getValue();
			BlockPos p = BlockPos.of(en.getKey());
			double dt = t - s.start;

			// Clunks and result sounds are only played within 24 blocks of the cabinet.
			boolean near = player.distanceToSqr(Vec3.atCenterOf(p)) < 24 * 24;
			// A while loop catches up several reel stops in one tick if ticks were delayed; clunks
			// counts stops played so each plays once.
			while (s.clunks < 3 && dt >= STOP[s.clunks]) {
				if (near) {
					sound(mc, p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.8f + 0.1f * s.clunks);
					sound(mc, p, SoundEvents.LEVER_CLICK, 0.4f, 1.1f + 0.1f * s.clunks);
				}
				s.clunks++;
			}
			// REVEAL sits just after the last STOP plus SETTLE (2.25 + 0.16), so the result shows
			// only once all reels are still.
			if (!s.revealed && dt >= REVEAL) {
				s.revealed = true;
				// Storing the target makes the cabinet keep showing this result after the spin
				// entry is removed.
				SHOWN.put(en.getKey(), s.target.clone());
				if (near) switch (s.outcome) {
					case 1, 3 -> {
						sound(mc, p, ModSounds.CASINO_SLOT_CHIME.get(), 1.0f, 1.0f);
						sound(mc, p, SoundEvents.BELL_BLOCK, 0.8f, 1.4f);
						sound(mc, p, SoundEvents.PLAYER_LEVELUP, 0.8f, 0.8f);
					}
					case 2 -> {
						// Only the spinner hears this one.
						if (s.mine) sound(mc, p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.6f);
					}
					default -> {
						if (s.mine && !s.message.getString().isEmpty()) {
							sound(mc, p, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.2f);
						}
					}
				}
				// Only the spinner's HUD shows the result.
				if (s.mine) {
					hudLine = s.message;
					hudColor = s.jackpot() ? 0xFFFFD040
							: s.outcome == 2 ? 0xFFC09060 : 0xFFB0F090;
					hudAt = now();
				}
			}
			// Entries are kept half a second past the flash, then dropped; a start more than 5 s
			// in the future, as from a clock jump, is dropped too.
			if (dt > REVEAL + FLASH + 0.5 || dt < -5) it.remove();
		}

		if (seated != null) {
			BlockState state = mc.level.getBlockState(seated);
			// The seat is cleared as soon as the player dismounts or the cabinet is gone.
			if (!player.isPassenger() || !(state.getBlock() instanceof SlotCabinetBlock)) {
				seated = null;
			} else {
				// Jump spins while seated; edge-detected, so holding it spins once.
				boolean jump = Minecraft.getInstance().options.keyJump.isDown();
				if (jump && !jumpWasDown && mc.screen == null) requestSpin();
				jumpWasDown = jump;
			}
		}
	}

	private static void sound(Minecraft mc, BlockPos p, SoundEvent s, float v, float pitch) {
		mc.level.playLocalSound(p.getX() + 0.5, p.getY() + 1.3, p.getZ() + 0.5,
				s, SoundSource.BLOCKS, v, pitch, false);
	}

	// ── Spin trigger ───────────────────────────────────────────────────────

	private static void requestSpin() {
		double t = now();
		// Shared with the jump-watcher: spamming must not bypass the rate limit.
		if (seated == null || t - lastSend < 0.3) return;
		var s = SPINS.get(seated.asLong());
		// No new request while this cabinet's current spin is still unrevealed.
		if (s != null && t - s.start < REVEAL) return;
		lastSend = t;
		PacketDistributor.sendToServer(new SlotSpinPayload(seated.asLong()));
	}

	// Jump is rebound to spin while sat; this catches the click directly as well.
	@SubscribeEvent
	public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
		Minecraft mc = Minecraft.getInstance();
		if (seated == null || mc.player == null || !mc.player.isPassenger()) return;
		// Pick block passes through; attack and use are swallowed and turned into a spin.
		if (e.isPickBlock()) return;
		e.setCanceled(true);
		e.setSwingHand(true);
		requestSpin();
	}

	// ── Ease forward ───────────────────────────────────────────────────────

	/**
	 * Over 0.7 seconds after sitting, turn the view toward the reels rather than snapping.
	 */
	@SubscribeEvent
	public static void onFrame(RenderFrameEvent.Pre e) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (!easing || player == null || mc.level == null) return;
		if (seated == null) {
			easing = false;
			return;
		}
		double u = (now() - seatedAt) / 0.7;
		BlockState state = mc.level.getBlockState(seated);
		// If the cabinet is gone the ease stops without turning; after 0.7 s it snaps to the final
		// angle once and stops.
		if (u >= 1 || !(state.getBlock() instanceof SlotCabinetBlock)) {
			easing = false;
			if (!(state.getBlock() instanceof SlotCabinetBlock)) return;
			u = 1;
		}
		Direction facing = state.getValue(SlotCabinetBlock.FACING);
		Vec3 reel = Vec3.atBottomCenterOf(seated).add(0, 1.32, 0)
				.add(facing.getStepX() * -0.08, 0, facing.getStepZ() * -0.08);
		Vec3 eye = player.getEyePosition();
		Vec3 d = reel.subtract(eye);
		// 57.2957763671875 converts radians to degrees; the -90 maps atan2's angle onto Minecraft
		// yaw, where 0 faces +Z.
		float wantYaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90;
		float wantPitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875);
		// Smoothstep, and wrap the yaw so it turns the short way.
		double k = u * u * (3 - 2 * u);
		float yaw = (float) (fromYaw + Mth.wrapDegrees(wantYaw - fromYaw) * k);
		float pitch = (float) (fromPitch + (wantPitch - fromPitch) * k);
		player.setYRot(yaw);
		// Setting the previous-frame rotations too stops render interpolation from blending back
		// to the old angle.
		player.yRotO = yaw;
		player.setXRot(pitch);
		player.xRotO = pitch;
		player.setYHeadRot(yaw);
		player.yHeadRotO = yaw;
	}

	// ── HUD ────────────────────────────────────────────────────────────────

	private static void hud(GuiGraphics g, DeltaTracker dt) {
		Minecraft mc = Minecraft.getInstance();
		if (seated == null || mc.player == null) return;
		if (mc.options.hideGui || mc.screen != null) return;

		Font f = mc.font;
		int w = 132;
		int x = g.guiWidth() - w - 6;
		int y = 6;
		int rows = 4;
		// Panel height: header 46, four payout rows of 13, the gauntlet line 12 and the footer 22,
		// 132 pixels.
		int h = 46 + rows * 13 + 12 + 22;

		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xE0B08020);
		g.fill(x, y, x + w, y + h, 0xE0200810);
		g.fill(x + 1, y + 1, x + w - 1, y + 13, 0xF0601020);
		g.fill(x + 1, y + 13, x + w - 1, y + 14, 0xFFD8A030);
		var title = Component.translatable("gui.melmelix.slots.title");
		g.drawString(f, title, x + (w - f.width(title)) / 2, y + 3, 0xFFFFE08A, true);

		int ingots = mc.player.getInventory().countItem(Items.GOLD_INGOT);
		boolean creative = mc.player.getAbilities().instabuild;
		small(g, f, Component.translatable("gui.melmelix.slots.cost", 10), x + 5, y + 18, 0xFFF0E0C0);

		g.pose().pushPose();
		g.pose().translate(x + w - 32, y + 15, 0);
		g.pose().scale(0.75f, 0.75f, 1f);
		g.renderItem(icon(2), 0, 0);
		g.pose().popPose();
		String have = creative ? "\u221e" : String.valueOf(ingots);
		small(g, f, Component.literal(have), x + w - 18, y + 18,
				!creative && ingots < 10 ? 0xFFFF6A5A : 0xFFFFE070);

		int simW = 64;
		small(g, f, Component.translatable("gui.melmelix.slots.pays"), x + 5, y + 30, 0xFFC8A060);
		// Two columns of symbol, payout and chance.
		for (int i = 0; i < 8; i++) {
			int gx = x + 5 + (i % 2) * simW;
			int gy = y + 40 + (i / 2) * 13;
			g.pose().pushPose();
			g.pose().translate(gx, gy, 0);
			g.pose().scale(0.7f, 0.7f, 1f);
			g.renderItem(icon(i), 0, 0);
			g.pose().popPose();
			// JACKPOT and CHANCE are read at indices 0..7, so both must have at least eight
			// entries.
			small(g, f, Component.literal("\u00D7" + SlotMachine.JACKPOT[i]), gx + 13, gy + 3, 0xFFFFFFFF);
			small(g, f, Component.literal(percent(SlotMachine.CHANCE[i])), gx + 33, gy + 3, 0xFFB0A090);
		}

		// The gauntlet jackpot gets its own line.
		int jy = y + 40 + rows * 13;
		g.pose().pushPose();
		g.pose().translate(x + 5, jy, 0);
		g.pose().scale(0.7f, 0.7f, 1f);
		g.renderItem(icon(11), 0, 0);
		g.pose().popPose();
		small(g, f, Component.literal(
						"\u00D71  " + String.format(Locale.ROOT, "1 in %,d", 14000605L)),
				x + 18, jy + 3, 0xFFD0A0FF);

		int fy = jy + 14;
		g.fill(x + 4, fy - 1, x + w - 4, fy, 0x80D8A030);
		small(g, f, Component.translatable("gui.melmelix.slots.how"), x + 5, fy + 2, 0xFFA09080);
		small(g, f, Component.translatable("gui.melmelix.slots.leave"), x + 5, fy + 9, 0xFFA09080);

		// Last message, shown for eight seconds.
		if (hudLine.getString().isEmpty() || now() - hudAt >= 8.0) return;
		int ty = y + h + 4;
		// Width follows the text drawn at 0.75 scale plus 8 padding, capped at the panel width.
		int tw = Math.min(w, (int) (f.width(hudLine) * 0.75f) + 8);
		g.fill(x + w - tw, ty, x + w, ty + 11, 0xC0200810);
		g.pose().pushPose();
		g.pose().translate(x + w - tw + 4, ty + 2.5f, 0);
		g.pose().scale(0.75f, 0.75f, 1f);
		g.drawString(f, hudLine, 0, 0, hudColor, true);
		g.pose().popPose();
	}

	private static void small(GuiGraphics g, Font f, Component s, int x, int y, int color) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(0.75f, 0.75f, 1f);
		g.drawString(f, s, 0, 0, color, false);
		g.pose().popPose();
	}

	/** A chance out of 20000 as a percentage, without trailing zeros. */
	static String percent(int outOf20000) {
		// Out of 20000, dividing by 200 gives a percentage; e.g. 25 gives "0.125%", 200 gives
		// "1%".
		String s = String.format(Locale.ROOT, "%.3f", outOf20000 / 200.0);
		// Trims without touching an integer: {@code 100} must not become {@code 1}.
		while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
		return s + "%";
	}

	@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Setup {

		private Setup() {
		}

		@SubscribeEvent
		public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
			e.registerBlockEntityRenderer(SlotRegistry.MACHINE_BE.get(), SlotCabinetRenderer::new);
		}

		@SubscribeEvent
		public static void layers(RegisterGuiLayersEvent e) {
			e.registerAboveAll(MelmeLixMod.id("slot_odds"), SlotClient::hud);
		}
	}
}
