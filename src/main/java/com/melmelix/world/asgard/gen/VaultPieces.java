package com.melmelix.world.asgard.gen;

/**
 * The vault: an entrance passage and landing above a flooded cave, three
 * bridges stepping down to a walled platform, and a terraced temple with a
 * front pylon, a central hall and relic alcoves.
 */
public final class VaultPieces {

	/** Floor level of the entrance passage and landing. */
	public static final int PASS_FLOOR = 90;

	// ── approach ──────────────────────────────────────────────────────────
	static final int PASS_Z1 = -100;
	static final int LANDING_Z0 = -109;
	static final int LANDING_Z1 = -121;
	static final int LANDING_HX = 32;
	static final int CZ = -205;
	static final int RX = 100;
	static final int RZ = 96;
	static final int WATER_TOP = 40;
	static final int WATER_BOT = 38;
	static final int BED = 37;
	static final int BRIDGE_Z0 = -122;
	static final int BRIDGE_LEN = 46;
	static final int[][] BRIDGES = {{0, 4}, {-24, 2}, {24, 2}};
	public static final int FLOOR = 71;
	static final int PLAT_HX = 46;
	static final int PLAT_Z0 = -169;
	static final int PLAT_Z1 = -257;
	static final int[][] TIERS = {{72, 81, 34, -182, -250}, {82, 89, 28, -184, -244}, {90, 95, 22, -186, -238}};
	static final int PYLON_TOP = 100;
	static final int PYLON_BACK = -192;
	static final int DOOR_Z = -175;
	static final int VEST_Z = -187;
	static final int HALL_Z = -228;
	static final int HALL_TOP = 93;
	static final int ALCOVE_TOP = 80;
	static final int[] ALCOVE_Z = {-198, -208, -218};
	static final int ALCOVE_HZ = 3;
	static final int PLINTH_HZ = 2;

	/** {x, z, facing, relic id} for each plinth relic. */
	public static final Object[][] RELICS = {
			{-7, -198, "E", "WARLOCKS_EYE"},
			{7, -198, "W", "TUNING_FORK"},
			{-7, -208, "E", "TABLET_OF_LIFE_AND_TIME"},
			{7, -208, "W", "ETERNAL_FLAME"},
			{-7, -218, "E", "CROWN_OF_SURTUR"},
			{7, -218, "W", "GAUNTLET_REPLICA"},
			{0, -227, "S", "CASKET_OF_ANCIENT_WINTERS"}};
	public static final int RELIC_Y = 74;

	/** x, z positions of the two guards. */
	public static final double[][] GUARDS = {{-4.5, -172.5}, {5.5, -172.5}};

	/** Bounds of the vault piece. */
	public static final int X0 = -106;
	public static final int X1 = 106;
	public static final int Y0 = 31;
	public static final int Y1 = 112;
	public static final int Z0 = -309;
	public static final int Z1 = -100;

	private VaultPieces() {}

	/** Squared normalised distance from the cave centre (1.0 at the rim). */
	static double rn2(int x, int z) {
		double a = x / (double) RX;
		double b = (z - CZ) / (double) RZ;
		return a * a + b * b;
	}

	/** Cave roof height at (x, z), lower toward the rim, with some noise. */
	static int ceiling(int x, int z) {
		return (int) Math.round(104.0 - 6.0 * rn2(x, z) + 2.0 * Noise.value(x / 9.0, z / 9.0, 31255L));
	}

	/** Bridge deck height at step s along the bridge: drops about 3 every
	 *  7 steps and never goes below FLOOR. */
	static int deck(int s) {
		// Every 7 steps of s the deck drops 3: it holds level for s%7 of 0..3, then falls 1 per
		// step for s%7 of 4..6. The outer min clamps the total drop at PASS_FLOOR - FLOOR = 19.
		// For example s = 10 gives 3*1 + min(3, 0) = 3, so the deck is at 87, and the clamp
		// reaches FLOOR at s = 44.
		return PASS_FLOOR - Math.min(PASS_FLOOR - FLOOR, 3 * (s / 7) + Math.max(0, Math.min(3, s % 7 - 3)));
	}

	/** Bridge index whose span (planks + curbs) contains x, else -1. */
	static int bridgeAt(int x) {
		for (int i = 0; i < BRIDGES.length; i++) {
			// The first matching bridge wins, so the spans in BRIDGES should stay apart. The
			// half-width counts the curb column as part of the span.
			if (Math.abs(x - BRIDGES[i][0]) <= BRIDGES[i][1]) return i;
		}
		return -1;
	}

