package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The held whip: a coil hanging from the main fist, its loop count and
 * brightness set by {@code durability}. Outside the cast stance, while no
 * shield is up, it stretches into a span between both fists instead.
 */
final class WhipHeldFx extends ArtsFx.Effect {
	private static final float FORM = 7f, OUT = 11f;

	private final long seed;
	/** Current durability, 0..1. */
	float durability;
	private float wornAt = -100f;
	float endAt = -1f;
	private int endReason;
	private Vec3 lastHand;
	private Vec3 lag = Vec3.ZERO;
	/** World positions from the last draw; spark and burst sites. */
	private final List<Vec3> lastPts = new ArrayList<>();

	/** Skips the form-in ease. */
	private final boolean late;

	WhipHeldFx(int caster, float born, float durability, boolean late, long seed) {
		super(caster, born);
		this.durability = Mth.clamp(durability, 0f, 1f);
		this.late = late;
		this.seed = seed;
	}

	void durability(float now, float d) {
		d = Mth.clamp(d, 0f, 1f);
		// Only a drop larger than the epsilon restarts the wear pulse and shake; increases and
		// float noise do not.
		if (d < durability - 0.0001f) wornAt = now;
		durability = d;
	}

	void end(float now, int reason) {
		// Only the first end counts; later calls cannot change the reason or fire a second burst.
		if (endAt >= 0f) return;
		endAt = now;
		endReason = reason;
		if (reason == 3) burst();
	}

	/** Ends without a burst. */
	void disperse() { end(ArtsFx.now(), 0); }

	/** Sparks along the last drawn shape and a flash at its start. */
	private void burst() {
		int n = lastPts.size();
		for (int i = 0; i < n; i += 3) {
			ArtsFx.burst(lastPts.get(i), 3, 0.12f, 0.1f, 0);
		}
		if (n > 0) ArtsFx.flash(lastPts.get(0), 0.6f, 5f);
	}

	@Override
	Vec3 at() { return lastHand; }

