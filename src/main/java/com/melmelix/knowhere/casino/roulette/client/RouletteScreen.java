package com.melmelix.knowhere.casino.roulette.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.roulette.Roulette;
import com.melmelix.knowhere.casino.roulette.RouletteBoard;
import com.melmelix.knowhere.casino.roulette.RouletteNetwork;
import com.melmelix.knowhere.casino.table.ChipValues;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The roulette table as the seated player sees it: a panel with the numbered layout texture, the
 * list of occupied seats above it, and - during the betting window - the chip rack and the five
 * buttons. Outside betting only the seat list and a banner with the spin result are shown. The
 * screen does not pause the game.
 */
public class RouletteScreen extends Screen {
	private static final ResourceLocation LAYOUT =
			MelmeLixMod.id("textures/entity/roulette/layout_gui.png");
	private static final int LAYOUT_W = 512, LAYOUT_H = 319;

	private static final int GOLD = 0xFFE8C860;
	private static final int GOLD_D = 0xFF8A6A2A;
	private static final int LIGHT = 0xFFEDE6D0;
	private static final int DIM = 0xFF9FB89F;
	private static final int PANEL = 0xE0141010;
	private static final int PANEL_EDGE = 0xFF3A2A1A;
	private static final int RED = 0xFFC0303A;
	private static final int BLACK = 0xFF1C1A1E;
	private static final int GREEN = 0xFF1E9050;
	private static final int WIN = 0xFF7CE08A;

	private static final String P = "gui.melmelix.roulette.";
	private static final String[] BUTTONS = {"undo", "clear", "rebet", "spin", "leave"};

	private RouletteNetwork.StateMsg state;
	private int chip; // selected denomination index
	private boolean chipPicked;

	/* layout, computed in render so clicks can reuse it */
	private int bx, by, bw, bh;
	private final int[][] buttons = new int[BUTTONS.length][4];
	private final int[][] chipBoxes = new int[6][4];
	private int lastPhase = -1;
	private int lastRound = -1;

	public RouletteScreen() {
		super(Component.translatable("gui.melmelix.roulette.title"));
		this.state = RouletteClient.state();
	}