	/** True where the temple's terraces or pylon are solid. */
	static boolean templeSolid(int x, int y, int z) {
		return tier(x, y, z) >= 0 || pylon(x, y, z);
	}

	/** Terrace index at (x,y,z), or -1. Terraces step inward as they climb. */
	static int tier(int x, int y, int z) {
		for (int i = 0; i < TIERS.length; i++) {
			int[] t = TIERS[i];
			if (y < t[0] || y > t[1]) continue;
			// Each terrace pulls in one block on every side for each 3 blocks it climbs, so the
			// outline steps inward with height. tierFace repeats this formula and must stay in
			// step with it.
			int in = (y - t[0]) / 3;
			if (Math.abs(x) <= t[2] - in && z <= t[3] - in && z >= t[4] + in) return i;
		}
		return -1;
	}

	/** Pylon half-width and north face z at height y; both taper toward
	 *  the top. */
	static int pylonHalf(int y) {
		// Integer division over the 28 levels from FLOOR + 1 to PYLON_TOP. The half-width shrinks
		// from 8 at the base to 3 at PYLON_TOP.
		return 8 - (y - (FLOOR + 1)) * 5 / (PYLON_TOP - (FLOOR + 1));
	}

	static int pylonFront(int y) {
		// The front face recedes from z = -174 at the base to -180 at PYLON_TOP, and PYLON_BACK
		// stays fixed.
		return -174 - (y - (FLOOR + 1)) * 6 / (PYLON_TOP - (FLOOR + 1));
	}

	static boolean pylon(int x, int y, int z) {
		if (y < FLOOR + 1 || y > PYLON_TOP + 1) return false;
		// The single layer above PYLON_TOP is a 3-wide, 3-deep capstone set at the top front face.
		if (y > PYLON_TOP) {
			return Math.abs(x) <= 1 && z <= pylonFront(PYLON_TOP) && z >= pylonFront(PYLON_TOP) - 2;
		}
		return Math.abs(x) <= pylonHalf(y) && z <= pylonFront(y) && z >= PYLON_BACK;
	}

	/** Alcove index at (x,y,z): slot*2 + side (1 for x > 0), or -1. */
	static int alcove(int x, int y, int z) {
		int ax = Math.abs(x);
		if (ax < 4 || ax > 8 || y < FLOOR + 1 || y > ALCOVE_TOP) return -1;
		for (int i = 0; i < ALCOVE_Z.length; i++) {
			// For a cell between two slots, the first slot within ALCOVE_HZ wins. Callers get the
			// slot back with a / 2.
			if (Math.abs(z - ALCOVE_Z[i]) <= ALCOVE_HZ) return i * 2 + (x > 0 ? 1 : 0);
		}
		return -1;
	}

	/** True for the temple's open interior: entrance corridor, vestibule,
	 *  hall and alcoves. */
	static boolean inside(int x, int y, int z) {
		int ax = Math.abs(x);
		if (y <= FLOOR) return false;
		// The entrance corridor starts one block inside the platform edge and runs back to the
		// vestibule. The vestibule beside it is wider and taller.
		if (ax <= 2 && y <= FLOOR + 8 && z <= PLAT_Z0 - 1 && z >= VEST_Z) return true;
		if (ax <= 3 && y <= FLOOR + 9 && z <= DOOR_Z - 2 && z >= VEST_Z) return true;
		// The hall runs from just behind VEST_Z back to HALL_Z, at the same width as the
		// vestibule, but it rises to HALL_TOP.
		if (ax <= 3 && y <= HALL_TOP && z < VEST_Z && z >= HALL_Z) return true;
		return alcove(x, y, z) >= 0;
	}

	static final class Vault extends Piece {
		Vault() {
			super(60, new Box(X0, Y0, Z0, X1, Y1, Z1));
		}

		@Override
		protected Mat at(int x, int y, int z) {
			int ax = Math.abs(x);
			// ── entrance passage leading onto the landing ──
			if (ax <= 3 && z <= PASS_Z1 && z > LANDING_Z0) {
				if (y == PASS_FLOOR) return ax == 3 ? Mat.GOLD : Mat.BLACKSTONE_BRICKS;
				if (y > PASS_FLOOR && y <= PASS_FLOOR + 7) return Mat.AIR;
				// A null here for the roof layer or the x = 4 column leaves those cells to the
				// side-wall check below or to later pieces.
				if (y == PASS_FLOOR + 8 || ax == 4) return null;
			}
			if (ax == 4 && z <= PASS_Z1 && z > LANDING_Z0 && y > PASS_FLOOR && y <= PASS_FLOOR + 7) {
				return y == PASS_FLOOR + 4 && Math.floorMod(z, 4) == 0 ? Mat.LIGHT : Mat.POLISHED_BLACKSTONE;
			}

			// Order sets precedence: landing, then temple, then bridges, then cave. Each stage
			// returns null to defer to the next one.
			Mat m = landing(x, y, z);
			if (m != null) return m;
			if (z <= PLAT_Z0 && z >= PLAT_Z1 && ax <= PLAT_HX + 1) {
				m = temple(x, y, z);
				if (m != null) return m;
			}
			m = bridge(x, y, z);
			if (m != null) return m;
			return hall(x, y, z);
		}

