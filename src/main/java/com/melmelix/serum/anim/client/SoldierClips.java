package com.melmelix.serum.anim.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.ironman.suit.client.IronM1Clips;
import com.melmelix.panther.client.PantherClips;
import com.melmelix.panther.client.PantherM1Clips;
import com.melmelix.quantum.antman.client.AntManM1Clips;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.Clip.Part;

/**
 * The Super Soldier's keyframed loops and moves, declared as data. Sided moves
 * get a mirrored counterpart for the left hand (see {@link #of}).
 */
public final class SoldierClips {

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private SoldierClips() {}

	// Every animation in the kit lives here as declarative data - change a
	// number, not a renderer.
	public static final Clip IDLE = Clip.of(60)
		.loop()
		// Breathing cycle.
		.at(0, Ease.SINE)
		.p(Part.BODY, 0, 6, 0)
		.p(Part.RIGHT_ARM, -14, 4, 7)
		.p(Part.LEFT_ARM, -18, -6, -7)
		.p(Part.RIGHT_LEG, -5, 4, 4)
		.p(Part.LEFT_LEG, 7, -6, -4)
		.p(Part.ROOT, 0, 0, 0.6f, 0, 0, 0)
		.p(Part.HEAD, -1, 0, 0)
		.at(30, Ease.SINE)
		.p(Part.BODY, 0, 4, 0)
		.p(Part.RIGHT_ARM, -18, 4, 9)
		.p(Part.LEFT_ARM, -22, -6, -9)
		.p(Part.RIGHT_LEG, -5, 4, 4)
		.p(Part.LEFT_LEG, 7, -6, -4)
		.p(Part.ROOT, 0, 0, -0.6f, 0, -0.35f, 0)
		.p(Part.HEAD, 1, 0, 0)
		.at(60, Ease.SINE)
		.p(Part.BODY, 0, 6, 0)
		.p(Part.RIGHT_ARM, -14, 4, 7)
		.p(Part.LEFT_ARM, -18, -6, -7)
		.p(Part.RIGHT_LEG, -5, 4, 4)
		.p(Part.LEFT_LEG, 7, -6, -4)
		.p(Part.ROOT, 0, 0, 0.6f, 0, 0, 0)
		.p(Part.HEAD, -1, 0, 0)
		.build();

	/**
	 * The limb keys (0/10/20) and the root keys (0/5/10/15/20) are declared as two passes over the
	 * same beats, so each Part has its own key track. The root bobs twice per arm and leg cycle.
	 */
	public static final Clip WALK = Clip.of(20)
		.loop()
		// Opposite-phase arm and leg swing over a weight-shifting body.
		.at(0, Ease.SINE)
		.p(Part.RIGHT_LEG, -30, 0, 2)
		.p(Part.LEFT_LEG, 26, 0, -2)
		.p(Part.RIGHT_ARM, 22, 0, 5)
		.p(Part.LEFT_ARM, -24, 8, -5)
		.p(Part.BODY, 0, 7, 0)
		.at(10, Ease.SINE)
		.p(Part.RIGHT_LEG, 26, 0, 2)
		.p(Part.LEFT_LEG, -30, 0, -2)
		.p(Part.RIGHT_ARM, -24, -8, 5)
		.p(Part.LEFT_ARM, 22, 0, -5)
		.p(Part.BODY, 0, -7, 0)
		.at(20, Ease.SINE)
		.p(Part.RIGHT_LEG, -30, 0, 2)
		.p(Part.LEFT_LEG, 26, 0, -2)
		.p(Part.RIGHT_ARM, 22, 0, 5)
		.p(Part.LEFT_ARM, -24, 8, -5)
		.p(Part.BODY, 0, 7, 0)
		// Body root: steady forward lean with a side sway and a bob at each step.
		.at(0, Ease.SINE)
		.p(Part.ROOT, 3, 0, 1.2f, 0, -1.2f, 0)
		.at(5, Ease.SINE)
		.p(Part.ROOT, 3, 0, 0, 0, 0.1f, 0)
		.at(10, Ease.SINE)
		.p(Part.ROOT, 3, 0, -1.2f, 0, -1.2f, 0)
		.at(15, Ease.SINE)
		.p(Part.ROOT, 3, 0, 0, 0, 0.1f, 0)
		.at(20, Ease.SINE)
		.p(Part.ROOT, 3, 0, 1.2f, 0, -1.2f, 0)
		.build();

	/**
	 * Combat sprint &mdash; a flat-out run distinct from {@link #WALK}, with a hard
	 * forward lean, driving arms and high-kicking legs.
	 */
	public static final Clip SPRINT = sprint();

	/**
	 * Build {@link #SPRINT} by sampling one stride of cosine motion on every beat.
	 */
	private static Clip sprint() {
		// The length is 20, matching the divisor and the loop bound below.
		Clip.Builder sprintBuilder = Clip.of(20).loop();
		// The bound is inclusive, so both beat 0 and beat 20 get a key, at identical values
		// because cos and sin repeat over 2*pi. That makes the loop seam continuous. For example,
		// beat 5 gives theta = pi/2, f = 0, s = 1, c2 = -1, lean = 25.5.
		for (int beat = 0; beat <= 20; beat++) {
			// Maps beats 0..20 onto one full turn of 0..2*pi, so a change to the clip length must
			// change this divisor as well.
			double theta = 2 * Math.PI * beat / 20;
			float f = (float) Math.cos(theta); // one swing per stride
			float s = (float) Math.sin(theta);
			float c2 = (float) Math.cos(2 * theta); // twice per stride
			// The lean varies between 22.5 and 25.5, deepest at the quarter beats (5 and 15),
			// where the legs pass each other and c2 = -1.
			float lean = 24 - 1.5f * c2;

			// LINEAR keys on every beat, so the motion follows the sampled cosine closely and
			// shows no easing kinks between samples.
			sprintBuilder
				.at(beat, Ease.LINEAR)
				.p(Part.RIGHT_LEG, -11 - 71 * f, 0, 2)
				.p(Part.LEFT_LEG, -11 + 71 * f, 0, -2)
				// arms swing against the legs
				.p(Part.RIGHT_ARM, -12 + 87 * f, -22 * (1 - f) * .5f, 6 + 6 * f)
				.p(Part.LEFT_ARM, -12 - 87 * f, 22 * (1 + f) * .5f, -6 + 6 * f)
				.p(Part.BODY, 0, 20 * f, 0)
				// head pitches against the lean to stay level
				.p(Part.HEAD, -lean, 6 * f, 0)
				.p(Part.ROOT, lean, 6 * f, 2.5f * s, .5f * s, -1 - 2 * c2, 0);
		}
		return sprintBuilder.build();
	}

