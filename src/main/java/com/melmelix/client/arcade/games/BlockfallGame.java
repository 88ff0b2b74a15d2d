package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;

import java.util.Locale;

/**
 * Blockfall: falling four-block pieces on a 10 by 20 well. Full rows clear; the pieces fall
 * faster every ten rows. LEFT/RIGHT move, UP or A turns, DOWN drops softly, B drops at once.
 */
public class BlockfallGame implements ArcadeGame {

	private static final int COLS = 10, ROWS = 20;
	private static final int CELL = 11;
	/** The well's top-left corner on the 224 by 256 canvas. */
	private static final int WX = 12, WY = 24;

	/** The seven pieces, each as four (x, y) cells in its spawn turn. */
	private static final int[][][] PIECES = {
			{{0, 1}, {1, 1}, {2, 1}, {3, 1}},   // I
			{{0, 0}, {1, 0}, {0, 1}, {1, 1}},   // O
			{{1, 0}, {0, 1}, {1, 1}, {2, 1}},   // T
			{{1, 0}, {2, 0}, {0, 1}, {1, 1}},   // S
			{{0, 0}, {1, 0}, {1, 1}, {2, 1}},   // Z
			{{0, 0}, {0, 1}, {1, 1}, {2, 1}},   // J
			{{2, 0}, {0, 1}, {1, 1}, {2, 1}}};  // L
	private static final int[] COLOURS = {
			0xFF2EC4D6, 0xFFF2D13A, 0xFF9A4CE0, 0xFF4CD860, 0xFFE0482E, 0xFF3A6AD0, 0xFFF0A030};
	/** Points for one to four rows at once, times the level plus one. */
	private static final int[] LINE_POINTS = {0, 40, 100, 300, 1200};

	/** The settled cells: 0 empty, else the piece index plus one. */
	private final int[][] well = new int[ROWS][COLS];
	private int[][] cells;
	private int piece, next;
	private int px, py;
	private int fallTimer;
	private int moveDelay;
	private int lines, level, score;
	/** Ticks left of the row-clear flash, and the rows being cleared. */
	private int clearTimer;
	private boolean[] clearing = new boolean[ROWS];
	private boolean over;

	@Override
	public void start(ArcadeContext ctx) {
		for (int[] row : well) java.util.Arrays.fill(row, 0);
		lines = 0;
		level = 0;
		score = 0;
		clearTimer = 0;
		over = false;
		next = ctx.random().nextInt(PIECES.length);
		spawn(ctx);
	}

	private void spawn(ArcadeContext ctx) {
		piece = next;
		next = ctx.random().nextInt(PIECES.length);
		cells = copy(PIECES[piece]);
		px = 3;
		py = 0;
		fallTimer = 0;
		// A new piece that already overlaps the stack ends the game.
		if (!fits(cells, px, py)) {
			over = true;
			ctx.sfx(Chiptune.Inst.BIT, 40, 0.6f);
		}
	}

	private static int[][] copy(int[][] src) {
		int[][] out = new int[src.length][];
		for (int i = 0; i < src.length; i++) out[i] = src[i].clone();
		return out;
	}

	private boolean fits(int[][] shape, int ox, int oy) {
		for (int[] c : shape) {
			int x = ox + c[0], y = oy + c[1];
			if (x < 0 || x >= COLS || y >= ROWS) return false;
			if (y >= 0 && well[y][x] != 0) return false;
		}
		return true;
	}

	/** Turns the piece clockwise about its 3 by 3 box (4 by 4 for the I); O does not turn. */
	private void turn(ArcadeContext ctx) {
		if (piece == 1) return;
		int size = piece == 0 ? 4 : 3;
		int[][] turned = new int[4][];
		for (int i = 0; i < 4; i++) turned[i] = new int[]{size - 1 - cells[i][1], cells[i][0]};
		// Tries in place, then one step either side, so a piece against a wall can still turn.
		for (int kick : new int[]{0, -1, 1, -2, 2}) {
			if (fits(turned, px + kick, py)) {
				cells = turned;
				px += kick;
				ctx.sfx(Chiptune.Inst.BIT, 72, 0.25f);
				return;
			}
		}
	}

	/** Ticks per row at the current level: 30 at level 0, down to 2. */
	private int speed() {
		return Math.max(2, 30 - level * 3);
	}

	@Override
	public void tick(ArcadeContext ctx) {
		if (over) return;
		if (clearTimer > 0) {
			if (--clearTimer == 0) collapse(ctx);
			return;
		}
		int dx = 0;
		if (ctx.pressed(ArcadeContext.Btn.LEFT)) { dx = -1; moveDelay = 8; }
		else if (ctx.pressed(ArcadeContext.Btn.RIGHT)) { dx = 1; moveDelay = 8; }
		else if (ctx.held(ArcadeContext.Btn.LEFT) || ctx.held(ArcadeContext.Btn.RIGHT)) {
			// Held keys repeat every 2 ticks after an 8-tick wait.
			if (--moveDelay <= 0) {
				dx = ctx.held(ArcadeContext.Btn.LEFT) ? -1 : 1;
				moveDelay = 2;
			}
		}
		if (dx != 0 && fits(cells, px + dx, py)) px += dx;
		if (ctx.pressed(ArcadeContext.Btn.UP) || ctx.pressed(ArcadeContext.Btn.A)) turn(ctx);
		if (ctx.pressed(ArcadeContext.Btn.B)) {
			int dropped = 0;
			while (fits(cells, px, py + 1)) { py++; dropped++; }
			score += dropped * 2;
			lock(ctx);
			return;
		}
		boolean soft = ctx.held(ArcadeContext.Btn.DOWN);
		if (++fallTimer >= (soft ? Math.min(2, speed()) : speed())) {
			fallTimer = 0;
			if (fits(cells, px, py + 1)) {
				py++;
				if (soft) score++;
			} else {
				lock(ctx);
			}
		}
	}