		private static Mat landing(int x, int y, int z) {
			int ax = Math.abs(x);
			if (ax > LANDING_HX || z > LANDING_Z0 || z < LANDING_Z1) return null;
			boolean rim = z == LANDING_Z1 || ax == LANDING_HX;
			if (y == PASS_FLOOR) {
				return rim ? Mat.GOLD : Math.floorMod(x, 8) == 0 ? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
			}
			if (y < PASS_FLOOR && y >= PASS_FLOOR - 8) {
				// The fill widens by one block in z for each level below the landing floor, which
				// gives a 45° batter under the rim.
				return LANDING_Z1 + (PASS_FLOOR - y) <= z ? Mat.BLACKSTONE_BRICKS : null; // battered fill
			}
			if (y > PASS_FLOOR && y <= PASS_FLOOR + 7) {
				// rail along the rim, left open where a bridge deck meets it
				if (y == PASS_FLOOR + 1 && rim && (z != LANDING_Z1 || bridgeAt(x) < 0 || bridgeCurb(x))) {
					return Mat.DARK_RAIL;
				}
				if (y == PASS_FLOOR + 2 && rim && Math.floorMod(x, 8) == 4 && z == LANDING_Z1) return Mat.LANTERN;
				return Mat.AIR;
			}
			return null;
		}

		private static boolean bridgeCurb(int x) {
			int i = bridgeAt(x);
			return i >= 0 && Math.abs(x - BRIDGES[i][0]) == BRIDGES[i][1];
		}

		private static Mat bridge(int x, int y, int z) {
			// s counts steps south of BRIDGE_Z0 and runs from 0 to BRIDGE_LEN inclusive. With
			// BRIDGE_Z0 = -122 and a length of 46, it ends at z = -168, just before PLAT_Z0.
			int s = BRIDGE_Z0 - z;
			if (s < 0 || s > BRIDGE_LEN) return null;
			int i = bridgeAt(x);
			if (i < 0) return null;
			int d = Math.abs(x - BRIDGES[i][0]);
			boolean curb = d == BRIDGES[i][1];
			int f = deck(s);
			// A stair block goes down only where the next step is lower. The s < BRIDGE_LEN guard
			// stops the lookup past the last step.
			boolean stair = s < BRIDGE_LEN && deck(s + 1) < f; // step down to the next deck height
			if (y == f) {
				return curb ? Mat.GOLD : stair ? Mat.DARK_STAIRS_S : Mat.BLACKSTONE_BRICKS;
			}
			if (y == f - 1) return curb ? Mat.CHISELED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
			if (curb && y == f + 1) return Mat.DARK_RAIL;
			if (curb && y == f + 2 && s % 7 == 0) return Mat.LANTERN; // lantern every 7 steps
			if (y > f && y <= f + 4) return Mat.AIR;
			if (y < f - 1 && y > BED && d < BRIDGES[i][1]) {
				// three piers under each bridge
				if (Math.abs(s - 12) <= 1 || Math.abs(s - 26) <= 1 || Math.abs(s - 40) <= 1) {
					// The piers sit at s = 12, 26 and 40, each 3 wide, and all three share s % 14
					// == 12. Their two outer rows get chiselled blocks near the deck.
					return Math.abs(s % 14 - 12) == 1 && y > f - 4 ? Mat.CHISELED_BLACKSTONE : Mat.BLACKSTONE;
				}
			}
			return null;
		}

		private static Mat hall(int x, int y, int z) {
			double r = rn2(x, z);
			// The band 1.0 <= r < 1.1 is solid rock shell. Beyond r = 1.1, the cell is left to
			// other pieces.
			if (r >= 1.1) return null;
			int top = ceiling(x, z);
			if (r < 1.0) {
				if (y > WATER_TOP && y <= top) return Mat.AIR;
				if (y >= WATER_BOT && y <= WATER_TOP) return Mat.WATER;
				if (y == BED) {
					return Noise.hash3(x, y, z, 23532L) < 0.018 ? Mat.SEA_LANTERN : Mat.BLACK_CONCRETE;
				}
			}
			// The shell reaches 4 blocks above and below the carved space, with its mix of rock
			// chosen by a hash of the cell.
			if (y >= BED - 4 && y <= top + 4) {
				double n = Noise.hash3(x, y, z, 55884L);
				return n < 0.55 ? Mat.BLACKSTONE : n < 0.85 ? Mat.DEEPSLATE : Mat.DEEPSLATE_TILES;
			}
			return null;
		}