	@Override
	void tick(float now) {
		// A burst end (reason 3) is removed after 1 unit since it draws nothing more; other ends
		// keep the fade-out time OUT.
		if (endAt >= 0f && now - endAt > (endReason == 3 ? 1f : OUT)) {
			dead = true;
			return;
		}
		Player p = ArtsFx.player(caster);
		if (p == null) return;
		Vec3 hand = HandAnchors.fist(p, true, 0f);
		if (lastHand != null) {
			Vec3 v = hand.subtract(lastHand);
			// A jump over 3 blocks in one tick counts as a teleport and adds no lag, so the coil
			// does not fling.
			if (v.lengthSqr() > 9.0) v = Vec3.ZERO; // teleport, not motion
			// Exponential smoothing of hand velocity; lag settles toward the per-tick motion with
			// a 0.72 carry-over.
			lag = lag.scale(0.72).add(v.scale(0.28));
		}
		lastHand = hand;

		// Shed sparks along the last drawn shape; the rate follows the
		// performance mode and the config.
		int n = lastPts.size();
		float rate = (LowPerf.on() ? 0.3f : 0.9f)
				* ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1f);
		// Fractional rates are dithered: a rate of 0.9 sheds one spark 90% of ticks, and 2.7 sheds
		// two plus a third 70% of the time. Nothing is shed once the effect has ended or with
		// fewer than three stored points.
		int shed = (n > 2 && endAt < 0f)
				? (int) rate + (ArtsFx.rng().nextFloat() < rate - (int) rate ? 1 : 0) : 0;
		for (int i = 0; i < shed; i++) {
			// Most picks lean toward either end.
			float u = ArtsFx.rng().nextFloat();
			if (ArtsFx.rng().nextFloat() < 0.6f) {
				// Squaring keeps u in 0..0.5 but biased toward 0, so these picks cluster near one
				// end and are then flipped to either end at random.
				u = u * u * 0.5f; u = ArtsFx.rng().nextBoolean() ? u : 1f - u;
			}
			// The min guards u * n landing on n when u is close to 1.
			Vec3 q = lastPts.get(Math.min(n - 1, (int) (u * n)));
			boolean streak = ArtsFx.rng().nextFloat() < 0.7f;
			ArtsFx.Spark s = ArtsFx.spark(q,
					new Vec3(ArtsFx.rng().nextGaussian() * 0.02,
							-0.02 - ArtsFx.rng().nextFloat() * (streak ? 0.09 : 0.02),
							ArtsFx.rng().nextGaussian() * 0.02),
					6 + ArtsFx.rng().nextInt(streak ? 7 : 10),
					streak ? 0.028f : 0.035f, streak ? 0 : 5);
			s.heat = 0.5f + 0.45f * durability;
			s.grav = streak ? 0.03f : 0.02f;
			s.drag = 0.95f;
			s.bounce = true;
			s.stretch = streak ? 1.5f + ArtsFx.rng().nextFloat() * 2.5f : 1.2f;
		}
	}

	// ---- two-hand return pull --------------------------------------------

	/** Two-hand state for this effect's caster. */
	private float gathered(float now) {
		// Returns 1 when nothing is out, which leaves the coil at full strength.
		return two(caster, now);
	}

	/** Lowest return progress among the caster's grip, hand-thrown whips
	 *  and swings; 1 when none is out. */
	static float two(int caster, float now) {
		// Starts from the grip's progress and only lowers it, so the slowest returning piece
		// decides.
		float g = WhipGripFx.returned(caster, now);
		for (ArtsFx.Effect e : ArtsFx.EFFECTS) {
			if (e.caster != caster || e.dead) continue;
			if (e instanceof WhipFx w && w.fromHand()) {
				g = Math.min(g, w.returned(now));
			} else if (e instanceof WhipSwingFx w) {
				g = Math.min(g, w.returned(now));
			}
		}
		return g;
	}

	// ---- draw --------------------------------------------------------------

	/** Loop count of the coil: 1 at no durability, 4 at full. */
	static float loops(float durability) {
		return 1f + 3f * Mth.clamp(durability, 0f, 1f);
	}

	/** Below a durability of 0.34 whole beats dim, more often and deeper
	 *  the lower it goes. */
	static float flicker(float durability, float now, long seed) {
		if (durability >= 0.34f) return 1f;
		float danger = 1f - durability / 0.34f;
		float h = ArtsDraw.hash((long) ArtsDraw.cadence(now) * 7L + seed, 3L);
		return h < 0.25f + 0.4f * danger ? 0.35f + 0.25f * (1f - danger) : 1f;
	}

	@Override
	void draw(ArtsDraw.Ctx c, float now) {
		Player p = ArtsFx.player(caster);
		if (p == null || p.isInvisible()) return;
		float t = now - born;
		float form = late ? 1f : ArtsDraw.easeOut(t / FORM);
		// Rises 0..1 over OUT after the end; 0 while the effect is still live.
		float gone = endAt < 0f ? 0f : Mth.clamp((now - endAt) / OUT, 0f, 1f);
		// A released coil only shows its burst.
		if (endAt >= 0f && endReason == 3) return;
		// The coil thins while a hand is still returning.
		float gathered = gathered(now);
		// A returning hand leaves at least 12% of the coil, so it thins rather than vanishing.
		float have = form * (1f - ArtsDraw.smooth(gone)) * (0.12f + 0.88f * gathered);

		// Blend toward the two-fist span outside the cast stance while no
		// shield is up.
		CastAnim.Anim anim = CastAnim.peek(p);
		float stance = anim == null ? 0f
				: Mth.lerp(c.partial, anim.stanceKO, anim.stanceK);
		float spanK = (1f - stance) * (ArtsFx.shieldUp(p) ? 0f : 1f);
		if (spanK > 0.01f) {
			span(c, p, now, form * (1f - ArtsDraw.smooth(gone)) * spanK,
					ArtsDraw.smooth(gathered));
		}
		// The coil shrinks as the span takes over, so the two never draw at full strength
		// together.
		have *= 1f - spanK;
		// Drips while fading out.
		if (gone > 0f && gone < 1f && lastHand != null
				&& ArtsFx.rng().nextInt(c.low ? 6 : 2) == 0) {
			ArtsFx.spray(lastHand, new Vec3(ArtsFx.rng().nextGaussian() * 0.04,
							-0.02 - ArtsFx.rng().nextFloat() * 0.05, ArtsFx.rng().nextGaussian() * 0.04),
					1, 0.2f, 7f, 0.035f, 0.9f);
		}
		if (have <= 0.01f) {
			// lastPts is kept while the span still draws, since span() refreshed it this frame.
			if (spanK <= 0.01f) lastPts.clear();
			return;
		}

		Vec3 hand = HandAnchors.fist(p, true, c.partial);
		Vec3 along = HandAnchors.along(p, true, c.partial);
		// Hang direction: down, swung back by hand motion.
		Vec3 down = new Vec3(0, -1, 0).subtract(lag.scale(2.2));
		// Lag of about (0, 0.45, 0) would cancel the down vector; fall back to straight down
		// rather than normalizing zero.
		down = down.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : down.normalize();
		Vec3 side = along.cross(down);
		// When the fist axis is parallel to the hang direction the cross product vanishes; any
		// fixed side axis keeps the frame defined.
		side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
		Vec3 fwd = down.cross(side).normalize();

		float turns = loops(durability) * have;
		int per = c.low ? 8 : 14;
		// At least 3 segments; at full durability and full have that is 4 turns * 14 = 56 points,
		// plus the closing one from i <= n.
		int n = Math.max(3, Mth.ceil(turns * per));
		List<Vector3f> pts = new ArrayList<>(n + 12);
		// Slow sway and wobble, phase keyed off the seed.
		float sway = Mth.sin(now * 0.21f + (seed & 7)) * 0.03f;
		for (int i = 0; i <= n; i++) {
			// s counts turns, so ang advances a full circle every per points.
			float s = i / (float) per;
			float ang = s * Mth.TWO_PI + now * 0.05f;
			float r = (0.11f + 0.03f * s)
					* (1f + 0.12f * Mth.sin(ang * 1.5f + now * 0.11f + (seed & 7))
							+ 0.05f * Mth.sin(now * 0.07f + s * 2f));
			Vec3 q = hand.add(down.scale(r * (1f - Mth.cos(ang)) * 1.15f + 0.02f))
					.add(fwd.scale(r * Mth.sin(ang)))
					.add(side.scale((s - turns * 0.5f) * 0.035f + sway * (1f - Mth.cos(ang)) * 0.5f
							+ 0.018f * Mth.sin(ang * 0.5f + now * 0.09f + s)));
			pts.add(c.rel(q));
		}
		// Tail below the coil; it sways, and shakes for a while after wear.
		int tail = c.low ? 5 : 9;
		Vector3f lastP = pts.get(pts.size() - 1);
		// c.rel gives camera-relative points; adding cam back restores world space for the tail
		// start.
		Vec3 from = new Vec3(lastP.x + c.cam.x, lastP.y + c.cam.y, lastP.z + c.cam.z);
		float tailLen = (0.28f + 0.3f * durability) * have;
		float after = now - wornAt;
		// The tail shakes for 40 units after wear; exp(-after/9) starts at 1 and is about 0.012 by
		// the cutoff, so dropping to 0 there is not visible.
		float swing = after >= 0 && after < 40f ? (float) Math.exp(-after / 9f) : 0f;
		for (int i = 1; i <= tail; i++) {
			float s = i / (float) tail;
			float wave = swing * 0.2f * s * Mth.sin(s * 5.5f - after * 0.8f);
			Vec3 q = from.add(down.scale(tailLen * s * (1f - 0.25f * swing * s)))
					.add(side.scale(Mth.sin(now * 0.33f + s * 3f + (seed & 15)) * 0.07f * s + wave))
					.add(fwd.scale(Mth.sin(now * 0.27f + s * 2.2f) * 0.05f * s
							- 0.1f * s * s + swing * 0.16f * s
									* Mth.cos(s * 4f - after * 0.65f)));
			pts.add(c.rel(q));
		}
		int m = pts.size();
		// Points are stored only while the coil dominates; past a spanK of 0.5, span() owns
		// lastPts. Every second point is kept to bound spark and burst work.
		if (spanK <= 0.5f) {
			lastPts.clear();
			for (int i = 0; i < m; i += 2) {
				Vector3f q = pts.get(i);
				lastPts.add(new Vec3(q.x + c.cam.x, q.y + c.cam.y, q.z + c.cam.z));
			}
		}

		// Brightness: flicker, a wave along the coil and a pulse after wear;
		// width tapers toward the tail.
		float fl = flicker(durability, now, seed);
		float pulse = now - wornAt;
		float[] ks = new float[m];
		float[] ws = new float[m];
		for (int i = 0; i < m; i++) {
			float s = i / (float) Math.max(1, m - 1);
			float k = (0.85f + 0.15f * Mth.sin(s * 9f - now * 0.9f)) * fl;
			if (pulse >= 0 && pulse < 8f) {
				// A bright band 0.2 wide travels along s at pulse/6, crossing the whole coil in
				// about 6 units after wear.
				k += Math.max(0f, 1f - Math.abs(s - pulse / 6f) * 5f) * 0.7f;
			}
			// Brightness reaches full by have 0.5 and fades only in the lower half.
			ks[i] = k * Math.min(1f, have * 2f);
			ws[i] = (0.75f + 0.25f * durability) * (1f - 0.4f * s);
		}
		// The beat changes only with the cadence, so the spark picks below hold steady within a
		// beat.
		long beat = (long) ArtsDraw.cadence(now) * 43L + seed;
		WhipStrands.Bundle coil = new WhipStrands.Bundle();
		coil.spread = 0.024f;
		coil.minPx = 2f;
		coil.maxPx = 8f;
		coil.cool = 0.85f * (1f - durability);
		coil.strands = 4;
		coil.threads = 2;
		coil.gatherEnd = 0.3f;
		coil.time = now;
		coil.seed = seed;
		WhipStrands.draw(c, pts, ws, ks, coil);

		// Sparse sparks off the coil, reseeded each cadence beat.
		VertexConsumer px = c.pixels();
		Vector3f far = new Vector3f();
		for (int i = 2; i < m; i += c.low ? 5 : 2) {
			// Roughly 7% of candidate points spark per beat at the default config scale.
			if (ArtsDraw.hash(beat, i) > 0.07f * ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1f)) continue;
			Vector3f q = pts.get(i);
			float a = ArtsDraw.hash(beat, i + 100L) * Mth.TWO_PI;
			float b = ArtsDraw.hash(beat, i + 150L) * 2f - 1f;
			float len = 0.05f + 0.16f * ArtsDraw.hash(beat, i + 200L);
			// With b uniform in -1..1 and angle a uniform, (cos a*rr, b, sin a*rr) is a unit
			// direction.
			float rr = Mth.sqrt(Math.max(0f, 1f - b * b));
			far.set(q.x + Mth.cos(a) * rr * len, q.y + b * len - len * 0.3f,
					q.z + Mth.sin(a) * rr * len);
			ArtsDraw.streak(px, c, far, q, 0.008f,
					ArtsDraw.col(ArtsDraw.ramp(0.45f), ks[i] * 0.7f),
					ArtsDraw.col(ArtsDraw.ramp(0.6f + 0.35f * durability), ks[i]));
		}

		// Gold glow at the gripping fist.
		Vector3f hr = c.rel(hand);
		ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, hr,
				Math.min(0.16f, hr.distance(c.eye) * 0.2f), 0, 1, 0f,
				ArtsDraw.col(ArtsDraw.GOLD, 0.3f * fl * have));
	}

	private void span(ArtsDraw.Ctx c, Player p, float now, float k, float two) {
		if (k <= 0.01f) return;
		// The left end reaches from the right fist toward the left one as
		// the hands gather.
		Vec3 right = HandAnchors.fist(p, true, c.partial);
		Vec3 leftFist = HandAnchors.fist(p, false, c.partial);
		// The left end sits on the right fist at two 0 and reaches the left fist at two 1; the
		// k*1.4 factor lets it arrive before the span is fully faded in.
		Vec3 left = right.add(leftFist.subtract(right).scale(two * Math.min(1f, k * 1.4f)));
		Vec3 across = left.subtract(right);
		double dist = across.length();
		// Coincident fists leave no direction; a fixed x axis avoids dividing by zero.
		Vec3 dir = dist < 1e-4 ? new Vec3(1, 0, 0) : across.scale(1.0 / dist);
		// Loose ends hang from both fists.
		Vec3 down = new Vec3(0, -1, 0).subtract(lag.scale(2.2));
		down = down.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : down.normalize();
		float endLen = (0.07f + 0.1f * durability) * k * (0.35f + 0.65f * two);
		int ne = c.low ? 3 : 5, nm = c.low ? 12 : 22;
		List<Vector3f> pts = new ArrayList<>(nm + 2 * ne);
		// Ripples along the span for a while after wear.
		float after = now - wornAt;
		float ring = after >= 0 && after < 40f ? (float) Math.exp(-after / 8f) : 0f;
		// Points run from the left hanging tip up to the left end, across the span, then down the
		// right end, so the strand draws as one continuous line.
		for (int i = ne; i >= 1; i--) {
			float s = i / (float) ne;
			pts.add(c.rel(left.add(down.scale(endLen * s))
					.add(dir.scale(endLen * 0.35f * s * s))
					.add(lag.scale(-1.5 * s)) // follow
					.add(dir.cross(down).scale(
							Mth.sin(now * 0.29f + s * 2.6f + (seed & 7)) * 0.025f * s)))); // sway
		}
		// Sag grows with span length: a 1 block span dips 0.045 at its middle, where arch is 1.
		float sag = (float) (0.035 * dist + 0.01);
		for (int i = 0; i < nm; i++) {
			float s = i / (nm - 1f);
			float arch = 4f * s * (1f - s);
			Vec3 q = left.add(right.subtract(left).scale(s))
					.add(0, -sag * arch
							+ 0.006f * arch * Mth.sin(now * 0.13f + (seed & 15))
							+ ring * 0.05f * arch * Mth.sin(s * 9f - after * 1.1f), 0)
					.add(lag.scale(-1.6 * arch)); // follow motion, centre most
			pts.add(c.rel(q));
		}
		for (int i = 1; i <= ne; i++) {
			float s = i / (float) ne;
			pts.add(c.rel(right.add(down.scale(endLen * 1.3f * s))
					.add(dir.scale(-endLen * 0.35f * s * s))
					.add(lag.scale(-1.5 * s))
					.add(dir.cross(down).scale(
							Mth.sin(now * 0.33f + s * 3f + (seed & 15)) * 0.03f * s))));
		}
		int m = pts.size();
		lastPts.clear();
		for (int i = 0; i < m; i++) {
			Vector3f q = pts.get(i);
			lastPts.add(new Vec3(q.x + c.cam.x, q.y + c.cam.y, q.z + c.cam.z));
		}
		float fl = flicker(durability, now, seed);
		// The wear pulse runs from the right end toward the left.
		float pulse = now - wornAt;
		float[] ks = new float[m];
		float[] ws = new float[m];
		for (int i = 0; i < m; i++) {
			float s = i / (float) Math.max(1, m - 1);
			float b = fl;
			if (pulse >= 0 && pulse < 8f) {
				// Uses 1 - s so the pulse starts at the right end, the one the coil hangs from.
				b += Math.max(0f, 1f - Math.abs(1f - s - pulse / 6f) * 5f) * 0.5f;
			}
			ks[i] = b * Math.min(1f, k * 2f);
			// Thin at the hanging ends, full through the middle of the span.
			float e = i < ne ? 0.25f + 0.15f * i / ne
					: i >= ne + nm ? 0.25f + 0.15f * (m - 1 - i) / ne
					: 0.4f + 0.6f
							* ArtsDraw.smooth(Math.min(i - ne, ne + nm - 1 - i) / (nm * 0.16f));
			ws[i] = (0.7f + 0.3f * durability) * e;
		}
		WhipStrands.Bundle b = new WhipStrands.Bundle();
		b.spread = Mth.lerp(two, 0.03f, 0.1f);
		b.minPx = 3.2f;
		b.maxPx = 55f;
		b.cool = 0.85f * (1f - durability);
		b.strands = durability < 0.34f ? 5 : 7;
		b.threads = 3;
		b.halo = 0.13f;
		b.gatherStart = 0.6f; b.gatherEnd = 0.6f;
		b.time = now;
		b.seed = seed;
		WhipStrands.draw(c, pts, ws, ks, b);

		// Glow at each fist.
		for (int side = 0; side < 2; side++) {
			Vector3f hr = c.rel(side == 0 ? right : left);
			ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, hr,
					Math.min(0.13f, hr.distance(c.eye) * 0.16f), 0, 1, 0f,
					ArtsDraw.col(ArtsDraw.GOLD, 0.26f * fl * k * (side == 0 ? 1f : two)));
		}
	}
}
