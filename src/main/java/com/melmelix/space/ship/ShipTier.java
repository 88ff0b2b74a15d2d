package com.melmelix.space.ship;

import java.util.Locale;

import net.minecraft.world.entity.EntityType;

/**
 * One entry per hull: its size, flight, defence, energy and weapons,
 * its storage, its seats and the mount points the rest of the mod
 * places guns, retros and pods on.
 */
public enum ShipTier {
	/**
	 * Size arguments are length, span, height, hit width, hit height, pad width, pad length. The
	 * seat array is returned as is by seats(), unlike the mount methods, so writing into it
	 * changes the tier for everyone.
	 */
	T1("starfighter",  new Size(5.60f, 4.50f, 2.0f, 3.2f, 2.0f, 7, 8),
			new Flight(1.6, 3.4, 6.0, 9.5, 1.00, 1.0f, 70, 140),
			new Defence(100, 0, 0, 0.00f, 0.05f),
			new Energy(Fuel.OIL, 6000f, 1.0f),
			new Weapons(2, 2.0f, 8, 4.0, 0, 0f, 0, 0, 0f, 0, 0f),
			9, false, false,
			new double[][] {{0, 0.60, 0.40}, {0, 0.60, -0.36}},
			0.75f),
	T2("shuttle", new Size(14.5f, 11.0f, 5.6f, 6.6f, 4.5f, 15, 18),
			new Flight(1.8, 3.7, 6.5, 10.0, 0.95, 0.85f, 80, 140),
			new Defence(160, 30, 120, 0.30f, 0.06f),
			new Energy(Fuel.OIL, 9000f, 1.25f),
			new Weapons(2, 3.0f, 7, 4.5, 0, 0f, 0, 0, 0f, 0, 0f),
			27, false, true,
			new double[][] {{-0.825, 1.275, 3.525}, {0.825, 1.275, 3.525},
					{-0.825, 1.275, 0.675}, {0.825, 1.275, 0.675}},
			2.7f),
	T3("gunship", new Size(20.50f, 16.0f, 6.5f, 8.4f, 5.1f, 20, 24),
			new Flight(2.0, 4.0, 7.5, 11.5, 0.95, 0.75f, 90, 130),
			new Defence(260, 70, 100, 0.60f, 0.08f),
			new Energy(Fuel.OIL, 12000f, 1.5f),
			new Weapons(2, 5.0f, 5, 5.0, 4, 18f, 30, 96.0, 10f, 200, 0f),
			54, false, true,
			new double[][] {{-0.90, 1.725, 5.850}, {0.90, 1.725, 5.850},
					{-0.90, 1.725, 3.000}, {0.90, 1.725, 3.000}},
			3.3f),
	T4("vanguard", new Size(32.50f, 22.0f, 10.0f, 10.0f, 6.0f, 26, 36),
			new Flight(2.4, 4.8, 9.0, 14.0, 1.10, 0.65f, 120, 110),
			new Defence(520, 180, 80, 1.50f, 0.15f),
			new Energy(Fuel.BATTERY, 24000f, 1.0f),
			new Weapons(4, 8.0f, 4, 6.0, 8, 26f, 18, 160.0, 16f, 120, 3f),
			27, true, true,
			new double[][] {{-0.800, 3.850, 6.500}, {0.800, 3.850, 6.500}},
			4.0f),

	T5("zenith", new Size(45.3f, 32.0f, 13.0f, 12.0f, 7.5f, 36, 50),
			new Flight(2.8, 5.6, 10.5, 16.5, 1.30, 0.62f, 160, 90),
			new Defence(800, 300, 60, 2.50f, 0.25f),
			new Energy(Fuel.URU, 20000f, 0.1f),
			new Weapons(4, 11.0f, 3, 7.0, 12, 34f, 12, 200.0, 20f, 80, 5f),
			27, true, true,
			new double[][] {{-0.850, 5.350, 8.000}, {0.850, 5.350, 8.000}},
			4.75f),


	/**
	 * The milano is shorter than the zenith yet matches its span and beats it on flight and
	 * shield, and it is the only hull with three seats.
	 */
	T6("milano", new Size(26f, 32.0f, 8.0f, 10.0f, 6.0f, 34, 30),
			new Flight(3.00, 6.00, 12.00, 19.00, 1.50, 0.95f, 220, 70),
			new Defence(680, 440, 45, 3.50f, 0.35f),
			new Energy(Fuel.URU, 20000f, 0.06f),
			new Weapons(2, 11.0f, 3, 7.0, 8, 26f, 18, 160.0, 16f, 120, 5f),
			27, true, true,
			new double[][] {{0.0, 5.000, 7.600},
					{-1.000, 5.150, 5.600}, {1.000, 5.150, 5.600}},
			3.8f);

