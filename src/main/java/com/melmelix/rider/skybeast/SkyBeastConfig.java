/*
 * Builds one server-side config spec, with every key in a single "hell_leviathan" section,
 * covering the leviathan's health, armour, regeneration, flight and boost speeds, lasso range,
 * fireball and flamethrower settings and the slow-fall time after leaving its back. The static
 * block sets every value handle before SPEC is built. Callers read values through the two get
 * overloads, which return a caller-supplied fallback while the spec is not loaded.
 */
package com.melmelix.rider.skybeast;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config for the hell leviathan: its bulk (a leviathan at rest is 400 health and 12 armour),
 * flight, the lasso, the fire attacks and the dismount mercy.
 */
public final class SkyBeastConfig {
	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.DoubleValue HEALTH;
	public static final ModConfigSpec.DoubleValue ARMOR;
	public static final ModConfigSpec.DoubleValue REGEN;

	public static final ModConfigSpec.DoubleValue FLY_SPEED;
	public static final ModConfigSpec.DoubleValue BOOST_SPEED;
	public static final ModConfigSpec.DoubleValue LASSO_RANGE;

	public static final ModConfigSpec.DoubleValue FIREBALL_DAMAGE;
	public static final ModConfigSpec.DoubleValue FIREBALL_RADIUS;
	public static final ModConfigSpec.DoubleValue FIREBALL_SPEED;
	public static final ModConfigSpec.IntValue FIREBALL_COOLDOWN;
	public static final ModConfigSpec.DoubleValue FLAME_DAMAGE;
	public static final ModConfigSpec.DoubleValue FLAME_RANGE;
	public static final ModConfigSpec.IntValue FLAME_FIRE_SECONDS;

	public static final ModConfigSpec.IntValue SLOW_FALL_TICKS;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		// push opens the section and the pop below closes it, so every key defined in between is
		// stored under hell_leviathan.
		b.push("hell_leviathan");
		// Each defineInRange call takes the key, default, minimum and maximum; health, for
		// example, defaults to 900 and is held between 400 and 4096.
		HEALTH = b.comment("Max health of a leviathan while it burns under a Rider (alive it has 400). Default 900.")
				.defineInRange("health", 900.0D, 400.0D, 4096.0D);
		ARMOR = b.comment("Armour points in the hell form (alive it has 12; fire and explosions never hurt it, and no single blow takes more than 14). Default 28.")
				.defineInRange("armor", 28.0D, 12.0D, 30.0D);
		REGEN = b.comment("Health it regains per second in the hell form. Default 4.")
				.defineInRange("regenPerSecond", 4.0D, 0.0D, 100.0D);
		FLY_SPEED = b.comment("Flight speed, blocks per tick (the plain chopper tops out at 1.9). Default 1.25.")
				.defineInRange("flySpeed", 1.25D, 0.2D, 4.0D);
		BOOST_SPEED = b.comment("Flight speed while sprinting, blocks per tick. Default 2.3.")
				.defineInRange("boostSpeed", 2.3D, 0.2D, 4.0D);
		LASSO_RANGE = b.comment("How far off the Hell Chain's lasso catches a leviathan (blocks; they drift 24 to 60 over the ground). Default 96.")
				.defineInRange("lassoRange", 96.0D, 16.0D, 128.0D);
		FIREBALL_DAMAGE = b.comment("A fireball's damage at its heart (scaled like the Rider's other abilities; half at the blast's edge). Default 26.")
				.defineInRange("fireballDamage", 26.0D, 0.0D, 400.0D);
		FIREBALL_RADIUS = b.comment("A fireball's blast radius (blocks; it never breaks blocks). Default 5.")
				.defineInRange("fireballRadius", 5.0D, 0.5D, 16.0D);
		FIREBALL_SPEED = b.comment("A fireball's speed, blocks per tick. Default 2.6.")
				.defineInRange("fireballSpeed", 2.6D, 0.5D, 3.6D);
		FIREBALL_COOLDOWN = b.comment("Ticks between fireballs. Default 14.")
				.defineInRange("fireballCooldown", 14, 2, 200);
		FLAME_DAMAGE = b.comment("The flamethrower's damage per hit (five hits a second). Default 6.")
				.defineInRange("flamethrowerDamage", 6.0D, 0.0D, 200.0D);
		FLAME_RANGE = b.comment("The flamethrower's reach (blocks). Default 18.")
				.defineInRange("flamethrowerRange", 18.0D, 4.0D, 48.0D);
		FLAME_FIRE_SECONDS = b.comment("Seconds the flamethrower (and a fireball) sets what it hits burning. Default 6.")
				.defineInRange("fireSeconds", 6, 0, 60);
		SLOW_FALL_TICKS = b.comment("Ticks of slow falling for whoever leaves its back in mid-air. Default 400.")
				.defineInRange("dismountSlowFallTicks", 400, 0, 2400);
		b.pop();
		// SPEC is built last, after the pop, so that every handle above is part of it.
		SPEC = b.build();
	}

	private SkyBeastConfig() {
	}

	/** Config value with a safe fallback for pre-load reads. */
	public static double get(ModConfigSpec.DoubleValue value, double fallback) {
		try {
			// While the file is not yet loaded, isLoaded is false and the fallback is returned;
			// get(FLY_SPEED, 1.25) gives 1.25 then and the file's value afterwards.
			return SPEC.isLoaded() ? value.get() : fallback;
		} catch (IllegalStateException e) {
			return fallback;
		}
	}

	/**
	 * This overload follows the same pattern for integer settings such as FIREBALL_COOLDOWN.
	 */
	public static int get(ModConfigSpec.IntValue value, int fallback) {
		try {
			return SPEC.isLoaded() ? value.get() : fallback;
		} catch (IllegalStateException e) {
			return fallback;
		}
	}
}