		private static Mat temple(int x, int y, int z) {
			int ax = Math.abs(x);
			// ── interior: air, with plinths ───────────────────────────────
			if (inside(x, y, z)) {
				Mat p = plinth(x, y, z);
				return p != null ? p : Mat.AIR;
			}
			// ── lining: floor or massing cells touching the interior ──────
			if ((y <= FLOOR || templeSolid(x, y, z))
					&& (inside(x, y - 1, z) || inside(x, y + 1, z)
						|| inside(x + 1, y, z) || inside(x - 1, y, z)
						|| inside(x, y, z + 1) || inside(x, y, z - 1))) {
				Mat w = lining(x, y, z);
				if (w != null) return w;
			}
			// ── sea lanterns behind the bars of the hall's back wall ──────
			if (z == HALL_Z - 2 && ax <= 2 && y >= FLOOR + 5 && y <= FLOOR + 21) return Mat.SEA_LANTERN;
			// ── terraces and pylon ────────────────────────────────────────
			if (templeSolid(x, y, z)) {
				return pylon(x, y, z) ? pylonFace(x, y, z) : tierFace(x, y, z);
			}
			// ── platform floor, gold-rimmed ───────────────────────────────
			if (ax <= PLAT_HX && y <= FLOOR && y >= FLOOR - 5) {
				boolean edge = ax == PLAT_HX || z == PLAT_Z0 || z == PLAT_Z1;
				if (y == FLOOR) return edge ? Mat.GOLD
						: Math.floorMod(x, 10) == 0 || Math.floorMod(z, 10) == 0
								? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
				return y == FLOOR - 1 && edge ? Mat.CHISELED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
			}
			if (ax <= PLAT_HX && (y == FLOOR + 1 || y == FLOOR + 2)
					&& (ax == PLAT_HX || z == PLAT_Z0 || z == PLAT_Z1)) {
				// The gap matches the landing rail's gap, so every deck runs through onto the
				// platform.
				if (z == PLAT_Z0 && bridgeAt(x) >= 0 && !bridgeCurb(x)) return null; // opening for a bridge deck
				if (y == FLOOR + 1) return Mat.DARK_RAIL;
				return Math.floorMod(x + z, 8) == 0 ? Mat.LANTERN : null;
			}
			// ── stepped under-fill below the platform ─────────────────────
			if (y < FLOOR - 5 && y > BED) {
				// The fill pulls in one block for each 2 levels down, up to a pull-in of 10.
				int in = Math.min(10, (FLOOR - 5 - y) / 2);
				if (ax <= PLAT_HX - in && z <= PLAT_Z0 - in && z >= PLAT_Z1 + in) {
					return Math.floorMod(y, 6) == 0 ? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE;
				}
			}
			return null;
		}

		private static Mat plinth(int x, int y, int z) {
			int ax = Math.abs(x);
			int a = alcove(x, y, z);
			if (a >= 0) { // relic alcove: plinth and step
				int c = ALCOVE_Z[a / 2];
				// The plinth fills the 5 cells nearest the outer wall, and the slab step sits one
				// column in from it.
				if (Math.abs(z - c) <= PLINTH_HZ && ax >= 6) {
					if (y == FLOOR + 1) return ax == 6 ? Mat.SEA_LANTERN : Mat.WHITE_CONCRETE;
					if (y == FLOOR + 2) return Mat.SMOOTH_STONE;
				}
				if (Math.abs(z - c) <= 2 && ax == 5 && y == FLOOR + 1) return Mat.SMOOTH_SLAB;
				return null;
			}
			// plinth at the far end of the hall
			if (ax <= 1 && z >= HALL_Z && z <= HALL_Z + 2) {
				if (y == FLOOR + 1) return z == HALL_Z + 2 ? Mat.SEA_LANTERN : Mat.WHITE_CONCRETE;
				if (y == FLOOR + 2) return Mat.SMOOTH_STONE;
			}
			if (ax <= 1 && z == HALL_Z + 3 && y == FLOOR + 1) return Mat.SMOOTH_SLAB;
			return null;
		}

