/*
 * Builds one NeoForge config spec with the tuning for five moves, and exposes a typed handle for
 * each setting. The static block pushes one section per move and defines every value through two
 * helpers. The helpers append the default to the value's comment and give it a min and max. The
 * block then pops back out and builds SPEC last. Moves read a handle through get or f, which
 * return the file's value once SPEC is loaded and the default before that.
 */
package com.melmelix.rider.moves.kit2;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Second-kit tuning. Every knob the kit needs, here with its default;
 * the moves read the loaded values through {@link #get}.
 */
public final class Kit2Config
{
	/**
	 * Built only after every value below is defined, so all the handles belong to it; get asks it
	 * whether a file has been loaded yet.
	 */
	public static final ModConfigSpec SPEC;

	// Hellfire Shotgun
	public static final ModConfigSpec.DoubleValue GUN_RANGE;
	public static final ModConfigSpec.DoubleValue GUN_PELLET_DAMAGE;
	public static final ModConfigSpec.DoubleValue GUN_SLUG_DAMAGE;
	public static final ModConfigSpec.DoubleValue GUN_BLAST_DAMAGE;
	public static final ModConfigSpec.DoubleValue GUN_BLAST_RADIUS;
	public static final ModConfigSpec.DoubleValue GUN_BLAST_PUSH;
	public static final ModConfigSpec.DoubleValue GUN_SPREAD;
	public static final ModConfigSpec.DoubleValue GUN_FALLOFF_START;
	public static final ModConfigSpec.DoubleValue GUN_RECOIL;
	public static final ModConfigSpec.DoubleValue GUN_RECOIL_MAX;
	public static final ModConfigSpec.IntValue GUN_PELLETS;
	public static final ModConfigSpec.IntValue GUN_SHOTS;
	public static final ModConfigSpec.IntValue GUN_REFILL_TICKS;
	public static final ModConfigSpec.IntValue GUN_RELOAD_TICKS;
	public static final ModConfigSpec.IntValue GUN_FIRE_SECONDS;

	// Damnation Breaker
	public static final ModConfigSpec.DoubleValue BREAKER_DAMAGE;
	public static final ModConfigSpec.DoubleValue BREAKER_CENTRE_BONUS;
	public static final ModConfigSpec.DoubleValue BREAKER_RADIUS;
	public static final ModConfigSpec.DoubleValue BREAKER_LAUNCH;
	public static final ModConfigSpec.DoubleValue BREAKER_SHAKE;
	public static final ModConfigSpec.IntValue BREAKER_COOLDOWN;
	public static final ModConfigSpec.IntValue BREAKER_STAGGER_TICKS;
	public static final ModConfigSpec.IntValue BREAKER_RING_TICKS;

	// Vengeance Rush
	public static final ModConfigSpec.DoubleValue RUSH_DAMAGE;
	public static final ModConfigSpec.DoubleValue RUSH_RANGE;
	public static final ModConfigSpec.DoubleValue RUSH_SPEED;
	public static final ModConfigSpec.DoubleValue RUSH_LAUNCH;
	public static final ModConfigSpec.DoubleValue RUSH_LOCK_ANGLE;
	public static final ModConfigSpec.IntValue RUSH_COOLDOWN;

	// Circle of Damnation
	public static final ModConfigSpec.DoubleValue CIRCLE_RADIUS;
	public static final ModConfigSpec.DoubleValue CIRCLE_HEIGHT;
	public static final ModConfigSpec.IntValue CIRCLE_TICKS;
	public static final ModConfigSpec.DoubleValue CIRCLE_DAMAGE;
	public static final ModConfigSpec.IntValue CIRCLE_INTERVAL;
	public static final ModConfigSpec.IntValue CIRCLE_STACK_INTERVAL;
	public static final ModConfigSpec.IntValue CIRCLE_COOLDOWN;

	// Hell Chain flame vortex
	public static final ModConfigSpec.DoubleValue VORTEX_MASTERY;
	public static final ModConfigSpec.DoubleValue VORTEX_SPEED;
	public static final ModConfigSpec.DoubleValue VORTEX_DAMAGE;
	public static final ModConfigSpec.DoubleValue VORTEX_TRAIL_DAMAGE;
	public static final ModConfigSpec.DoubleValue VORTEX_PULL_RADIUS;
	public static final ModConfigSpec.DoubleValue VORTEX_CAPTURE_RADIUS;
	public static final ModConfigSpec.DoubleValue VORTEX_FLING;
	public static final ModConfigSpec.IntValue VORTEX_SPIN_TICKS;
	public static final ModConfigSpec.IntValue VORTEX_LIFE;
	public static final ModConfigSpec.IntValue VORTEX_INTERVAL;
	public static final ModConfigSpec.IntValue VORTEX_STACK_INTERVAL;
	public static final ModConfigSpec.IntValue VORTEX_MAX_CAPTIVES;
	public static final ModConfigSpec.IntValue VORTEX_HOLD_TICKS;
	public static final ModConfigSpec.IntValue VORTEX_TRAIL_TICKS;
	public static final ModConfigSpec.IntValue VORTEX_FIRE_SECONDS;
	public static final ModConfigSpec.IntValue VORTEX_COOLDOWN;

	/**
	 * The class holds only static state, so no instance is ever made.
	 */
	private Kit2Config()
	{
	}

	/**
	 * Each push opens a section and must be closed by its pop before the next section starts, or
	 * the later keys would nest inside the earlier section. Keys such as range, radius, damageV2
	 * and cooldown recur across sections without clashing, because each one sits under its own
	 * section path.
	 */
	static
	{
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();

		// A comment set just before push attaches to the section itself rather than to a value.
		b.comment("Hellfire Shotgun: a hellfire double-barrel; each shot fires both barrels (flaming pellets and a slug that bursts where it lands)")
			.push("hellfire_shotgun");
		// Arguments run key, text, default, min, max. The key is the name the value is stored
		// under in the config file, so renaming a key changes where existing files are looked up.
		GUN_RANGE = defineDouble(b, "range", "Reach of the pellets and the slug (blocks)", 20.0, 4.0, 64.0);
		// The range lets this be 0, which would be a shot with no pellets.
		GUN_PELLETS = defineInt(b, "pellets", "Pellets a shot", 8, 0, 40);
		GUN_PELLET_DAMAGE = defineDouble(b, "pelletDamageV2", "Damage of each pellet at close range", 10.5, 0.0,
			10_000.0);
		GUN_FALLOFF_START = defineDouble(b, "falloffStart",
			"Pellets do full damage up to this distance, falling to a quarter at full range (blocks)", 6.0, 0.0,
			64.0);
		GUN_SPREAD = defineDouble(b, "spread", "Pellet spread: half-angle of the cone (degrees)", 6.5, 0.0, 30.0);
		GUN_SLUG_DAMAGE = defineDouble(b, "slugDamageV2", "Damage of the slug on what it strikes directly", 36.0, 0.0,
			10_000.0);
		GUN_BLAST_DAMAGE = defineDouble(b, "blastDamageV2",
			"Damage of the slug's burst at its centre (less toward the edge)", 60.0, 0.0, 10_000.0);
		GUN_BLAST_RADIUS = defineDouble(b, "blastRadius", "Radius of the slug's burst (blocks)", 3.5, 0.5, 12.0);
		GUN_BLAST_PUSH = defineDouble(b, "blastPush",
			"How hard the burst throws things back (blocks a tick at the centre)", 1.35, 0.0, 6.0);
		// Unlike the pellet count, this has a floor of 1, so zero shots cannot be configured.
		GUN_SHOTS = defineInt(b, "shots",
			"Shots before the gun is empty (each one both barrels: two shells)", 4, 1, 16);
		GUN_REFILL_TICKS = defineInt(b, "refillTicks",
			"Time for all the shots to come back (ticks; one at a time)", 100, 0, 2400);
		GUN_RELOAD_TICKS = defineInt(b, "reloadTimeV2",
			"The break-open reload after a shot (ticks; Spirit Unleashed shortens it)", 7, 2, 80);
		GUN_RECOIL = defineDouble(b, "recoilV2",
			"Self-knockback of a shot, straight back along the aim (blocks a tick; shooting down launches you up)",
			1.25, 0.0, 4.0);
		GUN_RECOIL_MAX = defineDouble(b, "recoilMaxSpeedV2",
			"The fastest a run of shots can push you (blocks a tick)", 3.0, 0.0, 8.0);
		GUN_FIRE_SECONDS = defineInt(b, "fireSeconds",
			"Seconds of ordinary burning on a hit too (0: none)", 3, 0, 60);
		b.pop();

		b.comment("Damnation Breaker: a burst up and forward and a slam: a hellfire shockwave ring")
			.push("damnation_breaker");
		BREAKER_DAMAGE = defineDouble(b, "damageV2", "Damage of the ring at its edge", 90.0, 0.0, 10_000.0);
		BREAKER_CENTRE_BONUS = defineDouble(b, "centreBonus",
			"Extra damage at the centre (0.6 = +60%, fading out by half way)", 0.6, 0.0, 10.0);
		BREAKER_RADIUS = defineDouble(b, "radius", "Radius of the ring (blocks)", 12.0, 2.0, 48.0);
		BREAKER_LAUNCH = defineDouble(b, "launch", "Knock-up at the centre (blocks a tick)", 0.85, 0.0, 4.0);
		BREAKER_RING_TICKS = defineInt(b, "ringTicks",
			"Ticks for the ring to reach its full radius", 12, 1, 80);
		BREAKER_STAGGER_TICKS = defineInt(b, "staggerTicks",
			"How long large targets and bosses are staggered (ticks)", 30, 0, 400);
		BREAKER_SHAKE = defineDouble(b, "cameraShake",
			"Camera shake strength of the slam (each player's own setting scales it)", 1.0, 0.0, 4.0);
		BREAKER_COOLDOWN = defineInt(b, "cooldown", "Cooldown (ticks)", 200, 0, 24_000);
		b.pop();

		b.comment("Vengeance Rush: a homing lunge ending in a flaming uppercut that launches the target")
			.push("vengeance_rush");
		RUSH_RANGE = defineDouble(b, "range", "Length of the lunge (blocks)", 12.0, 2.0, 48.0);
		RUSH_SPEED = defineDouble(b, "speed", "Speed of the lunge (blocks a tick)", 1.7, 0.4, 6.0);
		RUSH_LOCK_ANGLE = defineDouble(b, "lockAngle",
			"Half-angle of the cone a target is locked in (degrees)", 24.0, 0.0, 90.0);
		RUSH_DAMAGE = defineDouble(b, "damageV2", "Damage of the uppercut", 128.0, 0.0, 10_000.0);
		RUSH_LAUNCH = defineDouble(b, "launch", "How high the uppercut throws (blocks a tick upward)", 1.25, 0.0,
			4.0);
		RUSH_COOLDOWN = defineInt(b, "cooldown", "Cooldown (ticks)", 180, 0, 24_000);
		b.pop();

		b.comment("Circle of Damnation: a ring of hellfire round the caster; what's inside burns and can't walk out")
			.push("circle_of_damnation");
		CIRCLE_RADIUS = defineDouble(b, "radius",
			"Radius of the ring (blocks; the diameter is twice this)", 5.0, 1.5, 24.0);
		CIRCLE_HEIGHT = defineDouble(b, "height", "Height of the wall of fire (blocks)", 4.0, 1.0, 16.0);
		CIRCLE_TICKS = defineInt(b, "durationTicks", "How long the prison lasts (ticks)", 100, 10, 2400);
		CIRCLE_DAMAGE = defineDouble(b, "damageV2",
			"Damage each burn tick to everything trapped inside", 15.0, 0.0, 10_000.0);
		CIRCLE_INTERVAL = defineInt(b, "burnInterval", "Ticks between burn ticks", 10, 1, 100);
		CIRCLE_STACK_INTERVAL = defineInt(b, "stackInterval",
			"Ticks between Soulfire stacks for something trapped inside", 20, 1, 400);
		CIRCLE_COOLDOWN = defineInt(b, "cooldown", "Cooldown (ticks, from the cast)", 440, 0, 24_000);
		b.pop();

		b.comment(
			"Hell Chain flame vortex (round 220): keep the lasso whirling and its fire gathers into a vortex overhead; attack launches it along your look, letting the lasso go shoots it off at random. It runs over the ground leaving a trail of fire, sucks up what it meets, whirls and burns it (Soulfire). Zarathos Unleashed: the angelic vortex, bigger and longer lived")
			.push("hell_chain_vortex");
		// With the default of 160 ticks, the text's own rule of a third puts the start of
		// gathering near 53 ticks.
		VORTEX_SPIN_TICKS = defineInt(b, "spinTicks",
			"How long the lasso must whirl for the vortex to form (ticks; the fire starts gathering at about a third of this)",
			160, 20, 2400);
		VORTEX_MASTERY = defineDouble(b, "mastery",
			"Rider mastery needed (0..1; 0.5 = 50%)", 0.5, 0.0, 1.0);
		VORTEX_LIFE = defineInt(b, "lifeTicks", "How long a launched vortex lasts (ticks)", 200, 20, 2400);
		VORTEX_SPEED = defineDouble(b, "speed", "How fast it travels (blocks a tick)", 0.42, 0.05, 2.0);
		VORTEX_DAMAGE = defineDouble(b, "damage",
			"Damage each burn tick to what it holds or stands in it", 14.0, 0.0, 10_000.0);
		VORTEX_INTERVAL = defineInt(b, "burnInterval", "Ticks between burn ticks", 10, 1, 100);
		VORTEX_STACK_INTERVAL = defineInt(b, "stackInterval",
			"Ticks between Soulfire stacks for what it holds", 20, 1, 400);
		VORTEX_PULL_RADIUS = defineDouble(b, "pullRadius",
			"It drags things toward it from this far (blocks, at normal size)", 7.0, 0.0, 32.0);
		VORTEX_CAPTURE_RADIUS = defineDouble(b, "captureRadius",
			"What comes this near is sucked up into it (blocks, at normal size)", 2.4, 0.5, 12.0);
		// 0 is in range, which would leave the vortex able to hold nothing.
		VORTEX_MAX_CAPTIVES = defineInt(b, "maxCaptives",
			"How many creatures it can hold at once", 10, 0, 64);
		VORTEX_HOLD_TICKS = defineInt(b, "holdTicks",
			"How long one creature is whirled before it is thrown out (ticks)", 70, 5, 2400);
		VORTEX_FLING = defineDouble(b, "fling",
			"How hard it throws them out (blocks a tick)", 1.1, 0.0, 4.0);
		VORTEX_TRAIL_TICKS = defineInt(b, "trailTicks",
			"How long the fire it leaves on the ground burns (ticks; 0: none)", 80, 0, 1200);
		VORTEX_TRAIL_DAMAGE = defineDouble(b, "trailDamage",
			"Damage each burn tick to what stands in that fire", 5.0, 0.0, 10_000.0);
		VORTEX_FIRE_SECONDS = defineInt(b, "fireSeconds",
			"Seconds of ordinary burning too (0: none)", 4, 0, 60);
		VORTEX_COOLDOWN = defineInt(b, "cooldown",
			"Ticks after a launch before a new vortex can start to gather", 300, 0, 24_000);
		b.pop();

		// Building fixes the layout, so every define and every push/pop pair has to come before
		// this line.
		SPEC = b.build();

	}

	/**
	 * Appends the default so the file shows it. For the range setting the stored comment reads
	 * "Reach of the pellets and the slug (blocks). Default 20.0.", because a double prints with
	 * its decimal point. defineInRange then bounds the value to min..max.
	 */
	private static ModConfigSpec.DoubleValue defineDouble(ModConfigSpec.Builder b, String key,
		String comment, double def, double min, double max)
	{
		return b.comment(comment + ". Default " + def + '.').defineInRange(key, def, min, max);
	}

	/**
	 * Int twin of defineDouble: pellets with default 8 gives the text "Pellets a shot. Default
	 * 8.", with no decimal point.
	 */
	private static ModConfigSpec.IntValue defineInt(ModConfigSpec.Builder b, String key, String comment,
		int def, int min, int max)
	{
		return b.comment(comment + ". Default " + def + '.').defineInRange(key, def, min, max);
	}

	/** Live value; falls back to the default before the spec has been loaded. */
	public static double get(ModConfigSpec.DoubleValue v)
	{
		// isLoaded picks between the file's value and the default. The catch covers an
		// IllegalStateException from either read, so a caller that runs before a config is loaded
		// still gets a number instead of an exception.
		try
		{
			return SPEC.isLoaded() ? v.get() : v.getDefault();
		}
		catch (IllegalStateException e)
		{
			return v.getDefault();
		}
	}

	/**
	 * Same fallback order as the double version; for example, GUN_PELLETS reads 8 until a file is
	 * loaded.
	 */
	public static int get(ModConfigSpec.IntValue v)
	{
		try
		{
			return SPEC.isLoaded() ? v.get() : v.getDefault();
		}
		catch (IllegalStateException e)
		{
			return v.getDefault();
		}
	}

	/**
	 * Narrows the value for callers doing float maths; a setting like 0.42 becomes the nearest
	 * float, not exactly 0.42.
	 */
	public static float f(ModConfigSpec.DoubleValue v)
	{
		return (float) get(v);
	}

}
