package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.ArcadeVersusGame;
import com.melmelix.client.arcade.Chiptune;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PaddleBallGame implements ArcadeGame, ArcadeVersusGame {

	private static final int W = 256;
	private static final int H = 192;
	private static final int PW = 4, PH = 24;
	private static final int BALL = 4;
	private static final int POINTS = 7;
	private static final int TOP = 16;    // playfield top
	private static final int BOTTOM = 188;
	private static final int PLAYER_X = 14;
	/**
	 * Mirrors the player paddle on the right edge: 256 - 14 - 4 = 238.
	 */
	private static final int CPU_X = W - PLAYER_X - PW;

	private double py;
	private double cy;
	private double bx, by, vx, vy;
	private double speed;

	private int playerPts, cpuPts, match, score;
	private int serveTimer, serveDir;
	private int flash;          // point-scored sparkle
	private int bannerTimer;    // MATCH N intro
	private double cpuAim;
	private double cpuError;    // this volley's tracking slop
	private boolean over;
	private boolean lostMatch;
	private int overTimer;

	private boolean versus;
	/**
	 * 1 is the guest, on the right paddle; in single-player this stays 0.
	 */
	private int side;                         // 0 host (left paddle)
	/**
	 * -1 means no winner yet, and it is also what winner() reports outside versus.
	 */
	private int vsWinner = -1;
	private String leftName = "", rightName = "";

	@Override
	public int width() {
		return W;
	}

	@Override
	public int height() {
		return H;
	}

	@Override
	public void start(ArcadeContext ctx) {
		versus = false;
		side = 0;
		match = 1;
		score = 0;
		lostMatch = false;
		over = false;
		newMatch(ctx);
	}

	private void newMatch(ArcadeContext ctx) {
		cpuPts = 0;
		playerPts = 0;
		py = cy = 90.0;
		bannerTimer = 120;
		serve(ctx, -1);
	}

	private void serve(ArcadeContext ctx, int dir) {
		bx = W / 2.0 - BALL / 2.0;
		by = 100.0;
		serveDir = dir;
		// The ball sits still for 60 ticks before launch and blinks meanwhile.
		serveTimer = 60;
		// Each match serves a bit faster.
		speed = 2.3 + match * 0.1;
		vx = vy = 0;
		cpuError = 0;
	}

	/** The CPU grows sharper each match AND each point you win this match. */
	private double skill() {
		// Example: match 2 with 3 player points gives 1 + 1.05 = 2.05.
		return (match - 1) + playerPts * 0.35;
	}

	private double cpuSpeed() {
		// At skill 2.05 this is 1.5 + 0.615 ≈ 2.1 px per tick; the 4.4 cap takes over from skill ≈
		// 9.7.
		return Math.min(4.4, 1.5 + skill() * 0.3);
	}

	/** How early the CPU starts tracking before the ball reaches its paddle. */
	private double reactX() {
		// At skill 0 this is 128, the court centre; the 0.08 floor (≈20 px) takes over from skill
		// 7.
		return W * Math.max(0.08, 0.5 - skill() * 0.06);
	}

	@Override
	public void tick(ArcadeContext ctx) {
		if (flash > 0) flash--;
		if (bannerTimer > 0) bannerTimer--;

		if (lostMatch) {
			// Holds the final frame for 90 ticks before the game reports over.
			if (++overTimer > 90) over = true;
			return;
		}

		double move = 0;
		if (ctx.held(ArcadeContext.Btn.UP)) move -= 3.2;
		if (ctx.held(ArcadeContext.Btn.DOWN)) move += 3.2;
		// Keeps the paddle top in [16, 164], so the 24 px paddle never leaves the playfield.
		py = clamp(py + move, TOP, BOTTOM - PH);

		// Serve pause between points.
		if (serveTimer > 0) {
			if (--serveTimer == 0) {
				// A fresh random launch angle per serve, kept shallow (±25°).
				double a = (ctx.random().nextDouble() - 0.5) * 0.9; // ±0.45 rad ≈ ±25°
				vx = Math.cos(a) * speed * serveDir;   // toward serveDir, angled
				vy = Math.sin(a) * speed;
				aim(ctx); // compute trajectory
			}
			// During the serve pause the CPU recentres while the versus guest can still move.
			if (versus) p2Paddle(ctx); else cpuTrack(90.0);
			return;
		}

		// Sub-steps keep each move at most 2 px, so the 4 px ball cannot skip past a 4 px paddle;
		// at speed 6.5 that is 4 steps of about 1.6 px. With zero velocity there are no steps.
		int steps = (int) Math.ceil(Math.max(Math.abs(vx), Math.abs(vy)) / 2.0);
		for (int i = 0; i < steps; i++) {
			bx += vx / steps;
			by += vy / steps;

			if (by < TOP) {
				by = TOP;
				vy = Math.abs(vy);
				ctx.sfx(Chiptune.Inst.BIT, 60, 0.35f);
			} else if (by > BOTTOM - BALL) {
				by = BOTTOM - BALL;
				vy = -Math.abs(vy);
				ctx.sfx(Chiptune.Inst.BIT, 60, 0.35f);
			}

			if (vx < 0 && bx <= PLAYER_X + PW && bx >= PLAYER_X - 4
					&& by + BALL >= py && by <= py + PH) {
				bounce(ctx, py, 1);
				// Pushes the ball out of the paddle, so the next sub-step cannot bounce it again.
				bx = PLAYER_X + PW;
			} else if (vx > 0 && bx + BALL >= CPU_X && bx <= CPU_X + PW
					&& by + BALL >= cy && by <= cy + PH) {
				bounce(ctx, cy, -1);
				bx = CPU_X - BALL;
			}
		}

		// For the CPU, 12 is half the paddle height, so the paddle centre meets the predicted
		// crossing plus this volley's error.
		if (versus) p2Paddle(ctx);
		else if (vx > 0 && bx >= reactX()) cpuTrack(cpuAim + cpuError - 12);
		else if (vx > 0) cpuTrack(cy); // coming on, not yet close -> hold line
		else cpuTrack(90.0);           // ball going away -> hang back and centre

		if (bx < -BALL) {
			cpuPts++;
			point(ctx, false);
		} else if (bx > W) {
			playerPts++;
			score += 100;
			point(ctx, true);
		}
	}

	private void p2Paddle(ArcadeContext ctx) {
		double move = 0;
		if (ctx.p2Held(ArcadeContext.Btn.UP)) move -= 3.2;
		if (ctx.p2Held(ArcadeContext.Btn.DOWN)) move += 3.2;
		cy = clamp(cy + move, TOP, BOTTOM - PH);
	}

	private void cpuTrack(double target) {
		// Chase the target at most cpuSpeed() per tick, clamped to the playfield.
		double d = target - cy;
		double s = cpuSpeed();
		cy = clamp(cy + clamp(d, -s, s), TOP, BOTTOM - PH);
	}

	/** Predict where the ball crosses CPU_X, folding in wall bounces, and pick
	 *  this volley's aim error. Only runs while the ball heads to the CPU. */
	private void aim(ArcadeContext ctx) {
		if (vx <= 0) return;
		// Travel time in ticks, ignoring the sub-steps, which cover the same distance per tick.
		double t = (CPU_X - bx) / vx;                 // frames till it reaches CPU_X
		double y = by + vy * t;                       // unfolded travel
		// Triangle-wave fold into [TOP, BOTTOM-BALL] to account for wall bounces.
		double lo = TOP, hi = BOTTOM - BALL, span = hi - lo;
		// Double modulo keeps m in [0, 2*span) even when y is below TOP. With span 168, y = 200
		// gives m = 184, so the crossing is 16 + 336 - 184 = 168.
		double m = (((y - lo) % (2 * span)) + 2 * span) % (2 * span);
		double crossing = lo + (m > span ? 2 * span - m : m);
		// Aim at the ball's centre; tick() offsets by half the paddle.
		cpuAim = crossing + BALL / 2.0;
		// Per-volley tracking slop: wide on early levels, tightening as skill climbs.
		double sloppiness = Math.max(3.0, 18.0 - skill() * 2.5);
		// The error is uniform in ±sloppiness: ±18 px at skill 0, shrinking to the ±3 floor from
		// skill 6.
		cpuError = (ctx.random().nextDouble() - 0.5) * 2 * sloppiness;
	}

	/** Re-angle the return off whichever paddle touched. */
	private void bounce(ArcadeContext ctx, double paddleY, int dir) {
		// A hit 14 px or more from the paddle centre gives the full ±55° angle; a dead-centre hit
		// returns flat.
		double off = ((by + BALL / 2.0) - (paddleY + PH / 2.0)) / 14.0;
		// Each return adds 0.18 speed up to 6.5; serve() resets the speed every point.
		speed = Math.min(6.5, speed + 0.18);
		double a = clamp(off, -1, 1) * Math.toRadians(55);
		vx = Math.cos(a) * speed * dir;
		vy = Math.sin(a) * speed;
		ctx.sfx(Chiptune.Inst.PLING, dir > 0 ? 72 : 67, 0.5f);
		if (dir > 0) aim(ctx); // heading to the CPU: predict its intercept
	}

	private void point(ArcadeContext ctx, boolean mine) {
		flash = 20;
		if (mine) {
			ctx.sfx(Chiptune.Inst.BIT, 76, 0.5f);
			ctx.sfx(Chiptune.Inst.BIT, 83, 0.4f);
		} else {
			ctx.sfx(Chiptune.Inst.BIT, 48, 0.6f);
		}
		// Versus ends at 7 points with no match advance and no score bonus.
		if (versus && (playerPts >= POINTS || cpuPts >= POINTS)) {
			vsWinner = playerPts >= POINTS ? 0 : 1;
			lostMatch = true;
			overTimer = 0;
			ctx.sfx(Chiptune.Inst.CHIME, 84, 0.6f);
			ctx.sfx(Chiptune.Inst.CHIME, 91, 0.6f);
		} else if (playerPts >= POINTS) {
			// The bonus grows with the match number: 1000 after match 1, 2000 after match 2.
			score += 1000 * match;
			match++;
			ctx.sfx(Chiptune.Inst.CHIME, 84, 0.6f);
			ctx.sfx(Chiptune.Inst.CHIME, 91, 0.6f);
			newMatch(ctx);
		} else if (cpuPts >= POINTS) {
			lostMatch = true;
			overTimer = 0;
			ctx.sfx(Chiptune.Inst.DIDGERIDOO, 38, 0.7f);
		} else {
			serve(ctx, mine ? 1 : -1);
		}
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	@Override
	public boolean isOver() {
		return over;
	}

	@Override
	public int score() {
		return score;
	}

	// --- pixel-art digits for the scoreboard ---

	private static final String[] DIGITS = {
			"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001010010010",
			"111101111101111", "111101111001111"
	}; // each is a 3x5 glyph bitmap, row-major, '1' = lit

	private static void digit(ArcadeCanvas c, int d, int x, int y, int px, int color) {
		String s = DIGITS[d];
		for (int i = 0; i < 15; i++) {
			if (s.charAt(i) == '1') c.rect(x + (i % 3) * px, y + (i / 3) * px, px, px, color);
		}
	}

	private void court(ArcadeCanvas c) {
		c.rect(0, TOP - 2, W, 2, 0xFFE8E8E8);
		c.rect(0, BOTTOM, W, 2, 0xFFE8E8E8);
		// Dashed centre line - one batch.
		c.batch(() -> {
			for (int y = TOP + 2; y < BOTTOM; y += 8) {
				c.rect(W / 2 - 1, y, 2, PH / 6, 0xFF9A9A9A);
			}
		});
	}

	@Override
	public void render(ArcadeCanvas c, float partial) {
		court(c);

		// Scoreboard: big pixel-art score per side (steady colour while play
		// continues, flashes only on the scoring moment), plus the header line.
		int col = (flash > 0 && (flash / 4) % 2 == 0) ? 0xFFFFE070 : 0xFFE8E8E8;
		c.batch(() -> {
			// Only one glyph is drawn per side; with POINTS at 7 the cap of 9 is never reached.
			digit(c, Math.min(9, playerPts), W / 2 - 30, 22, 4, col);
			digit(c, Math.min(9, cpuPts), W / 2 + 18, 22, 4, col);
		});
		if (versus) {
			c.text(leftName, 4, 3, side == 0 ? 0xFFFFE070 : 0xFFFFFFFF);
			c.textRight(rightName, W - 4, 3, side == 1 ? 0xFFFFE070 : 0xFFFF7070);
		} else {
			c.text(String.format(java.util.Locale.ROOT, "%06d", score), 4, 3, 0xFFFFFFFF);
			c.textRight("MATCH " + match, W - 4, 3, 0xFF38D27A);
		}

		// Paddles: player white, CPU red; ball white.
		c.rect(PLAYER_X, (int) Math.round(py), PW, PH, 0xFFFFFFFF);
		c.rect(CPU_X, (int) Math.round(cy), PW, PH, 0xFFFF7070);
		// While the serve timer counts down, the ball is hidden on alternate 6-tick spans.
		if (!lostMatch && (serveTimer == 0 || (serveTimer / 6) % 2 == 0)) {
			c.rect((int) Math.round(bx), (int) Math.round(by), BALL, BALL, 0xFFFFFFFF);
		}

		// Intro banner.
		if (bannerTimer > 0) {
			c.textBig(versus ? "VERSUS" : "MATCH " + match, W / 2, 66, 0xFF38D27A, 2);
			c.textCentered("FIRST TO 7", W / 2, 88, 0xFFB0B0C0);
			// Point at YOUR paddle so you know your side before the serve.
			if (versus) {
				int px = side == 0 ? PLAYER_X + PW + 4 : CPU_X - 4;
				String you = "YOU";
				if (side == 0) c.text(you, px, (int) Math.round((side == 0 ? py : cy) + PH / 2.0 - 4), 0xFFFFE070);
				else c.textRight(you, px, (int) Math.round(cy + PH / 2.0 - 4), 0xFFFFE070);
			}
		}
		if (lostMatch && versus) {
			String who = (vsWinner == side) ? "YOU WIN" : "YOU LOSE";
			c.textBig(who, W / 2, 76, vsWinner == side ? 0xFF5CFF6A : 0xFFFF7070, 2);
		} else if (lostMatch) {
			c.textBig("CPU WINS", W / 2, 76, 0xFFFF7070, 2);
		}
	}

	@Override
	public void renderAttract(ArcadeCanvas c, long frame) {
		court(c);
		// Two paddles tracking a lazily bouncing ball.
		double t = frame / 60.0;
		// Triangle wave: x sweeps 236 down to 20 and back, and y sweeps between TOP + 8 and TOP +
		// 160.
		double x = 20 + Math.abs(((t * 90) % 432) - 216);
		double y = TOP + 8 + Math.abs(((t * 70) % 304) - 152);
		c.rect(PLAYER_X, (int) clamp(y - PH / 2.0, TOP, BOTTOM - PH), PW, PH, 0xFFFFFFFF);
		c.rect(CPU_X, (int) clamp(y - PH / 2.0 + 6, TOP, BOTTOM - PH), PW, PH, 0xFFFF7070);
		c.rect((int) x, (int) y, BALL, BALL, 0xFFFFFFFF);
	}

	// ----- versus -----

	private void versusNames(ArcadeContext ctx, boolean host) {
		String me = ctx.myName(), them = ctx.opponentName();
		// Locale.ROOT keeps upper-casing independent of the user's locale.
		leftName = (host ? me : them).toUpperCase(java.util.Locale.ROOT);
		rightName = (host ? them : me).toUpperCase(java.util.Locale.ROOT);
	}

	@Override
	public void startVersus(ArcadeContext ctx) {
		// start() clears versus and side, so these must be set after it.
		start(ctx);
		versus = true;
		side = 0;
		vsWinner = -1;
		versusNames(ctx, true);
	}

	@Override
	public void guestStart(ArcadeContext ctx) {
		start(ctx);
		versus = true;
		side = 1;
		vsWinner = -1;
		versusNames(ctx, false);
	}

	@Override
	public void writeState(DataOutputStream out) throws IOException {
		// Field order and widths must match readState exactly. Points, flash and vsWinner go out
		// as single bytes, and -1 survives because readByte is signed.
		out.writeFloat((float) py);
		out.writeFloat((float) cy);
		out.writeFloat((float) bx);
		out.writeFloat((float) by);
		out.writeFloat((float) vx);
		out.writeFloat((float) vy);
		out.writeByte(playerPts);
		out.writeByte(cpuPts);
		out.writeShort(serveTimer);
		out.writeByte(flash);
		out.writeShort(bannerTimer);
		out.writeBoolean(lostMatch);
		out.writeByte(vsWinner);
	}

	@Override
	public void readState(ArcadeContext ctx, DataInputStream in) throws IOException {
		py = in.readFloat(); // host left paddle
		// The guest paddle is read into a local rather than cy, so the reconcile below can choose
		// between snapping, blending or ignoring it.
		double hostCy = in.readFloat(); // host's (CPU) idea of the guest's paddle
		bx = in.readFloat();
		by = in.readFloat();
		vx = in.readFloat();
		vy = in.readFloat();
		playerPts = in.readByte();
		cpuPts = in.readByte();
		serveTimer = in.readShort();
		flash = in.readByte();
		bannerTimer = in.readShort();
		lostMatch = in.readBoolean();
		vsWinner = in.readByte();
		// Reconcile the guest's own paddle: snap on a reset/jump, blend halfway
		// when idle (erases prediction drift), and leave mid-steering untouched.
		if (Math.abs(hostCy - cy) > H / 4.0) cy = hostCy;
		else if (!steering) cy += (hostCy - cy) * 0.5;
	}

	// Whether the guest is actively steering its paddle this tick. Steering is
	// immediate-mode input, so the guest predicts it locally for instant
	// response; while it steers it ignores the host's echo of its own input,
	// and only blends that echo in once input stops (see readState).
	private boolean steering;

	@Override
	public void guestTick(ArcadeContext ctx) {
		if (flash > 0) flash--;
		if (bannerTimer > 0) bannerTimer--;
		double move = 0;
		if (ctx.held(ArcadeContext.Btn.UP)) move -= 3.2;
		if (ctx.held(ArcadeContext.Btn.DOWN)) move += 3.2;
		// Read by readState on the next snapshot to decide whether to blend the host's paddle.
		steering = move != 0;
		cy = clamp(cy + move, TOP, BOTTOM - PH); // local paddle, instant
		// The local paddle keeps responding after the match ends.
		if (lostMatch) return;
		if (serveTimer > 0) {
			serveTimer--;
			return;
		}
		// Ball is host-authoritative; dead-reckon between snapshots.
		bx += vx;
		by += vy;
		// Wall bounces are replayed exactly like the host so that dead-reckoning stays close.
		if (by < TOP) {
			by = TOP;
			vy = Math.abs(vy);
		} else if (by > BOTTOM - BALL) {
			by = BOTTOM - BALL;
			vy = -Math.abs(vy);
		}
		// The guest does NOT predict paddle bounces (the host owns those) -
		// the authoritative ball corrects.
		bx = clamp(bx, -4, W);
	}

	@Override
	public int winner() {
		return vsWinner;
	}
}