	/** Applies a new table state; closes the screen once we are no longer seated. */
	void update(RouletteNetwork.StateMsg msg) {
		this.state = msg;
		// A negative seat index or phase 0 means we no longer have a seat at an active table, so
		// the screen closes instead of drawing a stale table.
		if (msg.you() < 0 || msg.phase() == 0) {
			onClose(); // the server took us off the seat
			return;
		}
		// Phase and round are remembered so the win sound plays once per settle, not on every
		// state update within it.
		if (msg.phase() != lastPhase || msg.round() != lastRound) {
			// The seat index is range-checked again because the seat list may be shorter than the
			// index sent.
			if (msg.phase() == 3
					&& msg.you() >= 0 && msg.you() < msg.seats().size()
					&& msg.seats().get(msg.you()).won() > 0)
				Minecraft.getInstance().getSoundManager().play(
						SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.6f));
			lastPhase = msg.phase();
			lastRound = msg.round();
		}
	}

	// keep the world running while seated
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// nothing: the level behind us is the casino
	}

	/**
	 * Starts from the default chip values and overrides only as many as the server sent, so a
	 * short or missing list keeps the rest at their defaults.
	 */
	private int[] values() {
		int[] v = ChipValues.defaults();
		if (state != null)
			for (int i = 0; i < v.length && i < state.values().size(); i++)
				v[i] = state.values().get(i);
		return v;
	}

	private RouletteNetwork.SeatView me() {
		return state == null || state.you() < 0 || state.you() >= state.seats().size()
				? null : state.seats().get(state.you());
	}

	private boolean betting() {
		return state != null && state.phase() == 1
				&& me() != null;
	}

	private void send(int action, int spot, int c) {
		PacketDistributor.sendToServer(new RouletteNetwork.ActionMsg(action, spot, c));
	}

	private void click() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		if (state == null) {
			state = RouletteClient.state();
		}
		if (state == null || state.phase() == 0) {
			// no state yet or the table is idle: just the waiting line
			g.drawCenteredString(font, Component.translatable(P + "waiting"), width / 2, height - 40, LIGHT);
			return;
		}
		// Until the player picks a chip themselves, the selection follows the cheapest
		// denomination, which can change as the table's values arrive.
		if (!chipPicked)
			chip = cheapestAffordable();
		// With no level loaded the clock reads 0, so phase timers fall back to the raw phaseStart
		// offset.
		long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();

		if (state.phase() == 1) {
			board(g, mouseX, mouseY, now, partial);
		} else {
			// outside betting: seat list in the corner, result banner on top
			seatsList(g, 6, 6, 120, 1);
			banner(g, now, partial);
		}
		super.render(g, mouseX, mouseY, partial);
	}

	/** Occupied seats: name, chip count and, during betting, a tick for those who are ready. */
	private void seatsList(GuiGraphics g, int x, int y, int w, int cols) {
		java.util.List<com.melmelix.knowhere.casino.roulette.RouletteNetwork.SeatView> seats = state.seats();
		java.util.List<Integer> shown = new java.util.ArrayList<>();
		for (int i = 0; i < seats.size(); i++) {
			if (seats.get(i).kind() != 0)
				shown.add(i);
		}
		int rows = (shown.size() + cols - 1) / cols;
		int cw = w / cols;
		g.fill(x - 3, y - 3, x + w + 3, y + rows * 10 + 1, 0xA0100C0A);
		for (int k = 0; k < shown.size(); k++) {
			int i = shown.get(k);
			var s = seats.get(i);
			int cx = x + (k % cols) * cw, cy = y + (k / cols) * 10;
			int dot = i == state.you() ? GOLD
					: s.kind() == 1 ? LIGHT : 0xFF8A8A8A;
			g.fill(cx, cy + 2, cx + 4, cy + 6, dot);
			String chips = shortNum(s.chips());
			boolean tick = s.ready() && state.phase() == 1;
			// Room for the name leaves space for the dot, the chip count and, when shown, the
			// tick; names are never cut below 6 pixels.
			int room = cw - 10 - font.width(chips) - (tick ? 8 : 2);
			String name = font.plainSubstrByWidth(s.name(), Math.max(6, room));
			g.drawString(font, name, cx + 6, cy, i == state.you() ? GOLD : LIGHT, false);
			g.drawString(font, chips, cx + cw - 4 - font.width(chips) - (tick ? 7 : 0), cy, DIM, false);
			if (tick)
				g.drawString(font, "\u2714", cx + cw - 9, cy, WIN, false);
		}
	}

	/** The betting screen: board, recent results, chip rack and the five buttons. */
	private void board(GuiGraphics g, int mouseX, int mouseY, long now, float partial) {
		int[] v = values();
		// board width follows the screen size; if the button row would get too narrow the buttons
		// move to a second row and the board shrinks to make room
		int histW = 24, pad = 8, header = 22;
		// 808 by 504 are the board units used by RouletteBoard.box, so screenBox divides by the
		// same numbers to map boxes onto the drawn texture.
		double ratio = 808.0 / 504; // layout aspect in board units
		// Board width is clamped to 160..300 and also limited by screen width and by the height
		// left after the header and controls.
		bw = Math.max(160, Math.min(300, Math.min(width - 96, (int) ((height - 110) * ratio))));
		// 132 is the rack width (six 22-pixel slots) and 6 the gap after it; if each of the five
		// buttons would get under 34 pixels they wrap to a second row.
		boolean twoRows = (bw + pad + histW - 132 - 6 - 12) / BUTTONS.length < 34;
		if (twoRows)
			bw = Math.max(160, Math.min(300, Math.min(width - 96, (int) ((height - 130) * ratio))));
		bh = (int) Math.round(bw / ratio);
		int controls = twoRows ? 46 : 26;
		int pw = bw + pad * 3 + histW, ph = header + bh + controls + pad * 2;
		int px = (width - pw) / 2, py = height - ph - 4;

		bx = px + pad;
		by = py + header;

		// seat list above the panel, four per row
		int seatRows = 0;
		for (var sv : state.seats())
			seatRows += sv.kind() != 0 ? 1 : 0;
		// Seat rows use ceiling division by four, matching the four columns passed to seatsList,
		// so the list ends just above the panel.
		seatsList(g, px + 3, py - 4 - ((seatRows + 3) / 4) * 10, pw - 6, 4);

		// frame
		g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, PANEL_EDGE);
		g.fill(px, py, px + pw, py + ph, PANEL);
		frame(g, px + 2, py + 2, px + pw - 2, py + ph - 2, GOLD_D);

		// header: title, clock, your bank
		g.drawString(font, title, px + 8, py + 7, GOLD, false);
		var me = me();
		// Remaining ticks include the partial tick so the bar moves smoothly between game ticks;
		// it never goes below zero.
		double left = Math.max(0, state.betTicks()
				- ((now - state.phaseStart()) + partial));
		// Ticks turn into seconds at 20 per second, rounded up, so 21 ticks left shows 2 seconds
		// and only zero shows 0.
		int secs = (int) Math.ceil(left / 20.0);
		// chips and stake on the right; the countdown turns red in the last five seconds
		var satori = me == null ? Component.empty() : Component.translatable(P + "chips", fmt(me.chips()), fmt(me.staked()));
		var clokk = Component.translatable(P + "closes", secs);
		int tw = Math.max(30, pw / 4);
		// if the header does not fit, fall back to short forms
		if (font.width(title) + 10 + tw + 5 + font.width(clokk) + 10 + font.width(satori) > pw - 16) {
			satori = me == null ? Component.empty()
					: Component.literal(shortNum(me.chips()) + " / " + shortNum(me.staked()));
			clokk = Component.literal(secs + "s");
		}
		int tx = px + 8 + font.width(title) + 10;
		// Math.max(1, ...) keeps the fraction finite when the betting window length is zero.
		float frac = (float) Mth.clamp(left / Math.max(1, state.betTicks()), 0.0, 1.0);
		g.fill(tx, py + 9, tx + tw, py + 13, 0xFF2A2018);
		g.fill(tx, py + 9, tx + (int) (tw * frac), py + 13, secs <= 5 ? 0xFFE06050 : GOLD);
		g.drawString(font, clokk, tx + tw + 5, py + 7, secs <= 5 ? 0xFFE06050 : LIGHT, false);
		g.drawString(font, satori, px + pw - 8 - font.width(satori), py + 7, LIGHT, false);

		// the layout texture
		g.blit(LAYOUT, bx, by, bw, bh, 0, 0, LAYOUT_W, LAYOUT_H, LAYOUT_W, LAYOUT_H);

		// hover target: dim fill over the whole cell, bright frame
		int hover = spotAt(mouseX, mouseY);
		if (hover >= 0 && betting()) {
			int[] b = screenBox(hover);
			g.fill(b[0], b[1], b[2], b[3], 0x50FFFFFF);
			frame(g, b[0], b[1], b[2], b[3], GOLD);
		}

		// frame the last winning number on the board
		if (state.result() >= 0 && !state.history().isEmpty()) {
			int[] b = screenBox(state.history().get(0));
			frame(g, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 0x90FFFFFF);
		}

		// chips already placed, summed per seat and spot, in the highest denomination's colour
		stacks(g, v);

		// recent results, newest on top
		int hx = bx + bw + pad, hy = by;
		g.drawCenteredString(font, Component.translatable(P + "recent"), hx + histW / 2, hy - 10, DIM);
		// Result cells are a twelfth of the board height, held between 10 and 14 pixels.
		int cell = Math.max(10, Math.min(14, bh / 12));
		// Only as many results are listed as fit in the board height; older entries past that are
		// not drawn.
		for (int i = 0; i < state.history().size() && (i + 1) * cell <= bh; i++) {
			int n = state.history().get(i);
			int y = hy + i * cell;
			int col = n == 0 ? GREEN : Roulette.red(n) ? RED : BLACK;
			g.fill(hx + 2, y, hx + histW - 2, y + cell - 1, col);
			if (i == 0) frame(g, hx + 1, y - 1, hx + histW - 1, y + cell, GOLD);
			g.drawCenteredString(font, String.valueOf(n), hx + histW / 2, y + (cell - 8) / 2, LIGHT);
		}

		// the rack: round chips, the selected one raised and ringed
		int cy = by + bh + pad;
		for (int i = 0; i < 6; i++) {
			int cx = bx + i * 22;
			chipBoxes[i] = new int[]{cx, cy, cx + 20, cy + 20};
			boolean can = me != null && me.chips() >= v[i];
			drawChip(g, cx + 10, cy + 10 - (i == chip ? 2 : 0), 9, i, can ? 1f : 0.45f);
			if (i == chip) ring(g, cx + 10, cy + 8, 10, GOLD);
			// value label on the chip face
			String label = shortNum(v[i]);
			g.pose().pushPose();
			g.pose().translate(cx + 10, cy + 7 - (i == chip ? 2 : 0), 0);
			g.pose().scale(0.6f, 0.6f, 1);
			g.drawCenteredString(font, label, 0, 0, 0xFFFFFFFF);
			g.pose().popPose();
		}

		// the buttons: beside the rack, or on a second row below it when the board is narrow
		int bxs = twoRows ? bx : bx + 132 + 6;
		int bwAll = bx + bw + pad + histW - bxs;
		int each = (bwAll - (BUTTONS.length - 1) * 3) / BUTTONS.length;
		if (twoRows) cy += 22;
		for (int i = 0; i < BUTTONS.length; i++) {
			int x0 = bxs + i * (each + 3);
			buttons[i] = new int[]{x0, cy + 2, x0 + each, cy + 18};
			boolean over = in(mouseX, mouseY, buttons[i]);
			boolean on = i == 3 && me != null && me.ready(); // spin uses its "_on" label once ready
			int bg = on ? 0xFF2E6A3A : over ? 0xFF4A3820 : 0xFF2A2018;
			g.fill(x0, cy + 2, x0 + each, cy + 18, bg);
			frame(g, x0, cy + 2, x0 + each, cy + 18, over || on ? GOLD : GOLD_D);
			var label = Component.translatable(P + "button." + BUTTONS[i] + (on ? "_on" : ""));
			g.drawCenteredString(font, label, x0 + each / 2, cy + 6, over || on ? GOLD : LIGHT);
		}

		// tooltips: what the spot is, what it pays, and your own stake on it
		if (hover >= 0) {
			var tip = new java.util.ArrayList<Component>();
			tip.add(spotName(hover));
			tip.add(Component.translatable(P + "pays", Roulette.pays(hover)).withStyle(ChatFormatting.GRAY));
			long mine = myStakeOn(hover, v);
			if (mine > 0)
				tip.add(Component.translatable(P + "your_bet", fmt(mine), fmt(mine * (1 + Roulette.pays(hover))))
						.withStyle(ChatFormatting.GOLD));
			g.renderComponentTooltip(font, tip, mouseX, mouseY);
		}
	}

	// per-seat offsets so other players' stacks on the same spot don't sit on top of each other
	private static final float[] SEAT_DX = {-1, 0, 1, -1, 0, 1, 1, 1};
	private static final float[] SEAT_DY = {-1, -1, -1, 1, 1, 1, -0.4f, 0.4f};

	/** Sums the placed chips per seat and spot and draws one stack for each. */
	private void stacks(GuiGraphics g, int[] v) {
		java.util.List<Integer> bets = state.bets();
		java.util.List<long[]> stacks = new java.util.ArrayList<>(); // seat, spot, total, top denom
		// Bets arrive as a flat list of quadruples (seat, spot, denomination index, count); a
		// trailing partial group is ignored by the i + 3 bound.
		for (int i = 0; i + 3 < bets.size(); i += 4) {
			int seat = bets.get(i), spot = bets.get(i + 1), c = bets.get(i + 2), n = bets.get(i + 3);
			// Denomination indices outside the six-chip rack are skipped so v[c] and the chip
			// colour tables are never indexed out of range.
			if (c < 0 || c >= 6) continue;
			long[] s = null;
			for (var x : stacks) if (x[0] == seat && x[1] == spot) { s = x; break; }
			if (s == null) { s = new long[]{seat, spot, 0, c}; stacks.add(s); }
			s[2] += (long) n * v[c];
			// The stack keeps the colour of the most valuable denomination seen for that seat and
			// spot, compared by value rather than by index.
			if (v[c] > v[(int) s[3]]) s[3] = c;
		}
		// One board cell is taken as a fourteenth of the width and a fifth of the height; stack
		// radius and seat offsets scale from these.
		float cw = bw / 14f, ch = bh / 5f;
		// Pass 0 draws only other seats and pass 1 only your own, so your labelled stacks are
		// painted last and stay readable.
		for (int pass = 0; pass < 2; pass++) // other seats first, so your own totals draw on top
		for (long[] s : stacks) {
			boolean mine = s[0] == state.you();
			if (mine != (pass == 1)) continue;
			double[] c = RouletteBoard.centre((int) s[1]);
			int seat = (int) s[0];
			// floorMod keeps any seat number, even a negative one, inside the eight offset slots;
			// seats eight apart share an offset.
			float ox = mine ? 0 : SEAT_DX[Math.floorMod(seat, 8)] * cw * 0.28f;
			float oy = mine ? 0 : SEAT_DY[Math.floorMod(seat, 8)] * ch * 0.22f;
			int x = bx + (int) (c[0] * bw + ox), y = by + (int) (c[1] * bh + oy);
			int r = Math.max(3, (int) (cw * (mine ? 0.36f : 0.24f)));
			drawChip(g, x, y, r, (int) s[3], mine ? 1f : 0.7f);
			if (mine) {
				String label = shortNum(s[2]);
				g.pose().pushPose();
				g.pose().translate(x, y - 2, 0);
				g.pose().scale(0.55f, 0.55f, 1);
				g.drawCenteredString(font, label, 0, 0, 0xFFFFFFFF);
				g.pose().popPose();
			}
		}
	}

	/** Top banner: "no more bets" while the wheel spins, then the result and your outcome. */
	private void banner(GuiGraphics g, long now, float partial) {
		double t = (now - state.phaseStart()) + partial;
		int cx = width / 2, y = 8;
		var me = me();
		if (state.phase() == 2
				&& t < 176) {
			var line = Component.translatable(P + "no_more_bets");
			int w = font.width(line) + 24;
			g.fill(cx - w / 2, y, cx + w / 2, y + 16, PANEL);
			frame(g, cx - w / 2, y, cx + w / 2, y + 16, GOLD_D);
			g.drawCenteredString(font, line, cx, y + 4, GOLD);
			if (me != null && me.staked() > 0)
				g.drawCenteredString(font,
						Component.translatable(P + "riding", fmt(me.staked())), cx, y + 20, LIGHT);
			return;
		}
		int n = state.result();
		if (n < 0) return;

		// the winning number in a coloured square
		float pop = (float) Mth.clamp((t - 176.0) / 6.0, 0, 1); // lands with the ball
		if (state.phase() == 3)
			pop = (float) Mth.clamp(t / 6.0, 0, 1); // in the settle phase the pop counts from its start
		int col = n == 0 ? GREEN : Roulette.red(n) ? RED : BLACK;
		int s = 28;
		g.pose().pushPose();
		g.pose().translate(cx, y + s / 2f + 2, 0);
		// ease-out scale with a small overshoot while popping in
		float k = 0.6f + 0.4f * (1 - (1 - pop) * (1 - pop)) + (pop < 1 ? 0.15f * Mth.sin(pop * (float) Math.PI) : 0);
		g.pose().scale(k, k, 1);
		g.fill(-s / 2 - 2, -s / 2 - 2, s / 2 + 2, s / 2 + 2, GOLD);
		g.fill(-s / 2, -s / 2, s / 2, s / 2, col);
		g.pose().scale(2, 2, 1);
		g.drawCenteredString(font, String.valueOf(n), 0, -4, LIGHT);
		g.pose().popPose();
		Component name = Component.translatable(P + "number." + (n == 0 ? "green" : Roulette.red(n) ? "red" : "black"), n);
		g.drawCenteredString(font, name, cx, y + s + 8, LIGHT);

		// your outcome
		if (me != null) {
			Component line = me.won() > 0
					? Component.translatable(P + "you_won", fmt(me.won()))
					: me.staked() > 0 ? Component.translatable(P + "you_lost") : Component.empty();
			g.drawCenteredString(font, line, cx, y + s + 20,
					me.won() > 0 ? WIN : DIM);
		}
	}

	private int spotAt(double mx, double my) {
		// Points outside the drawn board, or before any layout has been computed, give -1 so
		// clicks fall through to the rack and buttons.
		if (bw <= 0 || mx < bx || my < by || mx >= bx + bw || my >= by + bh) return -1;
		return RouletteBoard.spotAt((mx - bx) / bw, (my - by) / bh);
	}

	private int[] screenBox(int spot) {
		int[] b = RouletteBoard.box(spot);
		return new int[]{bx + b[0] * bw / 808, by + b[1] * bh / 504,
				bx + b[2] * bw / 808, by + b[3] * bh / 504};
	}

	private net.minecraft.network.chat.Component spotName(int spot) {
		// Spots 0..36 are the single numbers and are named by colour; higher spots use a
		// translation key from Roulette.spotKey.
		if (spot <= 36)
			return Component.translatable(P + "number." + (spot == 0 ? "green" : Roulette.red(spot) ? "red" : "black"), spot);
		return Component.translatable(P + "spot." + Roulette.spotKey(spot));
	}

	private long myStakeOn(int spot, int[] v) {
		long sum = 0;
		java.util.List<Integer> bets = state.bets();
		for (int i = 0; i + 3 < bets.size(); i += 4) {
			int c = bets.get(i + 2);
			if (bets.get(i) == state.you() && bets.get(i + 1) == spot && c >= 0 && c < v.length)
				sum += (long) bets.get(i + 3) * v[c];
		}
		return sum;
	}

	private int cheapestAffordable() {
		int[] v = values();
		int best = 0;
		// Picks the lowest value, not the first index, so the default chip stays right even if the
		// table reorders its values.
		for (int i = 0; i < v.length; i++) if (v[i] < v[best]) best = i; // lowest denomination
		return best;
	}

	// ---- input ----

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (betting()) {
			int spot = spotAt(mx, my);
			if (spot >= 0) {
				if (button == 0) send(0, spot, chip);
				else if (button == 1) takeOne(spot);
				return true;
			}
			// Spot clicks are tested first, so a rack or button box overlapping the board never
			// takes a click meant for a spot.
			for (int i = 0; i < 6; i++)
				if (button == 0 && in(mx, my, chipBoxes[i])) { chip = i; chipPicked = true; click(); return true; }
			for (int i = 0; i < BUTTONS.length; i++)
				if (button == 0 && in(mx, my, buttons[i])) { press(i); return true; }
		}
		return super.mouseClicked(mx, my, button);
	}

	private void takeOne(int spot) {
		send(1, spot, 0);
		click();
	}

	private void press(int i) {
		click();
		switch (BUTTONS[i]) {
			case "undo" -> send(1, -1, 0);
			case "clear" -> send(2, 0, 0);
			case "rebet" -> send(3, 0, 0);
			case "spin" -> {
				// Spin toggles readiness: action 4 carries 0 when already ready and 1 otherwise.
				send(4, me() != null && me().ready() ? 0 : 1, 0);
			}
			case "leave" -> {
				// The leave action is sent before the screen closes itself, so closing does not
				// wait for the server to unseat us.
				send(5, 0, 0);
				onClose();
			}
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double dx, double dy) {
		if (betting() && dy != 0) {
			// Scrolling wraps round the six chips in both directions, e.g. scrolling down from
			// chip 0 selects chip 5.
			chip = Math.floorMod(chip + (dy > 0 ? 1 : -1), 6);
			chipPicked = true;
			return true;
		}
		return super.mouseScrolled(mx, my, dx, dy);
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		if (betting()) {
			// Keys 1 to 6 map to chip indices 0 to 5 through their consecutive GLFW codes.
			if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_6) {
				chip = key - GLFW.GLFW_KEY_1;
				chipPicked = true;
				click();
				return true;
			}
			switch (key) {
				case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_BACKSPACE -> {
					press(0);
					return true;
				}
				case GLFW.GLFW_KEY_C -> {
					press(1);
					return true;
				}
				case GLFW.GLFW_KEY_R -> {
					press(2);
					return true;
				}
				case GLFW.GLFW_KEY_SPACE -> {
					press(3);
					return true;
				}
				default -> { }
			}
		}
		return super.keyPressed(key, scan, mods);
	}

	// ---- drawing helpers ----

	/** A chip with edges: rim, face, six stripes, and a spot in the middle. */
	private static void drawChip(GuiGraphics g, int cx, int cy, int r, int i, float k) {
		int face = shade(ChipValues.FACE[i], k);
		int stripe = shade(ChipValues.STRIPE[i], k);
		disc(g, cx, cy + 1, r, 0x80000000); // drop shadow
		disc(g, cx, cy, r, 0xFF000000);
		disc(g, cx, cy, r - 1, face);
		for (int j = 0; j < 6; j++) {
			double a = j * Math.PI / 3;
			int sx = cx + (int) Math.round(Math.cos(a) * (r - 2));
			int sy = cy + (int) Math.round(Math.sin(a) * (r - 2));
			int h = Math.max(1, r / 5);
			g.fill(sx - h, sy - h, sx + h, sy + h, stripe);
		}
		// The centre spot is drawn only for radius 5 or more; below that it would cover the
		// stripes.
		if (r >= 5) disc(g, cx, cy, Math.max(2, r * 5 / 9), shade(mix(face, stripe), 1f));
	}

	private static void disc(GuiGraphics g, int cx, int cy, int r, int argb) {
		for (int dy = -r; dy <= r; dy++) {
			// Adding r * 0.6 under the root widens each row slightly, so small discs look round
			// instead of diamond shaped.
			int w = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy + r * 0.6)));
			g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, argb);
		}
	}

	private static void ring(GuiGraphics g, int cx, int cy, int r, int argb) {
		for (int j = 0; j < 48; j++) {
			double a = j * Math.PI * 2 / 48;
			int x = cx + (int) Math.round(Math.cos(a) * r);
			int y = cy + (int) Math.round(Math.sin(a) * r);
			g.fill(x, y, x + 1, y + 1, argb);
		}
	}

	private static int shade(int argb, float k) {
		int r = (int) (((argb >> 16) & 0xFF) * k);
		int gn = (int) (((argb >> 8) & 0xFF) * k);
		int b = (int) ((argb & 0xFF) * k);
		// Alpha is kept as is; only the colour channels are scaled, so a factor of 0.45 darkens a
		// chip without making it transparent.
		return (argb & 0xFF000000) | (r << 16) | (gn << 8) | b;
	}

	private static int mix(int a, int b) {
		// Each channel is two parts a to one part b, so mixing 0x30 with 0x90 gives 0x50; the
		// result is always opaque.
		return 0xFF000000
				| ((((a >> 16) & 0xFF) * 2 + ((b >> 16) & 0xFF)) / 3) << 16
				| ((((a >> 8) & 0xFF) * 2 + ((b >> 8) & 0xFF)) / 3) << 8
				| (((a & 0xFF) * 2 + (b & 0xFF)) / 3);
	}

	private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
		g.fill(x0, y0, x1, y0 + 1, c);
		g.fill(x0, y1 - 1, x1, y1, c);
		g.fill(x0, y0, x0 + 1, y1, c);
		g.fill(x1 - 1, y0, x1, y1, c);
	}

	private static boolean in(double mx, double my, int[] b) {
		return b != null && mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3];
	}

	private static String fmt(long n) {
		return String.format(java.util.Locale.ROOT, "%,d", n);
	}

	/** 10000 -> "10k", 1500 -> "1.5k": short enough for a chip face. */
	private static String shortNum(long n) {
		// One decimal is kept by truncating, not rounding: 1,250,000 shows as "1.2M" and 1,999 as
		// "1.9k".
		if (n >= 1_000_000) return (n / 100_000) / 10.0 + "M";
		if (n >= 10_000) return n / 1000 + "k";
		if (n >= 1_000) return (n / 100) / 10.0 + "k";
		return String.valueOf(n);
	}
}