	// -- Combat kit -----------------------------------------------------------

	/** Shield throw: wind-up by beat 5, then a {@link Ease#SNAP SNAP} through the release (at
	 *  {@link #THROW_RELEASE}) into a follow-through across the body. Blends in over 4, out from 5.
	 *  {@link Part#FP FP} and {@link Part#FP_OTHER FP_OTHER} carry the shield along the arc. */
	public static final Clip THROW = Clip.of(16)
		.blend(4, 5)
		.at(0)
		.p(Part.BODY, 0, -14, 0)
		.p(Part.RIGHT_ARM, -55, -35, 5)
		.p(Part.LEFT_ARM, -50, 0, -15)
		.p(Part.RIGHT_LEG, -6, 0, 6)
		.p(Part.LEFT_LEG, 8, 0, -6)
		.p(Part.ROOT, 0, -8, 0, 0, -0.5f, 0)
		.p(Part.FP, 0, 10, 5, -2, -1, 1)
		.p(Part.FP_OTHER, 0, 0, 0, 0, 0, 0)
		.at(5)
		.p(Part.BODY, 0, -38, 0)
		.p(Part.RIGHT_ARM, -60, -82, 12)
		.p(Part.LEFT_ARM, -150, 10, 28)
		.p(Part.RIGHT_LEG, -14, 0, 10)
		.p(Part.LEFT_LEG, 16, 0, -10)
		.p(Part.ROOT, 4, -22, -3, 0, -1.4f, 0)
		.p(Part.FP, 0, 40, 25, -7, -3, 3)
		.p(Part.FP_OTHER, -15, 0, 0, 0, 3, 0)
		.at(7, Ease.SNAP)
		.p(Part.BODY, 0, 26, 0)
		.p(Part.RIGHT_ARM, -92, 38, 22)
		.p(Part.LEFT_ARM, -40, 0, -32)
		.p(Part.RIGHT_LEG, -10, 0, 10)
		.p(Part.LEFT_LEG, 14, 0, -10)
		.p(Part.ROOT, 6, 10, 3, 0, -1.1f, 0)
		.p(Part.FP, 5, -38, -18, 5, 1, -4)
		.p(Part.FP_OTHER, 0, 0, 0, 0, -2, 0)
		.at(11, Ease.OUT)
		.p(Part.BODY, 0, 34, 0)
		.p(Part.RIGHT_ARM, -82, 72, 18)
		.p(Part.LEFT_ARM, 8, 0, -24)
		.p(Part.ROOT, 4, 16, 1, 0, -0.8f, 0)
		.p(Part.FP, 0, -55, -10, 7, -2, -2)
		.at(16)
		.p(Part.BODY, 0, 22, 0)
		.p(Part.RIGHT_ARM, -55, 50, 12)
		.p(Part.LEFT_ARM, 4, 0, -14)
		.p(Part.RIGHT_LEG, -6, 0, 6)
		.p(Part.LEFT_LEG, 8, 0, -6)
		.p(Part.ROOT, 2, 10, 0, 0, -0.4f, 0)
		.p(Part.FP, 0, -25, -4, 3, -3, 0)
		.p(Part.FP_OTHER, 0, 0, 0, 0, 0, 0)
		.build();

	/** Beat of THROW at which the shield is released. */
	public static final int THROW_RELEASE = 6;