	/** What the hull drinks. */
	public enum Fuel { OIL, BATTERY, URU }

	/** One hull's shape: dimensions, hitbox and seated pad. */
	public record Size(float length, float span, float height,
					   float hitWidth, float hitHeight, int padWidth, int padLength) {}

	/** Top speeds (air, air boosted, space, space boosted), acceleration,
	 *  turn rate, and the boost duration and refill, in ticks. */
	public record Flight(double airMax, double airBoostMax, double spaceMax,
						 double spaceBoostMax, double accel, float turn,
						 int boostTicks, int boostRefillTicks) {}

	/** Hull and shield points, the shield's recharge delay and rate,
	 *  and the hull's mend. */
	public record Defence(float hull, float shield, int shieldDelay,
						  float shieldRate, float mend) {}

	/** What the hull drinks, how much of it, and how fast it burns. */
	public record Energy(Fuel fuel, float tank, float burn) {}

	/** Guns and missile launchers: damage, cooldowns, bolt speed,
	 *  lock-on settings, missile reload and aim assist. */
	public record Weapons(int guns, float laserDamage, int laserCooldown, double boltSpeed,
						  int missiles, float missileDamage, int lockTicks, double lockRange, float lockCone,
						  int missileReload, float aimAssist) {
		/**
		 * An all-zero loadout: armed() and light() are both false for it.
		 */
		public static final Weapons NONE = new Weapons(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		public boolean armed() { return guns > 0 || missiles > 0; }
		/** Laser-only hulls without missiles or aim assist. */
		public boolean light() { return guns > 0 && missiles == 0 && aimAssist == 0f; }
	}

	private final String id;
	private final Size size;
	private final Flight flight;
	private final Defence defence;
	private final Energy energy;
	private final Weapons weapons;
	private final int storageSlots;
	private final boolean intergalactic;
	private final boolean interior;
	private final double[][] seats;
	private final float pivotY;

	ShipTier(String id, Size size, Flight flight, Defence defence, Energy energy, Weapons weapons, int storageSlots, boolean intergalactic, boolean interior, double[][] seats, float pivotY) {
		this.id = id;
		this.size = size;
		this.flight = flight;
		this.defence = defence;
		this.energy = energy;
		this.weapons = weapons;
		this.storageSlots = storageSlots;
		this.intergalactic = intergalactic;
		this.interior = interior;
		this.seats = seats;
		this.pivotY = pivotY;
	}

	/** The registry path the hull is registered under. */
	public String id() { return id; }
	/** 1..6 -- the tier number. */
	public int level() { return ordinal() + 1; }
	public Size size() { return size; }
	public Flight flight() { return flight; }
	public Defence defence() { return defence; }
	public Energy energy() { return energy; }
	public Weapons weapons() { return weapons; }
	public int storageSlots() { return storageSlots; }
	public boolean intergalactic() { return intergalactic; }
	/** Whether the hull has an interior. */
	public boolean interior() { return interior; }
	/** Whether the hull carries a shield. */
	public boolean hasShield() { return defence.shield > 0; }
	public Fuel fuel() { return energy.fuel; }
	public float tank() { return energy.tank; }

	/** Seat offsets. */
	public double[][] seats() { return seats; }

	public float pivotY() { return pivotY; }

	/** Gun mount positions. */
	public double[][] guns() {
		// Each call builds a fresh array, so callers may change the result freely. The switch has
		// no default, so a new constant will not compile until it gets a case here.
		return switch (this) {
			// Each mount is {x, y, z}, mirrored on x for left and right; the count per tier
			// matches the guns field of its Weapons, two or four.
			case T1 -> new double[][] {{-2.190, 0.840, 0.880}, {2.190, 0.840, 0.880}};
			case T2 -> new double[][] {{-3.830, 1.220, 5.630}, {3.830, 1.220, 5.630}};
			case T3 -> new double[][] {{-6.750, 4.130, 10.130}, {6.750, 4.130, 10.130}};
			case T4 -> new double[][] {{-1.0, 1.75, 14.5}, {1.0, 1.75, 14.5},
					{-9.5, 4.50, 13.0}, {9.5, 4.50, 13.0}};
			case T5 -> new double[][] {{-3.88, 2.25, 22.00}, {3.88, 2.25, 22.00},
					{-13.00, 4.75, 5.00}, {13.00, 4.75, 5.00}};
			case T6 -> new double[][] {{-0.80, 1.76, 11.90}, {0.80, 1.76, 11.90}};
		};
	}

	/** Retro thruster positions; the starfighter has none. */
	public double[][] retros() {
		// The starfighter falls to default and gets an empty array, never null, so callers can
		// loop without a check.
		return switch (this) {
			case T2 -> new double[][] {{-3.83, 2.93, 7.1}, {3.83, 2.93, 7.1}};
			case T3 -> new double[][] {{-2.0, 2.62, 9.4}, {2.0, 2.62, 9.4}};
			case T4 -> new double[][] {{-10.2, 3.00, 14.5}, {10.2, 3.00, 14.5}};
			case T5 -> new double[][] {{-8.60, 3.00, 22.30}, {8.60, 3.00, 22.30}};
			case T6 -> new double[][] {{-7.4, 5.0, 5.8}, {7.4, 5.0, 5.8}};
			default -> new double[0][];
		};
	}

	/** Every hull but the starfighter can brake hard. */
	public boolean hardBrake() {
		return this != T1;
	}

	/** How far the hull's sound carries, growing with its length. */
	public float soundRange() {
		// Worked example: the starfighter reaches 16 + 5.6 * 1.2 = 22.72 blocks, the zenith 16 +
		// 45.3 * 1.2 = 70.36.
		return 16F + size.length() * 1.2F;
	}

	/** Pod positions; only the gunship and above carry them. */
	public double[][] pods() {
		// Tiers below the gunship get an empty array here, not null.
		return switch (this) {
			case T3 -> new double[][] {{-3.94, 1.88, 1.69}, {3.94, 1.88, 1.69}};
			case T4 -> new double[][] {{-5.13, 2.19, 1.12}, {5.13, 2.19, 1.12}};
			case T5 -> new double[][] {{-6.50, 2.56, 3.12}, {6.50, 2.56, 3.12}};
			case T6 -> new double[][] {{-7.50, 5.40, 1.00}, {7.50, 5.40, 1.00}};
			default -> new double[0][];
		};
	}

	/** Handling multipliers against the plain baseline. */
	public record Handling(float boostTurn, float boostAccel, float vtol, float mass, float cruiseBurn, float scan) {
		public static final Handling PLAIN = new Handling(1f, 1f, 1f, 1f, 1f, 1f);
	}

	// The milano's own handling.
	private static final Handling HERO = new Handling(1.4f, 1.25f, 1.6f, 0.55f, 0.6f, 1.5f);

	/** This hull's handling multipliers. */
	public Handling handling() {
		// Only the milano gets non-baseline handling; every other tier shares the one PLAIN
		// instance.
		return this == T6 ? HERO : Handling.PLAIN;
	}

	/** Seated footprint: pad width and length. */
	public int[] pad() {
		// Built anew on each call from the Size record; index 0 is width, index 1 is length.
		return new int[] {size.padWidth(), size.padLength()};
	}

	/** The translation key of the hull's name. */
	public String langKey() {
		// The key is always lower case, since every id is, e.g. "entity.melmelix.milano".
		return "entity.melmelix." + id;
	}

	/** The hull one tier below, or null for the first. */
	public ShipTier previous() {
		// Relies on declaration order being tier order; reordering the constants changes level(),
		// previous(), byOrdinal() and the creative tab order.
		return ordinal() == 0 ? null : values()[ordinal() - 1];
	}

	public static ShipTier byOrdinal(int i) {
		var all = values();
		// Out-of-range indices are clamped rather than rejected, so -3 gives T1 and 99 gives T6; a
		// bad saved ordinal never throws.
		return all[Math.max(0, Math.min(all.length - 1, i))];
	}

	public static ShipTier byId(String id) {
		// Matching is case-insensitive on the argument only, so "Gunship" finds T3; the stored ids
		// are lower case. Unknown ids give null, and a null argument throws.
		for (var t : values()) if (t.id.equals(id.toLowerCase(Locale.ROOT))) return t;
		return null;
	}

	public static ShipTier of(EntityType<?> type) {
		// Any entity type that is not one of the six hulls falls back to the starfighter rather
		// than null, so callers always get a tier.
		for (var t : values()) if (Ships.type(t) == type) return t;
		return T1;
	}
}