	/** Settles the piece, marks full rows for clearing, and brings the next piece. */
	private void lock(ArcadeContext ctx) {
		for (int[] c : cells) {
			int y = py + c[1];
			// A piece settling above the top ends the game.
			if (y < 0) { over = true; return; }
			well[y][px + c[0]] = piece + 1;
		}
		int full = 0;
		for (int y = 0; y < ROWS; y++) {
			boolean all = true;
			for (int x = 0; x < COLS && all; x++) all = well[y][x] != 0;
			clearing[y] = all;
			if (all) full++;
		}
		if (full > 0) {
			score += LINE_POINTS[full] * (level + 1);
			lines += full;
			level = lines / 10;
			clearTimer = 12;
			ctx.sfx(Chiptune.Inst.PLING, 67 + full * 2, 0.5f);
		} else {
			ctx.sfx(Chiptune.Inst.BIT, 48, 0.3f);
			spawn(ctx);
		}
	}

	/** Drops the rows above each cleared row, then brings the next piece. */
	private void collapse(ArcadeContext ctx) {
		int to = ROWS - 1;
		for (int y = ROWS - 1; y >= 0; y--) {
			if (clearing[y]) continue;
			if (to != y) well[to] = well[y].clone();
			to--;
		}
		for (; to >= 0; to--) well[to] = new int[COLS];
		java.util.Arrays.fill(clearing, false);
		spawn(ctx);
	}

	private void cell(ArcadeCanvas c, int x, int y, int colour) {
		int sx = WX + x * CELL, sy = WY + y * CELL;
		c.rect(sx, sy, CELL - 1, CELL - 1, colour);
		// A lighter top edge gives each block a bevel.
		c.rect(sx, sy, CELL - 1, 2, 0x40FFFFFF);
	}

	private void frame(ArcadeCanvas c) {
		c.rect(WX - 2, WY - 2, COLS * CELL + 3, ROWS * CELL + 3, 0xFF7A3CFF);
		c.rect(WX, WY, COLS * CELL - 1, ROWS * CELL - 1, 0xFF0A0A18);
	}

	@Override
	public void render(ArcadeCanvas c, float partialTick) {
		frame(c);
		c.batch(() -> {
			for (int y = 0; y < ROWS; y++) {
				for (int x = 0; x < COLS; x++) {
					if (well[y][x] == 0) continue;
					// Rows being cleared blink white.
					int col = clearing[y] && (clearTimer / 3) % 2 == 0 ? 0xFFFFFFFF : COLOURS[well[y][x] - 1];
					cell(c, x, y, col);
				}
			}
			if (!over && clearTimer == 0 && cells != null) {
				for (int[] k : cells) if (py + k[1] >= 0) cell(c, px + k[0], py + k[1], COLOURS[piece]);
			}
		});
		int side = WX + COLS * CELL + 12;
		c.text("SCORE", side, WY, 0xFF8A86A0);
		c.text(String.format(Locale.ROOT, "%06d", score), side, WY + 10, 0xFFFFFFFF);
		c.text("LINES", side, WY + 28, 0xFF8A86A0);
		c.text(Integer.toString(lines), side, WY + 38, 0xFFFFFFFF);
		c.text("LEVEL", side, WY + 56, 0xFF8A86A0);
		c.text(Integer.toString(level), side, WY + 66, 0xFFFFFFFF);
		c.text("NEXT", side, WY + 84, 0xFF8A86A0);
		for (int[] k : PIECES[next]) {
			c.rect(side + k[0] * 8, WY + 96 + k[1] * 8, 7, 7, COLOURS[next]);
		}
		c.textBig("BLOCKFALL", width() / 2, 6, 0xFF2EC4D6, 1);
	}

	@Override
	public void renderAttract(ArcadeCanvas c, long frame) {
		frame(c);
		// A piece of each kind tumbling down the well in turn.
		int k = (int) (frame / 60 % PIECES.length);
		int y = (int) (frame % 60) * (ROWS - 2) / 60;
		for (int[] cell : PIECES[k]) cell(c, 3 + cell[0], y + cell[1], COLOURS[k]);
		c.textBig("BLOCKFALL", width() / 2, 6, 0xFF2EC4D6, 1);
	}

	@Override
	public boolean isOver() {
		return over;
	}

	@Override
	public int score() {
		return score;
	}
}