	/** Mid-air catch &mdash; jump, {@link Ease#SNAP SNAP} the catch in at beat 8, land. */
	public static final Clip CATCH_JUMP = Clip.of(20)
		.blend(3, 5)
		.at(0)
		.p(Part.ROOT, 4, 0, 0, 0, -1.6f, 0)
		.p(Part.RIGHT_LEG, -22, 0, 4)
		.p(Part.LEFT_LEG, 22, 0, -4)
		.p(Part.RIGHT_ARM, -30, 0, 22)
		.p(Part.LEFT_ARM, -25, 0, -18)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.at(4, Ease.OUT)
		.p(Part.ROOT, -4, 22, -8, 0, 1, 0)
		.p(Part.RIGHT_LEG, -62, 0, 6)
		.p(Part.LEFT_LEG, 28, 0, -6)
		.p(Part.RIGHT_ARM, -15, 10, 82)
		.p(Part.LEFT_ARM, -45, 0, -42)
		.p(Part.BODY, 0, -16, 0)
		.p(Part.FP, 0, -55, -20, 10, 2, 0)
		.at(8, Ease.SNAP)
		.p(Part.RIGHT_ARM, -8, 0, 100)
		.p(Part.ROOT, -6, 26, -12, 0, 1.2f, 0)
		.p(Part.BODY, 0, -20, 0)
		.p(Part.FP, 0, -60, -30, 9, 0, 3)
		.at(11, Ease.OUT)
		.p(Part.RIGHT_ARM, -22, 15, 72)
		.p(Part.ROOT, -2, 18, -10, 0, 0.6f, 0)
		.p(Part.FP, 0, -40, -15, 6, -1, 1)
		.at(15)
		.p(Part.ROOT, 8, 6, 0, 0, -2.6f, 0)
		.p(Part.RIGHT_LEG, -40, 0, 8)
		.p(Part.LEFT_LEG, 30, 0, -8)
		.p(Part.RIGHT_ARM, -50, 28, 28)
		.p(Part.LEFT_ARM, -25, 0, -22)
		.p(Part.BODY, 0, -6, 0)
		.p(Part.FP, 0, -8, 0, 1, -3, 0)
		.at(20)
		.p(Part.ROOT, 2, 0, 0, 0, -0.6f, 0)
		.p(Part.RIGHT_LEG, -8, 0, 4)
		.p(Part.LEFT_LEG, 8, 0, -4)
		.p(Part.RIGHT_ARM, -35, 15, 10)
		.p(Part.LEFT_ARM, -15, 0, -8)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/** Catch on the ground &mdash; brace, {@link Ease#SNAP SNAP} impact, settle. */
	public static final Clip CATCH_GROUND = Clip.of(16)
		.blend(3, 5)
		.at(0)
		.p(Part.RIGHT_ARM, -12, 0, 128)
		.p(Part.LEFT_ARM, -15, 0, -62)
		.p(Part.RIGHT_LEG, -4, 0, 22)
		.p(Part.LEFT_LEG, 6, 0, -22)
		.p(Part.ROOT, 0, 0, 0, 0, -2, 0)
		.p(Part.BODY, 0, 8, 0)
		.p(Part.FP, 25, 0, -38, 7, 7, 0)
		.at(4)
		.p(Part.RIGHT_ARM, -14, 0, 124)
		.p(Part.ROOT, 0, 0, 1, 0, -2.1f, 0)
		.p(Part.FP, 25, 0, -36, 7, 7, 0)
		.at(6, Ease.SNAP)
		.p(Part.RIGHT_ARM, -4, 0, 102)
		.p(Part.ROOT, 2, 0, 6, 0, -3, 0)
		.p(Part.BODY, 0, 14, 0)
		.p(Part.LEFT_ARM, -25, 0, -70)
		.p(Part.FP, 10, 0, -55, 9, 3, 3)
		.at(10)
		.p(Part.RIGHT_ARM, -40, 22, 62)
		.p(Part.ROOT, 2, 0, 3, 0, -2.4f, 0)
		.p(Part.BODY, 0, 6, 0)
		.p(Part.FP, 0, 0, -20, 4, -1, 0)
		.at(16)
		.p(Part.RIGHT_ARM, -45, 18, 24)
		.p(Part.LEFT_ARM, -15, 0, -15)
		.p(Part.RIGHT_LEG, -4, 0, 8)
		.p(Part.LEFT_LEG, 6, 0, -8)
		.p(Part.ROOT, 0, 0, 0, 0, -0.6f, 0)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/** Magnet recall &mdash; arm held out, {@link Ease#SNAP SNAP} on the catch, then settle. */
	public static final Clip CATCH_MAGNET = Clip.of(14)
		.blend(3, 5)
		.at(0)
		.p(Part.RIGHT_ARM, -6, 0, 86)
		.p(Part.BODY, 0, 8, 0)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.FP, 0, -62, 0, 13, 3, 3)
		.at(5)
		.p(Part.RIGHT_ARM, -4, 0, 84)
		.p(Part.FP, 0, -62, 0, 13, 3, 3)
		.at(7, Ease.SNAP)
		.p(Part.RIGHT_ARM, 8, 0, 70)
		.p(Part.ROOT, 0, 0, 3, 0, -0.6f, 0)
		.p(Part.BODY, 0, 14, 0)
		.p(Part.FP, 0, -55, -12, 11, 1, 6)
		.at(10)
		.p(Part.RIGHT_ARM, -30, 20, 44)
		.p(Part.ROOT, 0, 0, 1, 0, -0.3f, 0)
		.p(Part.BODY, 0, 6, 0)
		.p(Part.FP, 0, -25, -5, 5, -1, 2)
		.at(14)
		.p(Part.RIGHT_ARM, -40, 14, 18)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/** Shield landing &mdash; a short hold at contact (mark 2), then a {@link Ease#SNAP SNAP} into a hard
	 *  crouch with the head dipping and the first-person shield thrust down, then recover. Blends in over 2,
	 *  out from 6. */
	public static final Clip SHIELD_LAND = Clip.of(16)
		.blend(2, 6)
		.hold(0, 2)
		.mark(2)
		.at(0)
		.p(Part.ROOT, -4, 0, 0, 0, 0.5f, 0)
		.p(Part.RIGHT_ARM, -28, 0, 8)
		.p(Part.LEFT_ARM, -40, 0, -95)
		.p(Part.RIGHT_LEG, -28, 0, 8)
		.p(Part.LEFT_LEG, 8, 0, -6)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.FP, -25, 0, 0, 0, -4, -2)
		.at(2)
		.p(Part.ROOT, -4, 0, 0, 0, 0.5f, 0)
		.p(Part.RIGHT_ARM, -28, 0, 8)
		.p(Part.LEFT_ARM, -40, 0, -95)
		.p(Part.RIGHT_LEG, -28, 0, 8)
		.p(Part.LEFT_LEG, 8, 0, -6)
		.p(Part.FP, -25, 0, 0, 0, -4, -2)
		.at(3, Ease.SNAP)
		.p(Part.ROOT, 12, 0, 0, 0, -4.5f, 0)
		.p(Part.RIGHT_ARM, -48, 0, 14)
		.p(Part.LEFT_ARM, -35, 0, -55)
		.p(Part.RIGHT_LEG, -78, 0, 12)
		.p(Part.LEFT_LEG, 42, 0, -10)
		.p(Part.HEAD, -12, 0, 0)
		.p(Part.FP, -10, 0, 0, 0, -7, -3)
		.at(8)
		.p(Part.ROOT, 10, 0, 0, 0, -4, 0)
		.p(Part.FP, -10, 0, 0, 0, -7, -3)
		.at(16)
		.p(Part.ROOT, 2, 0, 0, 0, -0.5f, 0)
		.p(Part.RIGHT_ARM, -30, 0, 8)
		.p(Part.LEFT_ARM, -15, 0, -10)
		.p(Part.RIGHT_LEG, -10, 0, 4)
		.p(Part.LEFT_LEG, 8, 0, -4)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/** Forward roll &mdash; the root tumbles a full turn in pitch, {@link Ease#LINEAR LINEAR} through the middle. */
	public static final Clip ROLL_FORWARD = Clip.of(14)
		.blend(4, 6)
		.unsided()
		.at(0)
		.p(Part.ROOT, 0, 0, 0, 0, -1, 0)
		.p(Part.RIGHT_LEG, -20, 0, 4)
		.p(Part.LEFT_LEG, -8, 0, -4)
		.p(Part.RIGHT_ARM, -30, 0, 10)
		.p(Part.LEFT_ARM, -30, 0, -10)
		.p(Part.HEAD, 0, 0, 0)
		.at(2)
		.p(Part.ROOT, 18, 0, 0, 0, -3.5f, 0)
		.p(Part.RIGHT_LEG, -70, 0, 6)
		.p(Part.LEFT_LEG, -55, 0, -6)
		.p(Part.RIGHT_ARM, -75, 0, 18)
		.p(Part.LEFT_ARM, -75, 0, -18)
		.p(Part.HEAD, 25, 0, 0)
		.at(4, Ease.IN)
		.p(Part.ROOT, 70, 0, 0, 0, -4, 0)
		.p(Part.RIGHT_LEG, -100, 0, 6)
		.p(Part.LEFT_LEG, -95, 0, -6)
		.p(Part.RIGHT_ARM, -80, 0, 20)
		.p(Part.LEFT_ARM, -80, 0, -20)
		.p(Part.HEAD, 35, 0, 0)
		.at(8, Ease.LINEAR)
		.p(Part.ROOT, 250, 0, 0, 0, 1, 0)
		.at(11, Ease.OUT)
		.p(Part.ROOT, 335, 0, 0, 0, -2.5f, 0)
		.p(Part.RIGHT_LEG, -45, 0, 6)
		.p(Part.LEFT_LEG, -15, 0, -6)
		.p(Part.RIGHT_ARM, -40, 0, 15)
		.p(Part.LEFT_ARM, -40, 0, -15)
		.p(Part.HEAD, 10, 0, 0)
		.at(14)
		.p(Part.ROOT, 360, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_LEG, -6, 0, 4)
		.p(Part.LEFT_LEG, 4, 0, -4)
		.p(Part.RIGHT_ARM, -18, 0, 8)
		.p(Part.LEFT_ARM, -18, 0, -8)
		.p(Part.HEAD, 0, 0, 0)
		.build();

	/** Side roll to the right &mdash; the root turns a full turn about its roll axis. */
	public static final Clip ROLL_RIGHT = Clip.of(14)
		.blend(4, 6)
		.unsided()
		.at(0)
		.p(Part.ROOT, 0, 0, 0, 0, -1, 0)
		.p(Part.RIGHT_LEG, -20, 0, 4)
		.p(Part.LEFT_LEG, -8, 0, -4)
		.p(Part.RIGHT_ARM, -30, 0, 10)
		.p(Part.LEFT_ARM, -30, 0, -10)
		.p(Part.HEAD, 0, 0, 0)
		.at(2)
		.p(Part.ROOT, 6, 0, 16, 0, -3.5f, 0)
		.p(Part.RIGHT_LEG, -70, 0, 6)
		.p(Part.LEFT_LEG, -55, 0, -6)
		.p(Part.RIGHT_ARM, -75, 0, 18)
		.p(Part.LEFT_ARM, -75, 0, -18)
		.p(Part.HEAD, 20, 0, 0)
		.at(4, Ease.IN)
		.p(Part.ROOT, 6, 0, 70, 0, -4, 0)
		.p(Part.RIGHT_LEG, -100, 0, 6)
		.p(Part.LEFT_LEG, -95, 0, -6)
		.p(Part.RIGHT_ARM, -80, 0, 20)
		.p(Part.LEFT_ARM, -80, 0, -20)
		.p(Part.HEAD, 30, 0, 0)
		.at(8, Ease.LINEAR)
		.p(Part.ROOT, 3, 0, 250, 0, 1, 0)
		.at(11, Ease.OUT)
		.p(Part.ROOT, 0, 0, 335, 0, -2.5f, 0)
		.p(Part.RIGHT_LEG, -45, 0, 6)
		.p(Part.LEFT_LEG, -15, 0, -6)
		.p(Part.RIGHT_ARM, -40, 0, 15)
		.p(Part.LEFT_ARM, -40, 0, -15)
		.p(Part.HEAD, 10, 0, 0)
		.at(14)
		.p(Part.ROOT, 0, 0, 360, 0, 0, 0)
		.p(Part.RIGHT_LEG, -6, 0, 4)
		.p(Part.LEFT_LEG, 4, 0, -4)
		.p(Part.RIGHT_ARM, -18, 0, 8)
		.p(Part.LEFT_ARM, -18, 0, -8)
		.p(Part.HEAD, 0, 0, 0)
		.build();

	/**
	 * Built from ROLL_RIGHT, which must already be initialized above this line; the mirror is
	 * defined once here and registered under ROLL_LEFT, not derived in the table below.
	 */
	public static final Clip ROLL_LEFT = ROLL_RIGHT.mirrored();

	/** Backflip. */
	public static final Clip BACKFLIP = Clip.of(14)
		.blend(2, 3)
		.unsided()
		.at(0)
		.p(Part.ROOT, 0, 0, 0, 0, -2, 0)
		.p(Part.RIGHT_ARM, 35, 0, 10)
		.p(Part.LEFT_ARM, 35, 0, -10)
		.p(Part.RIGHT_LEG, -15, 0, 4)
		.p(Part.LEFT_LEG, -15, 0, -4)
		.p(Part.HEAD, 0, 0, 0)
		.at(3, Ease.OUT)
		.p(Part.ROOT, -35, 0, 0, 0, 3, 0)
		.p(Part.RIGHT_ARM, -170, 0, -12)
		.p(Part.LEFT_ARM, -170, 0, 12)
		.p(Part.RIGHT_LEG, 5, 0, 4)
		.p(Part.LEFT_LEG, 5, 0, -4)
		.p(Part.HEAD, -15, 0, 0)
		// The full turn (0 to -360) is on the root; the legs tuck through it.
		.at(7, Ease.LINEAR)
		.p(Part.ROOT, -200, 0, 0, 0, 6, 0)
		.p(Part.RIGHT_ARM, -60, 0, 20)
		.p(Part.LEFT_ARM, -60, 0, -20)
		.p(Part.RIGHT_LEG, -110, 0, 6)
		.p(Part.LEFT_LEG, -105, 0, -6)
		.p(Part.HEAD, -25, 0, 0)
		.at(11, Ease.OUT)
		.p(Part.ROOT, -335, 0, 0, 0, 3, 0)
		.p(Part.RIGHT_ARM, -40, 0, 25)
		.p(Part.LEFT_ARM, -40, 0, -25)
		.p(Part.RIGHT_LEG, -40, 0, 6)
		.p(Part.LEFT_LEG, -30, 0, -6)
		.p(Part.HEAD, 0, 0, 0)
		.at(14)
		.p(Part.ROOT, -360, 0, 0, 0, -1.5f, 0)
		.p(Part.RIGHT_ARM, -15, 0, 10)
		.p(Part.LEFT_ARM, -15, 0, -10)
		.p(Part.RIGHT_LEG, -10, 0, 4)
		.p(Part.LEFT_LEG, 6, 0, -4)
		.p(Part.HEAD, 0, 0, 0)
		.build();

	/**
	 * Shield charge &mdash; lean into a low stance with the shield arm held forward, held from beat 4
	 * to 12 with a slight sway, then recover.
	 */
	public static final Clip CHARGE = Clip.of(16)
		.blend(3, 5)
		.hold(4, 12)
		.at(0)
		.p(Part.ROOT, 10, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_ARM, -80, -18, 0)
		.p(Part.BODY, 0, -14, 0)
		.p(Part.LEFT_ARM, -25, 0, -14)
		.p(Part.HEAD, -10, 0, 0)
		.p(Part.FP, 0, 8, 0, -2, 1, -2)
		.at(4)
		.p(Part.ROOT, 18, -6, 0, 0, -0.5f, 0)
		.p(Part.RIGHT_ARM, -88, -22, 4)
		.p(Part.BODY, 0, -18, 0)
		.p(Part.LEFT_ARM, -30, 0, -18)
		.p(Part.HEAD, -18, 0, 0)
		.p(Part.FP, 0, 18, 6, -5, 2, -4)
		.at(8, Ease.SINE)
		.p(Part.ROOT, 19, -6, 0, 0, -0.8f, 0)
		.p(Part.RIGHT_ARM, -90, -22, 4)
		.at(12, Ease.SINE)
		.p(Part.ROOT, 18, -6, 0, 0, -0.5f, 0)
		.p(Part.RIGHT_ARM, -88, -22, 4)
		.p(Part.FP, 0, 18, 6, -5, 2, -4)
		.at(16)
		.p(Part.ROOT, 4, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_ARM, -40, -8, 0)
		.p(Part.BODY, 0, -4, 0)
		.p(Part.LEFT_ARM, -15, 0, -8)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/** Length of {@link #SLAM} in beats. */
	public static final int SLAM_LENGTH = 20;

	/** Beat of the slam's impact. */
	public static final int SLAM_IMPACT = 9;

	/**
	 * Shield slam &mdash; the shield goes overhead, the body dives, a {@link Ease#SNAP SNAP} drives it
	 * down at the impact mark (beat 9), the follow-through is held, then the body recovers.
	 */
	public static final Clip SLAM = Clip.of(20)
		.blend(3, 5)
		.hold(5, 7)
		.mark(9)
		.at(0)
		.p(Part.ROOT, 0, 0, 0, 0, -1, 0)
		.p(Part.RIGHT_ARM, -40, 0, 20)
		.p(Part.LEFT_ARM, -20, 0, -10)
		.p(Part.RIGHT_LEG, -25, 0, 4)
		.p(Part.LEFT_LEG, -10, 0, -4)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.FP, 10, 0, 0, 0, 0, 0)
		.p(Part.FP_OTHER, 0, 0, 0, 0, 0, 0)
		.at(3, Ease.OUT)
		.p(Part.ROOT, -6, 0, -4, 0, 1.5f, 0)
		.p(Part.RIGHT_ARM, -165, 0, 25)
		.p(Part.LEFT_ARM, -30, 0, -25)
		.p(Part.RIGHT_LEG, -60, 0, 6)
		.p(Part.LEFT_LEG, 15, 0, -4)
		.p(Part.BODY, 0, -8, 0)
		.p(Part.HEAD, -8, 0, 0)
		.p(Part.FP, 55, 0, -10, -2, 10, 4)
		.p(Part.FP_OTHER, 10, 0, 0, 0, -2, 0)
		.at(5)
		.p(Part.ROOT, 58, 0, 40, 0, 2, 0)
		.p(Part.RIGHT_ARM, -122, -15, -52)
		.p(Part.LEFT_ARM, 42, 0, -68)
		.p(Part.RIGHT_LEG, 22, 0, 6)
		.p(Part.LEFT_LEG, 40, 0, -6)
		.p(Part.BODY, 0, -12, 0)
		.p(Part.HEAD, -25, 0, 0)
		.p(Part.FP, -30, 0, 20, -1, -6, -4)
		.p(Part.FP_OTHER, 40, 0, 0, 2, 6, 3)
		.at(7, Ease.LINEAR)
		.p(Part.ROOT, 62, 0, 42, 0, 1.5f, 0)
		.p(Part.RIGHT_ARM, -125, -15, -55)
		.p(Part.LEFT_ARM, 46, 0, -72)
		.p(Part.RIGHT_LEG, 26, 0, 6)
		.p(Part.LEFT_LEG, 46, 0, -6)
		.p(Part.FP, -35, 0, 22, -1, -8, -5)
		.p(Part.FP_OTHER, 42, 0, 0, 2, 7, 3)
		.at(9, Ease.SNAP)
		.p(Part.ROOT, 40, 0, 30, 0, -6, 0)
		.p(Part.RIGHT_ARM, -110, -10, -60)
		.p(Part.LEFT_ARM, 45, 0, -100)
		.p(Part.RIGHT_LEG, -95, 0, 8)
		.p(Part.LEFT_LEG, -60, 0, -8)
		.p(Part.BODY, 0, -6, 0)
		.p(Part.HEAD, -25, 0, 0)
		.p(Part.FP, -45, 0, 25, -1, -10, -8)
		.p(Part.FP_OTHER, 30, 0, 0, 2, 4, 2)
		.at(13)
		.p(Part.ROOT, 38, 0, 28, 0, -5.5f, 0)
		.p(Part.RIGHT_ARM, -108, -10, -58)
		.p(Part.LEFT_ARM, 40, 0, -90)
		.p(Part.FP, -45, 0, 25, -1, -10, -8)
		.p(Part.FP_OTHER, 30, 0, 0, 2, 4, 2)
		.at(20)
		.p(Part.ROOT, 2, 0, 0, 0, -0.5f, 0)
		.p(Part.RIGHT_ARM, -25, 0, 8)
		.p(Part.LEFT_ARM, -20, 0, -6)
		.p(Part.RIGHT_LEG, -8, 0, 4)
		.p(Part.LEFT_LEG, 6, 0, -4)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.p(Part.FP_OTHER, 0, 0, 0, 0, 0, 0)
		.build();

	// Dodge &mdash; a quick sidestep to the right: a {@link Ease#SNAP SNAP} lean and roll into the
	// step, then back to rest. DODGE_LEFT is its mirror.
	public static final Clip DODGE_RIGHT = Clip.of(9)
		.blend(2, 4)
		.unsided()
		.at(0)
		.p(Part.ROOT, 0, 0, 4, 1, -1, 0)
		// the sidestep
		.at(3, Ease.SNAP)
		.p(Part.ROOT, 0, 6, 20, 3, -2.5f, 0)
		.p(Part.RIGHT_LEG, 0, 0, 26)
		.p(Part.LEFT_LEG, 0, 0, -8)
		.p(Part.RIGHT_ARM, -25, 0, 35)
		.p(Part.LEFT_ARM, -30, 0, -55)
		.p(Part.BODY, 0, 8, 0)
		.at(6)
		.p(Part.ROOT, 0, 4, 16, 2.5f, -2.2f, 0)
		.at(9)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_LEG, -4, 0, 6)
		.p(Part.LEFT_LEG, 4, 0, -6)
		.p(Part.RIGHT_ARM, -15, 0, 8)
		.p(Part.LEFT_ARM, -15, 0, -8)
		.p(Part.BODY, 0, 0, 0)
		.build();

	/**
	 * Declared after DODGE_RIGHT for the same reason; the static fields initialize top to bottom.
	 */
	public static final Clip DODGE_LEFT = DODGE_RIGHT.mirrored();

	/** Disarm &mdash; a {@link Ease#SNAP SNAP} twist that strips the opponent's item, then recover. */
	public static final Clip DISARM = Clip.of(11)
		.blend(2, 4)
		.at(0)
		.p(Part.BODY, 0, 14, 0)
		.p(Part.LEFT_ARM, -60, -10, -10)
		.p(Part.RIGHT_ARM, -45, 10, 10)
		.p(Part.ROOT, 2, 4, 0, 0, -0.5f, 0)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.p(Part.FP_OTHER, 10, 0, 0, 0, -2, 2)
		.at(3, Ease.SNAP)
		.p(Part.BODY, 0, -22, 0)
		.p(Part.LEFT_ARM, -95, -28, 0)
		.p(Part.RIGHT_ARM, -65, 30, 14)
		.p(Part.ROOT, 9, -8, 0, 0, -1.2f, 1.5f)
		.p(Part.RIGHT_LEG, -18, 0, 4)
		.p(Part.LEFT_LEG, 14, 0, -4)
		.p(Part.FP, 0, -10, -6, 2, 0, -2)
		.p(Part.FP_OTHER, -5, -10, 0, -2, 2, -9)
		.at(6)
		.p(Part.BODY, 0, 16, 0)
		.p(Part.LEFT_ARM, -40, -6, -8)
		.p(Part.RIGHT_ARM, -60, 20, 12)
		.p(Part.ROOT, 2, 6, 0, 0, -0.8f, -0.5f)
		.p(Part.FP_OTHER, 5, 0, 0, 0, -1, 2)
		.at(11)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.LEFT_ARM, -15, 0, -8)
		.p(Part.RIGHT_ARM, -30, 10, 8)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_LEG, -6, 0, 4)
		.p(Part.LEFT_LEG, 6, 0, -4)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.p(Part.FP_OTHER, 0, 0, 0, 0, 0, 0)
		.build();

	/** Double jump &mdash; a {@link Ease#SNAP SNAP} tuck, then unfold. */
	public static final Clip DOUBLE_JUMP = Clip.of(11)
		.blend(2, 4)
		.unsided()
		.at(0)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.at(3, Ease.SNAP)
		.p(Part.ROOT, 14, 0, 0, 0, 2, 0)
		.p(Part.RIGHT_LEG, -95, 0, 6)
		.p(Part.LEFT_LEG, -85, 0, -6)
		.p(Part.RIGHT_ARM, -60, 0, 24)
		.p(Part.LEFT_ARM, -60, 0, -24)
		.p(Part.HEAD, -10, 0, 0)
		.at(6)
		.p(Part.ROOT, 10, 0, 0, 0, 2, 0)
		.at(11)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_LEG, -15, 0, 4)
		.p(Part.LEFT_LEG, 10, 0, -4)
		.p(Part.RIGHT_ARM, -25, 0, 14)
		.p(Part.LEFT_ARM, -25, 0, -14)
		.p(Part.HEAD, 0, 0, 0)
		.build();

	/**
	 * Parry &mdash; the shield arm snaps up across the body ({@link Ease#BACK BACK}), holds briefly,
	 * then lowers back to guard.
	 */
	public static final Clip PARRY = Clip.of(8)
		.blend(1, 4)
		.at(0)
		.p(Part.RIGHT_ARM, -50, -10, 4)
		.p(Part.BODY, 0, -6, 0)
		.p(Part.FP, 0, 8, 0, -1, 1, 0)
		.at(2, Ease.BACK)
		.p(Part.RIGHT_ARM, -98, -38, 6)
		.p(Part.BODY, 0, -20, 0)
		.p(Part.ROOT, 3, -4, 0, 0, -0.4f, 0)
		.p(Part.LEFT_ARM, -25, 0, -18)
		.p(Part.FP, 10, 32, 10, -7, 4, -3)
		.at(4)
		.p(Part.RIGHT_ARM, -96, -36, 6)
		.p(Part.FP, 10, 32, 10, -7, 4, -3)
		.at(8)
		.p(Part.RIGHT_ARM, -45, -8, 4)
		.p(Part.BODY, 0, -4, 0)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.LEFT_ARM, -15, 0, -10)
		.p(Part.FP, 0, 0, 0, 0, 0, 0)
		.build();

	/**
	 * Shield-up guard loop &mdash; low crouch with the shield arm forward and legs braced, with a
	 * slight sway. {@link #BRACE_LEFT} is its mirror.
	 */
	public static final Clip BRACE = Clip.of(8)
		.loop()
		.at(0, Ease.SINE)
		// low leading-shield guard
		.p(Part.ROOT, 22, -10, 0, 0, -3, 0)
		.p(Part.BODY, 0, -14, 0)
		.p(Part.HEAD, -8, 8, 0)
		.p(Part.RIGHT_ARM, -66, -30, 6)
		.p(Part.LEFT_ARM, -84, 40, -4)
		.p(Part.RIGHT_LEG, -52, 0, 6)
		.p(Part.LEFT_LEG, 30, 0, -4)
		.at(4, Ease.SINE)
		.p(Part.ROOT, 23, -10, 0.6f, 0, -3.2f, 0)
		.p(Part.BODY, 0, -15, 0)
		.p(Part.HEAD, -9, 8, 0)
		.p(Part.RIGHT_ARM, -67, -31, 6)
		.p(Part.LEFT_ARM, -85, 41, -4)
		.p(Part.RIGHT_LEG, -53, 0, 6)
		.p(Part.LEFT_LEG, 31, 0, -4)
		.at(8, Ease.SINE)
		.p(Part.ROOT, 22, -10, 0, 0, -3, 0)
		.p(Part.BODY, 0, -14, 0)
		.p(Part.HEAD, -8, 8, 0)
		.p(Part.RIGHT_ARM, -66, -30, 6)
		.p(Part.LEFT_ARM, -84, 40, -4)
		.p(Part.RIGHT_LEG, -52, 0, 6)
		.p(Part.LEFT_LEG, 30, 0, -4)
		.build();

	/**
	 * Mirror of a looping clip; it is only reachable as a field, since BRACE is not in the move
	 * table.
	 */
	public static final Clip BRACE_LEFT = BRACE.mirrored();

	/**
	 * Guard step &mdash; the stepping loop for the braced stance: legs and {@link Part#ROOT} only.
	 * {@link #BRACE_STEP_LEFT} is its mirror.
	 */
	public static final Clip BRACE_STEP = Clip.of(20)
		.loop()
		.at(0, Ease.SINE)
		.p(Part.RIGHT_LEG, -64, 0, 6)
		.p(Part.LEFT_LEG, 18, 0, -4)
		.p(Part.ROOT, 22, -10, 0, 0, -3, 0)
		.at(5, Ease.SINE)
		.p(Part.RIGHT_LEG, -50, 0, 6)
		.p(Part.LEFT_LEG, 26, 0, -4)
		.p(Part.ROOT, 22, -10, 0, 0, -2.4f, 0)
		.at(10, Ease.SINE)
		.p(Part.RIGHT_LEG, -38, 0, 6)
		.p(Part.LEFT_LEG, 40, 0, -4)
		.p(Part.ROOT, 22, -10, 0, 0, -3.2f, 0)
		.at(15, Ease.SINE)
		.p(Part.RIGHT_LEG, -52, 0, 6)
		.p(Part.LEFT_LEG, 28, 0, -4)
		.p(Part.ROOT, 22, -10, 0, 0, -2.4f, 0)
		.at(20, Ease.SINE)
		.p(Part.RIGHT_LEG, -64, 0, 6)
		.p(Part.LEFT_LEG, 18, 0, -4)
		.p(Part.ROOT, 22, -10, 0, 0, -3, 0)
		.build();

	/**
	 * Same ordering rule as BRACE_LEFT: BRACE_STEP has to be built before this line runs.
	 */
	public static final Clip BRACE_STEP_LEFT = BRACE_STEP.mirrored();

	/**
	 * Superhero landing &mdash; hold the touchdown (mark 4), {@link Ease#SNAP SNAP} down into a deep
	 * one-knee crouch with the arms spread, hold it, then stand back up.
	 */
	public static final Clip SUPERHERO_LAND = Clip.of(30)
		.blend(3, 7)
		.hold(0, 4)
		.mark(4)
		.unsided()
		// touchdown
		.at(0)
		.p(Part.ROOT, -6, 0, 0, 0, 0.5f, 0)
		.p(Part.RIGHT_ARM, -25, 0, 38)
		.p(Part.LEFT_ARM, -25, 0, -38)
		.p(Part.RIGHT_LEG, -22, 0, 5)
		.p(Part.LEFT_LEG, 12, 0, -5)
		.p(Part.BODY, 0, 0, 0)
		.p(Part.HEAD, 18, 0, 0)
		.at(4)
		.p(Part.ROOT, -6, 0, 0, 0, 0.5f, 0)
		.p(Part.RIGHT_ARM, -28, 0, 42)
		.p(Part.LEFT_ARM, -28, 0, -42)
		.p(Part.RIGHT_LEG, -24, 0, 5)
		.p(Part.LEFT_LEG, 14, 0, -5)
		.p(Part.HEAD, 18, 0, 0)
		// crouch
		.at(5, Ease.SNAP)
		.p(Part.ROOT, 38, 0, 0, 0, -9.5f, 0)
		.p(Part.RIGHT_LEG, 55, 0, 8)
		.p(Part.LEFT_LEG, -105, 0, -6)
		.p(Part.RIGHT_ARM, -43, 0, 6)
		.p(Part.LEFT_ARM, 12, 0, -55)
		.p(Part.HEAD, -40, 0, 0)
		.p(Part.BODY, 0, 4, 0)
		// the weight settles a little deeper
		.at(9, Ease.OUT)
		.p(Part.ROOT, 40, 0, 0, 0, -10, 0)
		.p(Part.RIGHT_ARM, -45, 0, 6)
		.p(Part.LEFT_ARM, 16, 0, -58)
		.p(Part.HEAD, -42, 0, 0)
		.at(20)
		.p(Part.ROOT, 38, 0, 0, 0, -9.6f, 0)
		.p(Part.RIGHT_LEG, 55, 0, 8)
		.p(Part.LEFT_LEG, -105, 0, -6)
		.p(Part.RIGHT_ARM, -43, 0, 6)
		.p(Part.LEFT_ARM, 12, 0, -55)
		.p(Part.HEAD, -40, 0, 0)
		.p(Part.BODY, 0, 4, 0)
		.at(30)
		.p(Part.ROOT, 0, 0, 0, 0, 0, 0)
		.p(Part.RIGHT_LEG, 0, 0, 0)
		.p(Part.LEFT_LEG, 0, 0, 0)
		.p(Part.RIGHT_ARM, 0, 0, 0)
		.p(Part.LEFT_ARM, 0, 0, 0)
		.p(Part.HEAD, 0, 0, 0)
		.p(Part.BODY, 0, 0, 0)
		.build();

	/**
	 * The clip for each {@link SoldierMove}, by ordinal, and its left-hand counterpart.
	 */
	private static final Clip MOVES[] = new Clip[SoldierMove.values().length];
	/**
	 * Sized from MOVES so both tables stay indexed by the same ordinals.
	 */
	private static final Clip[] MIRRORED = new Clip[MOVES.length];
	static {
		// This block runs after every clip field above it, since static initializers run in
		// textual order; moving it above a clip field would leave that slot null.
		for (SoldierMove m : SoldierMove.values()) {
			// The switch has no default, so it must name every SoldierMove constant; adding a move
			// without a case here fails to compile rather than leaving a null slot. Moves of the
			// other kits are resolved by their own classes, which must be ready by the time this
			// block runs.
			Clip resolved = switch (m) {
				case THROW -> THROW;
				case CATCH_JUMP -> CATCH_JUMP;
				case CATCH_GROUND -> CATCH_GROUND;
				case CATCH_MAGNET -> CATCH_MAGNET;
				case SHIELD_LAND -> SHIELD_LAND;
				case ROLL_FORWARD -> ROLL_FORWARD;
				case ROLL_LEFT -> ROLL_LEFT;
				case ROLL_RIGHT -> ROLL_RIGHT;
				case BACKFLIP -> BACKFLIP;
				case CHARGE -> CHARGE;
				case SLAM -> SLAM;
				case DODGE_LEFT -> DODGE_LEFT;
				case DODGE_RIGHT -> DODGE_RIGHT;
				case DISARM -> DISARM;
				case DOUBLE_JUMP -> DOUBLE_JUMP;
				case PARRY -> PARRY;
				case SLIDE, VAULT, WALL_RUN_LEFT, WALL_RUN_RIGHT, WALL_KICK, FOCUS, VAULT_LEAP,
					KINETIC_SLAM, MANTLE -> AgilityClips.of(m);
				case SUPERHERO_LAND -> SUPERHERO_LAND;
				case PANTHER_SUIT_UP, PANTHER_CLAW_RIGHT, PANTHER_CLAW_LEFT, PANTHER_CLAW_CROSS,
					PANTHER_FINISHER, PANTHER_POUNCE, PANTHER_POUNCE_STRIKE, PANTHER_GUARD,
					PANTHER_RIPOSTE, PANTHER_BURST, PANTHER_LANCE, PANTHER_CLIMB -> PantherClips.of(m);
				case PANTHER_M1_RIGHT, PANTHER_M1_LEFT, PANTHER_M1_UPPER, PANTHER_M1_SLAM -> PantherM1Clips.of(m);
				case SOLDIER_M1_JAB, SOLDIER_M1_KICK, SOLDIER_M1_ELBOW, SOLDIER_M1_UPPERCUT,
					SHIELD_M1_BASH, SHIELD_M1_ROUNDHOUSE, SHIELD_M1_TOSS, SHIELD_M1_SLAM -> SoldierM1Clips.of(m);
				case IRON_M1_PUNCH, IRON_M1_BLAST, IRON_M1_KICK, IRON_M1_BEAM,
					MARK1_M1_RIGHT, MARK1_M1_LEFT, MARK1_M1_HOOK, MARK1_M1_FLAME -> IronM1Clips.of(m);
				case ANT_M1_SUCKER, ANT_M1_BULLET, ANT_M1_DISC, ANT_M1_UPPER -> AntManM1Clips.of(m);
			};
			MOVES[m.ordinal()] = resolved;
			// Only sided clips get a mirror of their own; unsided ones share one instance, so
			// MIRRORED[i] == MOVES[i] for them. The roll, dodge, backflip, double-jump and landing
			// clips declare unsided() because the move itself already encodes the direction
			// (ROLL_LEFT and DODGE_LEFT are separate moves), and a second mirror would flip them
			// back.
			MIRRORED[m.ordinal()] = resolved.sided ? resolved.mirrored() : resolved;
		}
	}

	/**
	 * The clip for {@code move}; for the left hand, sided clips are mirrored and unsided clips are
	 * returned as they are.
	 */
	public static Clip of(SoldierMove move, boolean left) {
		// Lookup by ordinal, so this table is only valid for the SoldierMove constants that
		// existed when the class was initialized. A null move throws on ordinal().
		return left ? MIRRORED[move.ordinal()] : MOVES[move.ordinal()];
	}

}