		private static Mat lining(int x, int y, int z) {
			int ax = Math.abs(x);
			if (y == FLOOR) { // floor under the interior
				if (alcove(x, y + 1, z) >= 0) return Mat.POLISHED_BLACKSTONE;
				if (ax == 3) return Mat.WHITE_CONCRETE;
				return ax <= 1 ? Mat.BLACKSTONE_BRICKS : Mat.POLISHED_BLACKSTONE;
			}
			if (z == HALL_Z - 1) { // back wall of the hall: bars in front of the lanterns
				if (ax <= 2 && y >= FLOOR + 5 && y <= FLOOR + 21) return Mat.BARS;
				if ((ax == 3 && y >= FLOOR + 4) || y == FLOOR + 4 || y == HALL_TOP) return Mat.GOLD;
				return Mat.POLISHED_DEEPSLATE;
			}
			// alcove next to this cell, or directly below it
			int a = -1;
			for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}}) {
				// The {0,0} offset tests the cell below, so the lintel over an alcove counts as
				// its wall.
				if (alcove(x + d[0], y - (d[0] == 0 && d[1] == 0 ? 1 : 0), z + d[1]) >= 0) {
					a = alcove(x + d[0], y - (d[0] == 0 && d[1] == 0 ? 1 : 0), z + d[1]);
					break;
				}
			}
			if (a >= 0 && ax >= 4) {
				if (y == ALCOVE_TOP + 1) return ax == 4 ? Mat.GILDED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
				// spiral pattern on the alcove walls
				int c = ALCOVE_Z[a / 2];
				// The back wall of an alcove, at |x| = 9, is patterned on z. Its side walls are
				// patterned on x.
				double u = ax == 4 + ALCOVE_HZ + 2 ? z - c : ax - 6.5;
				double v = y - (FLOOR + 5.5);
				double rr = Math.sqrt(u * u + v * v) + 0.6 * Math.atan2(v, u);
				return Math.floorMod((int) Math.round(rr * 1.4), 4) == 0
						? Mat.POLISHED_TUFF : Mat.POLISHED_DEEPSLATE;
			}
			if (ax == 4) {
				if (y == ALCOVE_TOP + 1 || y == ALCOVE_TOP + 3) return Mat.GOLD;
				if (y == ALCOVE_TOP + 2) return Math.floorMod(z, 2) == 0 ? Mat.CHISELED_BLACKSTONE : Mat.CHISELED_TUFF;
				if (y > ALCOVE_TOP + 3 && Math.floorMod(z, 5) == 0) return Mat.TUFF_BRICKS;
				return Mat.POLISHED_DEEPSLATE;
			}
			if (y == HALL_TOP + 1 || (y == ALCOVE_TOP + 1 && z >= VEST_Z)) {
				// ceiling lights every 8 blocks along the centre line
				return ax == 0 && Math.floorMod(z, 8) == 0 ? Mat.LIGHT : Mat.BLACKSTONE_BRICKS;
			}
			return Mat.POLISHED_DEEPSLATE;
		}

		private static Mat tierFace(int x, int y, int z) {
			int i = tier(x, y, z);
			int[] t = TIERS[i];
			int in = (y - t[0]) / 3;
			boolean side = Math.abs(x) == t[2] - in;
			boolean face = z == t[3] - in || z == t[4] + in;
			if (y == t[1]) return side || face ? Mat.GLASS : Mat.BLACKSTONE_BRICKS;
			if (y == t[0] + 4) return Mat.GOLD;
			if ((face && Math.floorMod(x, 6) == 0) || (side && Math.floorMod(z, 6) == 0)) {
				return Mat.POLISHED_BLACKSTONE;
			}
			return Mat.DEEPSLATE_TILES;
		}

		private static Mat pylonFace(int x, int y, int z) {
			int ax = Math.abs(x);
			// PASS_FLOOR + 10 is 100, which is PYLON_TOP, so only the capstone above it lights up.
			if (y > PASS_FLOOR + 10) return Mat.LIGHT; // lamp on the capstone
			if (z >= pylonFront(y) - 1 && ((ax == 3 && y <= FLOOR + 9) || (y == FLOOR + 9 && ax <= 3))) {
				// gold door frame on the front face
				return Mat.GOLD_BLOCK;
			}
			double d = Math.hypot(x, y - (FLOOR + 18.5));
			if (z >= pylonFront(y) - 1) { // gold ring around a glass eye
				if (d > 2.6 && d < 3.5) return Mat.GOLD_BLOCK;
				if (d <= 1.2) return Mat.GLASS;
			}
			int u = x + z;
			if (Math.floorMod(u + y, 9) == 0 || Math.floorMod(u - y, 9) == 0) return Mat.GOLD;
			return y == PYLON_TOP ? Mat.CHISELED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
		}
	}
}
