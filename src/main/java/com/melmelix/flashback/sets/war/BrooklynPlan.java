/*
 * Maps any block position to a block code from WarCodes, with WarCodes.NONE meaning nothing is
 * placed, so a world can be filled column by column with no stored state. The only fields are
 * constant tables, and every varied choice comes from RealmNoise.hash of fixed seeds, so repeated
 * calls give the same answer. at() clips to the vertical range and a REACH square, then tries the
 * buried tunnel and lab, the surface shop, the ground below y 63 and the city grid, in that order;
 * the first non-NONE result wins. The city repeats a 150 by 76 tile of avenue, street and block,
 * and rowFront rebuilds the per-lot seed that rows uses so street-face dressing matches the houses
 * behind it.
 */
package com.melmelix.flashback.sets.war;

import com.melmelix.world.realm.RealmNoise;

/** Pure block-at-column world generator. */
public final class BrooklynPlan {

	/**
	 * Inclusive vertical range; at() returns NONE outside it before doing any other work.
	 */
	public static final int MIN_Y = 30;
	public static final int MAX_Y = 215;

	/**
	 * World z of the lab's centre; lab() measures dz from here, and with a radius under 20 the lab
	 * spans z -75 to -37.
	 */
	public static final int CZ = -56;
	/**
	 * The chamber block sits at y FLOOR; the pit's floor layer is FLOOR - 1 and the pit stairs
	 * start there.
	 */
	public static final int FLOOR = 40;
	public static final int GALLERY = 48;
	public static final int BOOTH = 50;
	public static final int BARRICADE = 57;
	/**
	 * Inclusive z band of the main-street roadway; the fence and barrel lines in mainStreet leave
	 * it open.
	 */
	public static final int LANES_Z0 = 6;
	public static final int LANES_Z1 = 13;

	/**
	 * A block whose centre is farther than this in Chebyshev distance holds towers instead of row
	 * houses; tower() also starts its height ramp here.
	 */
	private static final int TOWERS_FROM = 140;
	/**
	 * Chebyshev radius of the generated square; every column beyond it is NONE.
	 */
	private static final int REACH = 400;

	private BrooklynPlan() {}

	/**
	 * Returns the code for one position. Later branches only run when earlier ones yield NONE, so
	 * the tunnel and lab (including their AIR cells) cut through the stone that ground() would
	 * place there.
	 */
	public static int at(int x, int y, int z) {
		if (y < MIN_Y || y > MAX_Y) return WarCodes.NONE;
		// Chebyshev distance from the origin, passed on to city() so tower heights can grow with
		// it.
		int cheb = Math.max(Math.abs(x), Math.abs(z));
		if (cheb > REACH) return WarCodes.NONE;
		// Box holding the tunnel and the lab; tunnel is tried first because its landing at z -34
		// to -36 touches the lab's outer edge.
		if (x >= -22 && x <= 22 && z <= -17 && z >= -80) {
			int c = tunnel(x, y, z);
			if (c != WarCodes.NONE) return c;
			c = lab(x, y, z);
			if (c != WarCodes.NONE) return c;
		}
		// The shop box covers lots 7 and 8 of the row-1 houses of block (-1, -1): x -8 maps to xb
		// 56 (lot 7, column 0) and x 7 to xb 71 (lot 8, column 7). Because this test comes before
		// city(), the shop replaces those houses and its rear wing reaches into their yard.
		if (x >= -8 && x <= 7 && z <= -1 && z >= -22 && y >= 63) return shop(x, y, z);
		// Everything below the street level of 63 that the lab or tunnel left as NONE is ground.
		if (y < 63) return ground(x, y, z);
		return city(x, y, z, cheb);
	}

	/** Whether a column lies in the playable square or in the tunnel and lab strip. */
	public static boolean inPlay(int x, int z, int play) {
		// Any column in the square of half-width play counts, whatever the tunnel strip test says.
		if (Math.abs(x) <= play && Math.abs(z) <= play) return true;
		// A strip one block inside the tunnel and lab box tested in at().
		return x >= -21 && x <= 21 && z <= -16 && z >= -77;
	}

	// --- ground -------------------------------------------------------------

	private static int ground(int x, int y, int z) {
		// Solid stone around the buried lab.
		if (x >= -30 && x <= 30 && z >= -84 && z <= -10) {
			if (y >= 34) return WarCodes.STONE;
		}
		if (y >= 58) return y >= 61 ? WarCodes.DIRT : WarCodes.STONE;
		return WarCodes.NONE;
	}

	// --- the descent into the lab ---------------------------------------------

	private static int tunnel(int x, int y, int z) {
		if (z == -17) { // mouth wall
			if (x < -1 || x > 2 || y < 63 || y > 67) return WarCodes.NONE;
			if (x == -1 || x == 2 || y == 67) return WarCodes.BRICKS;
			if (y == 63) return WarCodes.STONE_BRICKS;
			return x == 1 && y == 66 ? WarCodes.LANTERN | 0x1000 : WarCodes.AIR;
		}
		if (z >= -33 && z <= -18) { // ramp 1
			// The stair tread drops one block per step south: z -18 gives s = 63 (street level)
			// and z -33 gives s = 48, one above the landing floor at 47.
			int s = 63 + (z + 18);
			if (x < -1 || x > 2 || y < s - 1 || y > s + 5) return WarCodes.NONE;
			if (x == -1 || x == 2 || y == s + 5 || y == s - 1) return WarCodes.LIGHT_GRAY_CONCRETE;
			if (y == s) return WarCodes.f(WarCodes.STONE_BRICK_STAIRS, 2);
			// (z & 3) == 0 also works for negative z in two's complement, so a lantern hangs at
			// every fourth z: -20, -24, -28, -32.
			return x == 1 && y == s + 4 && (z & 3) == 0 ? WarCodes.LANTERN | 0x1000 : WarCodes.AIR;
		}
		// Landing floor is y 47 and ceiling y 52, so the lab gate at y 48 to 50 opens straight off
		// it.
		if (z >= -36 && z <= -34) { // landing
			if (x < -2 || x > 3 || y < 47 || y > 52) return WarCodes.NONE;
			if (y == 47 || y == 52 || x == -2 || x == 3) return WarCodes.LIGHT_GRAY_CONCRETE;
			if (z == -35 && y == 49 && x == 2) return WarCodes.panel(34, 3);
			if (z == -35 && y == 49 && x == -1) return WarCodes.panel(35, 1);
			return x == 0 && z == -35 && y == 51 ? WarCodes.LANTERN | 0x1000 : WarCodes.AIR;
		}
		return WarCodes.NONE;
	}

	/**
	 * Builds the lab as a cylinder of radius 20 around (0, CZ). Order matters: shell slabs and
	 * ceiling first, then the pit stairs, the outer wall, the booth and the gallery, with the pit
	 * taking what is left inside radius 14.
	 */
	private static int lab(int x, int y, int z) {
		int dz = z - CZ;
		if (x < -20 || x > 20 || dz < -20 || dz > 20 || y < 37 || y > 60) return WarCodes.NONE;
		double r = Math.sqrt(x * x + dz * dz);
		if (r >= 20) return WarCodes.NONE;
		int ax = Math.abs(x), adz = Math.abs(dz);

		// y 37, 38, 58, 59 and 60 form the solid concrete floor and roof of the cylinder.
		if (y <= 38 || y >= 58) return WarCodes.LIGHT_GRAY_CONCRETE;
		if (y == 57) { // ceiling with rings of sea lanterns
			// Two ring bands; bucket splits the circle into 24 sectors and every third is lit, so
			// each ring gets 8 sea-lantern arcs.
			boolean light = (r >= 10.5 && r < 11.5) || (r >= 15.5 && r < 16.5);
			return light && bucket(x, dz, 24) % 3 == 0 ? WarCodes.SEA_LANTERN
					: WarCodes.LIGHT_GRAY_CONCRETE;
		}

		// Stairs on both sides down into the pit.
		int st = pitStair(x, y, dz);
		if (st != WarCodes.NONE) return st;

		// --- outer wall: dial faces and a gate ---
		if (r >= 18) {
			// Gate points toward positive dz, the side that meets the tunnel landing at z -36 (dz
			// 20), with its opening at the landing's walking height.
			if ((x == 0 || x == 1) && dz >= 17 && y >= 48 && y <= 50) {
				return WarCodes.AIR; // gate
			}
			// Dial faces line the inner skin of the wall, but not behind the gate or behind the
			// booth.
			boolean face = r < 19 && y >= 49 && y <= 54
					&& !(dz > 12 && ax <= 3) && !(ax <= 9 && dz < -12);
			return face ? WarCodes.dials(1) : WarCodes.LIGHT_GRAY_CONCRETE;
		}

		// Booth at the north edge of the gallery.
		if (ax <= 8 && dz >= -18 && dz <= -13 && y <= 54) return booth(x, y, dz, ax);

		if (r >= 14) return gallery(x, y, dz, r, ax); // gallery ring

		return pit(x, y, dz, r, ax, adz);
	}

	// --- the circular gallery around the shell ---------------------------------

	/** Index of the angular sector of (x, dz) among n equal sectors. */
	private static int bucket(int x, int dz, int n) {
		double a = Math.atan2(dz, x) + Math.PI;
		return Math.min(n - 1, (int) Math.floor(a / (2 * Math.PI) * n));
	}

	/**
	 * True on the gallery's inner rail ring r in [14, 15), except over the stair runs and along
	 * the booth front (ax 9 or less with dz -12 or lower).
	 */
	private static boolean railAt(int x, int dz) {
		double r = Math.sqrt(x * x + dz * dz);
		if (r < 14 || r >= 15) return false;
		int ax = Math.abs(x);
		if (ax >= 10 && ax <= 14 && dz >= 6 && dz <= 10) return false; // stair run
		return ax > 9 || dz > -12; // the booth side stays open
	}

	private static int gallery(int x, int y, int dz, double r, int ax) {
		// Below the walkway the ring is solid; its inner face carries dials at y 41 to 45, except
		// on the side where the pit stairs come up.
		if (y <= 46) {
			boolean stairSide = ax >= 10 && dz >= -1 && dz <= 9;
			return r < 15 && y >= 41 && y <= 45 && !stairSide
					? WarCodes.dials(0) : WarCodes.LIGHT_GRAY_CONCRETE;
		}
		if (y == 47) return WarCodes.POLISHED_ANDESITE;
		// Each neighbouring rail cell sets one bit: 0x8000 for dz - 1, 0x10000 for x + 1, 0x20000
		// for dz + 1 and 0x40000 for x - 1, so 0x28000 links along z and 0x50000 along x, as used
		// elsewhere in this class.
		if (y == 48 && railAt(x, dz)) {
			int c = WarCodes.IRON_BARS;
			if (railAt(x, dz - 1)) c |= 0x8000;
			if (railAt(x + 1, dz)) c |= 0x10000;
			if (railAt(x, dz + 1)) c |= 0x20000;
			if (railAt(x - 1, dz)) c |= 0x40000;
			return c;
		}
		// Outer railing on the two sides facing x: a post every fourth dz, joined along z by bars
		// at y 51 and 55.
		if (r >= 17 && Math.abs(dz) <= 7 && y >= 48 && y <= 55) {
			boolean post = (dz & 3) == 0, rail = y == 51 || y == 55;
			if (post || rail) {
				int c = WarCodes.IRON_BARS;
				if (rail) c |= 0x28000;
				return c;
			}
		}
		return WarCodes.AIR;
	}

	// --- the booth under the rail ---------------------------------------

	private static int booth(int x, int y, int dz, int ax) {
		boolean door = dz == -16 || dz == -15;
		if (y <= 48) { // floor + plinth
			if (door && ax == 8 && y == 48) return WarCodes.AIR;
			if (door && ax == 7 && y == 48) {
				// Facing 3 on the east side and 1 on the west, so both stairs climb toward the
				// doorway.
				int f = x > 0 ? 3 : 1; // stairs up to the doorway
				return WarCodes.f(WarCodes.DARK_OAK_STAIRS, f);
			}
			// The booth front below its floor shows dials toward the pit.
			if (dz == -13 && y >= 41 && y <= 46) return WarCodes.dials(2);
			return WarCodes.LIGHT_GRAY_CONCRETE;
		}
		if (y == 54) return WarCodes.LIGHT_GRAY_CONCRETE;
		if (y == 49) { // floor with doorway steps
			if (ax == 8) return door ? WarCodes.AIR : WarCodes.LIGHT_GRAY_CONCRETE;
			if (ax == 7 && door) return WarCodes.AIR;
			if (ax == 6 && door) return WarCodes.f(WarCodes.DARK_OAK_STAIRS, x > 0 ? 3 : 1);
			return WarCodes.DARK_OAK_PLANKS;
		}
		if (dz == -13) { // glass front
			int c = WarCodes.GLASS_PANE;
			// End panes also link toward dz - 1, into the glass side pane at dz -14.
			if (x == 8) return c | 0x40000 | 0x8000;
			if (x == -8) return c | 0x10000 | 0x8000;
			return c | 0x50000;
		}
		if (ax == 8) {
			if (dz == -14) return WarCodes.GLASS_PANE | 0x28000;
			return door && y == 50 ? WarCodes.AIR : WarCodes.LIGHT_GRAY_CONCRETE;
		}
		// Interior: the bench and its stools.
		if (y == 50 && dz == -15 && ax <= 5 && (ax & 1) == 1)
			return WarCodes.f(WarCodes.DARK_OAK_STAIRS, 0);
		if (y == 50 && dz == -14 && ax <= 6) return WarCodes.DARK_OAK_SLAB;
		if (y == 53 && ax == 4 && dz == -16) return WarCodes.LANTERN | 0x1000;
		if (y == 52 && x == -2 && dz == -17) return WarCodes.panel(49, 2);
		if (y == 52 && x == 3 && dz == -17) return WarCodes.panel(51, 2);
		return WarCodes.AIR;
	}

	// --- the stairways down into the pit ------------------------

	private static int pitStair(int x, int y, int dz) {
		int ax = Math.abs(x);
		if ((ax != 11 && ax != 12) || dz < 0 || dz > 8 || y < FLOOR - 1 || y > BARRICADE - 1) {
			return WarCodes.NONE;
		}
		// dz 0 gives sy 39, the pit floor layer, and dz 8 gives 47, the gallery walkway height;
		// concrete fills below each tread and air above.
		int sy = FLOOR - 1 + dz; // tops rise one block per step
		if (y < sy) return WarCodes.LIGHT_GRAY_CONCRETE;
		if (y == sy) return WarCodes.f(WarCodes.STONE_BRICK_STAIRS, 2);
		return WarCodes.AIR;
	}

	// --- descending rings to the chamber ---------------------------------------------

	private static int pit(int x, int y, int dz, double r, int ax, int adz) {
		// walk marks the axis-aligned aisles three blocks wide, which cut gaps in the console
		// rings; diag marks the diagonals that carry the black floor spokes.
		boolean walk = ax <= 1 || adz <= 1, diag = ax == adz;
		if (y == FLOOR - 1) {
			if (diag && r > 5.4 && r < 8.6) return WarCodes.BLACK_CONCRETE; // walkway spokes
			if (r >= 5.4 && r < 7.6) return WarCodes.LIGHT_GRAY_CONCRETE;
			// Arithmetic shift floors negative coordinates as well, so the diorite and calcite
			// checkerboard keeps 2 by 2 tiles across x 0 and dz 0.
			return (((x >> 1) + (dz >> 1)) & 1) == 0 ? WarCodes.POLISHED_DIORITE : WarCodes.CALCITE;
		}
		// core shaft — y == FLOOR is the chamber floor
		if (x == 0 && dz == 0) {
			if (y == FLOOR) return WarCodes.f(WarCodes.CHAMBER, 0);
			// The shaft is open from just above the chamber up to y 45 and capped by a wall column
			// from y 46.
			return y >= FLOOR + 6 ? WarCodes.POLISHED_BLACKSTONE_WALL : WarCodes.AIR;
		}
		// Four barrier cells beside the chamber (x -1, x 1 at dz 0, and the three cells at dz 1)
		// up to y 43.
		if (y <= 43 && ((ax == 1 && dz == 0) || (ax <= 1 && dz == 1))) return WarCodes.BARRIER;
		if (ax == 1 && dz == 0 && y >= FLOOR + 7) return WarCodes.CHAIN;
		// One column in each of the four diagonal corners: copper base at 40, glass 41 to 43, a
		// bulb at 44 and a rod at 45.
		if (ax == 5 && adz == 5 && y <= FLOOR + 5) return y == 40 ? WarCodes.CUT_COPPER :
				y <= 43 ? WarCodes.GLASS : y == 44 ? WarCodes.val(WarCodes.COPPER_BULB, 1) :
				WarCodes.LIGHTNING_ROD;
		if ((ax == 7 || ax == 8) && (dz == -10 || dz == -11) && y <= FLOOR + 6) {
			return y == 40 ? WarCodes.COPPER_BLOCK : y <= 45 ? WarCodes.GLASS : WarCodes.COPPER_GRATE;
		}
		// Lanterns at y 50 on the four diagonals at 4, 4, hung from chains reaching up to the
		// ceiling.
		if (ax == 4 && adz == 4 && y >= FLOOR + 10) {
			return y == FLOOR + 10 ? WarCodes.LANTERN | 0x1000 : WarCodes.CHAIN;
		}
		// Plinth slabs at y 40: prismarine out to r 4.6, blackstone to 5.4, plus blackstone along
		// the diagonals out to 8.4.
		if (y == 40) { // pit floor plinth under the shaft
			if (r <= 4.6) return WarCodes.DARK_PRISMARINE_SLAB;
			if (r <= 5.4) return WarCodes.POLISHED_BLACKSTONE_SLAB;
			if (diag && r < 8.4) return WarCodes.POLISHED_BLACKSTONE_SLAB;
		}
		// console ring, broken by the walkways
		if (!walk && r >= 8.5 && r < 9.5) {
			if (y == 40) return WarCodes.WEATHERED_CUT_COPPER;
			if (y == 41) return consoleTop(x, dz);
		}
		if (!walk && r >= 9.5 && r < 10.5) {
			if (y <= 41) return WarCodes.dials(2);
			if (y == 42) return WarCodes.WEATHERED_CUT_COPPER_SLAB;
		}

		if (dz == 11 && ax >= 5 && ax <= 7) {
			if (y == 40) return WarCodes.SMOOTH_STONE_SLAB | 0x1000;
			if (y == 41) return ax == 5 ? WarCodes.BREWING_STAND :
					ax == 6 ? WarCodes.FLOWER_POT : WarCodes.CANDLE;
		}
		if (dz == 11 && ax == 4 && y == 40) return WarCodes.CAULDRON;
		return WarCodes.AIR;
	}

	/** Dense mixed console tops with ids orientated by their own side of the pit. */
	private static int consoleTop(int x, int dz) {
		int out = Math.abs(x) >= Math.abs(dz) ? x > 0 ? 1 : 3 : dz > 0 ? 2 : 0;
		switch (bucket(x, dz, 60) % 6) {
			case 0: return WarCodes.DAYLIGHT_DETECTOR;
			case 1: return WarCodes.f(WarCodes.REPEATER, out);
			case 2: return WarCodes.val(WarCodes.f(WarCodes.LEVER, out), 1);
			case 3: return WarCodes.f(WarCodes.COMPARATOR, out);
			case 4: return WarCodes.REDSTONE_TORCH;
			default: return WarCodes.AIR;
		}
	}

	// --- surface shop ------------

	private static int shop(int x, int y, int z) {
		if (z == -1) return shopFront(x, y);
		boolean side = x == -8 || x == 7;
		if (z == -2) return shopFacade(x, y, side); // recessed storefront like city rows

		if (z <= -18) { // rough rear wing
			if (y <= 68) return y == 63 ? WarCodes.STONE_BRICKS : WarCodes.BRICKS;
			if (y == 69) return WarCodes.POLISHED_ANDESITE;
			if (y == 70 && (z == -22 || side)) return WarCodes.BRICKS;
			return WarCodes.NONE;
		}

		// Upper storeys above the ground-floor ceiling at y 69 are solid walls up to 77, cut only
		// at z -3 where upperWindow matches the glass of the facade row.
		if (y >= 70) {
			if (y <= 77) {
				if (z == -3 && !side && upperWindow(x, y)) return WarCodes.AIR;
				return side ? WarCodes.STONE_BRICKS : WarCodes.BRICKS;
			}
			if (y == 78) return WarCodes.POLISHED_ANDESITE;
			if (y == 79 && (side || z == -17)) return WarCodes.BRICKS;
			return WarCodes.NONE;
		}

		if (side || z == -17) return WarCodes.BRICKS;
		if (y == 69) return WarCodes.DARK_OAK_PLANKS;
		// Back wall of shelves; x 0 and 1 up to y 65 always stay plain bookshelves, while four
		// other columns use chiseled shelves up to y 66.
		if (z == -16) {
			if (y == 63) return WarCodes.DARK_OAK_PLANKS;
			boolean secret = (x == 0 || x == 1) && y <= 65;
			if (!secret && (x == -6 || x == -3 || x == 3 || x == 5) && y <= 66) {
				return WarCodes.f(WarCodes.CHISELED_BOOKSHELF, 2);
			}
			return WarCodes.BOOKSHELF;
		}

		if (y == 63) {
			// A border of dark oak around a spruce floor.
			return x == -7 || x == 6 || z == -3 || z == -15 ? WarCodes.DARK_OAK_PLANKS : WarCodes.SPRUCE_PLANKS;
		}
		return shopInside(x, y, z);
	}

	private static boolean upperWindow(int x, int y) {
		// (y - 70) & 3 repeats every four blocks, so the openings are at y 71, 72, 75 and 76 in
		// three column pairs; shopFacade uses the same pattern at z -2, and both must change
		// together.
		int yy = (y - 70) & 3;
		return (yy == 1 || yy == 2) && (x == -6 || x == -5 || x == -1 || x == 0 || x == 4 || x == 5);
	}

	private static int shopFacade(int x, int y, boolean side) {
		if (side) return y <= 78 ? WarCodes.STONE_BRICKS : y == 79 ? WarCodes.STONE_BRICK_SLAB : WarCodes.NONE;
		// Double door in x -1 and 0; the val argument differs between the two leaves, and the
		// upper half carries 0x1000.
		boolean door = x == -1 || x == 0;
		switch (y) {
			case 63: return WarCodes.STONE_BRICKS;
			case 64: return door ? WarCodes.val(WarCodes.f(WarCodes.DARK_OAK_DOOR, 0), x == 0 ? 1 : 0) :
					WarCodes.DARK_OAK_PLANKS;
			case 65: return door ? WarCodes.val(WarCodes.f(WarCodes.DARK_OAK_DOOR, 0), x == 0 ? 1 : 0)
					| 0x1000 : WarCodes.GLASS_PANE | 0x50000;
			case 66: return WarCodes.GLASS_PANE | 0x50000;
			case 67: case 68: return WarCodes.DARK_OAK_PLANKS;
			case 69: return WarCodes.STONE_BRICKS;
			case 78: return WarCodes.STONE_BRICKS;
			case 79: return WarCodes.STONE_BRICK_SLAB;
			default:
				if (y >= 70 && y <= 77) {
					int yy = (y - 70) & 3;
					boolean col = x == -6 || x == -5 || x == -1 || x == 0 || x == 4 || x == 5;
					if (col && (yy == 1 || yy == 2)) return WarCodes.GLASS_PANE | 0x50000;
					return col && (yy == 0 || yy == 3) ? WarCodes.STONE_BRICKS : WarCodes.BRICKS;
				}
				return WarCodes.NONE;
		}
	}

	private static int shopFront(int x, int y) {
		// An awning of alternating quartz and red nether brick stairs along the shop width.
		if (y == 67 && x >= -7 && x <= 6) {
			return WarCodes.f((x & 1) == 0 ? WarCodes.QUARTZ_STAIRS : WarCodes.RED_NETHER_BRICK_STAIRS, 0);
		}
		if (y == 68) return WarPanels.at(x, y, -1, 0, 6, 1, 2, -3, 68, -1);
		if (y == 66 && x == 7) return WarCodes.panel(6, 2);
		return y == 63 ? pavement(x, -1) : WarCodes.NONE;
	}

	private static int shopInside(int x, int y, int z) {
		if (y == 68) {
			// Five ceiling lanterns at y 68, one row below the plank ceiling.
			boolean lamp = ((x == -4 || x == 3) && (z == -5 || z == -10)) || (x == 0 && z == -13);
			return lamp ? WarCodes.LANTERN | 0x1000 : WarCodes.AIR;
		}

		// Window shelf behind the front glass, skipping the door columns x -1 and 0.
		if (z == -3 && (x <= -2 || x >= 1)) {
			if (y == 64) return WarCodes.SPRUCE_SLAB | 0x1000;
			if (y == 65) return switch (x) {
				case -6 -> WarCodes.FLOWER_POT;
				case -4 -> WarCodes.LANTERN;
				case -3 -> WarCodes.BELL;
				case 2 -> WarCodes.DECORATED_POT;
				case 4 -> WarCodes.LANTERN;
				case 5 -> WarCodes.BREWING_STAND;
				default -> x == -7 || x == 6 ? WarCodes.CANDLE : WarCodes.AIR;
			};
			return WarCodes.AIR;
		}

		// Counter of logs across x -4 to 3 with items at y 65.
		if (z == -12 && x >= -4 && x <= 3) {
			if (y == 64) return WarCodes.val(WarCodes.STRIPPED_DARK_OAK_LOG, 1);
			if (y == 65) return switch (x) {
				case -3 -> WarCodes.f(WarCodes.LECTERN, 2);
				case -1 -> WarCodes.CANDLE;
				case 2 -> WarCodes.POTTED_FERN;
				case 3 -> WarCodes.f(WarCodes.DROPPER, 2) | (1 << 14);
				default -> WarCodes.AIR;
			};
			return WarCodes.AIR;
		}

		// The west wall x -7 is lined with furniture by z slot; any slot not listed stays air.
		if (x == -7) {
			if (z == -4 || z == -5) return y <= 66 ? WarCodes.BOOKSHELF : WarCodes.AIR;
			if (z == -7) return y <= 66 ? WarCodes.DARK_OAK_PLANKS : y == 67 ? WarCodes.DARK_OAK_SLAB : WarCodes.AIR;
			if (z == -9 || z == -10) return y <= 66 ? WarCodes.f(WarCodes.CHISELED_BOOKSHELF, 1) : WarCodes.AIR;
			if (z == -13 || z == -14) return y <= 65 ? WarCodes.BARREL : WarCodes.AIR;
			if (z == -15) return y == 64 ? WarCodes.f(WarCodes.ANVIL, 0) : WarCodes.AIR;
			if (z == -8 && y == 67) return WarCodes.panel(7, 1);
			if (z == -12 && y == 66) return WarCodes.panel(48, 1);
			return WarCodes.AIR;
		}

		if (x == -6 && z == -7 && (y == 65 || y == 66)) return WarCodes.panel(y == 66 ? 7 : 8, 1);
		// East wall x 6 furniture, only in the front part of the shop (z -11 and toward the
		// street).
		if (x == 6 && z >= -11) {
			if (z == -4) return y <= 66 ? WarCodes.DARK_OAK_PLANKS : y == 67 ? WarCodes.DARK_OAK_SLAB : WarCodes.AIR;
			if (z >= -8 && z <= -6) return y <= 66 ? WarCodes.BOOKSHELF : WarCodes.AIR;
			if (z == -10) return y == 64 ? WarCodes.JUKEBOX : y == 65 ? WarCodes.LIGHTNING_ROD : WarCodes.AIR;
			if (z == -5 && y == 67) return WarCodes.panel(7, 3);
			if (z == -9 && y == 66) return WarCodes.panel(49, 3);
			return WarCodes.AIR;
		}
		if (x == 5 && z == -4 && (y == 65 || y == 66)) return WarCodes.panel(y == 66 ? 7 : 8, 3);
		if ((x == -4 || x == -3) && (z == -6 || z == -7)) {
			if (y == 64) return WarCodes.DARK_OAK_SLAB | 0x1000;
			if (y == 65) return x == -4 && z == -6 ? WarCodes.LANTERN : x == -3 && z == -7 ? WarCodes.CANDLE :
					x == -4 ? WarCodes.DECORATED_POT : WarCodes.AIR;
			return WarCodes.AIR;
		}
		if ((x == 2 || x == 3) && (z == -6 || z == -7)) {
			if (y == 64) return WarCodes.SPRUCE_SLAB | 0x1000;
			if (y == 65) return x == 2 && z == -6 ? WarCodes.BELL : x == 3 && z == -6 ? WarCodes.LANTERN :
					x == 3 ? WarCodes.FLOWER_POT : WarCodes.AIR;
			return WarCodes.AIR;
		}
		if (x == -5 && z == -9 && y == 64) return WarCodes.f(WarCodes.DARK_OAK_STAIRS, 3);
		if (y == 64 && x >= -2 && x <= 1 && z >= -10 && z <= -8) {
			return x == -2 || x == 1 || z == -10 || z == -8 ? WarCodes.BROWN_CARPET : WarCodes.RED_CARPET;
		}
		if (z == -15 && (x <= -2 || x >= 3) && y <= 66) {
			return y == 64 ? WarCodes.BARREL : y == 65 ? ((x & 1) == 0 ? WarCodes.CANDLE : WarCodes.AIR) : WarCodes.AIR;
		}
		return WarCodes.AIR;
	}

	// --- streets ----------------------------------------------------------

	private static int pavement(int x, int z) {
		// floorMod keeps the stripe every fourth block across negative coordinates; only the first
		// argument matters, so callers swap arguments to stripe along an avenue.
		return Math.floorMod(x, 4) == 0 ? WarCodes.STONE : WarCodes.SMOOTH_STONE;
	}

	/**
	 * One tile is 150 in x by 76 in z: xm 0 to 20 is an avenue, zm 0 to 21 a street, and the rest
	 * a block with local xb 0 to 128 and zb 0 to 53.
	 */
	private static int city(int x, int y, int z, int cheb) {
		int zm = Math.floorMod(z + 1, 76);
		int xm = Math.floorMod(x - 65, 150);
		boolean street = zm <= 21, avenue = xm <= 20;
		if (!street && !avenue) {
			// Inside a block: towers far out, row houses near the centre.
			int bx = Math.floorDiv(x - 65, 150), bz = Math.floorDiv(z + 1, 76);
			// Block centre in world terms: the interior runs from x 86 + 150 bx, so its middle is
			// 150 + 150 bx, and in z the middle is 76 bz + 47. Only block column bx -1 (ccx 0)
			// with bz -2 to 1 stays within 140 and holds row houses; bx 0 gives ccx 150 and
			// towers.
			int ccx = 150 + 150 * bx, ccz = 76 * bz + 47;
			if (Math.max(Math.abs(ccx), Math.abs(ccz)) > TOWERS_FROM) {
				return tower(x, y, z, xm - 21, zm - 22, bx, bz, cheb);
			}
			return rows(x, y, z, xm - 21, zm - 22, bx, bz);
		}
		return streets(x, y, z, zm, xm, street, avenue);
	}

	private static int streets(int x, int y, int z, int zm, int xm, boolean street, boolean avenue) {
		if (y == 63) {
			// across is the offset from the band's edge: 0 to 3 is sidewalk, 4 and 17 curbs, 5 to
			// 16 roadway, and the rest sidewalk again.
			int across = street && avenue ? -1 : street ? zm : xm;
			if (street && avenue) { // intersection cross
				// At a crossing only the four corner squares where both sidewalks meet are paved;
				// the rest is road.
				boolean walkS = zm <= 3 || zm >= 18, walkA = xm <= 3 || xm >= 18;
				return walkS && walkA ? WarCodes.SMOOTH_STONE : road(x, z);
			}
			if (across > 3 && across < 18) { // roadway with curb bands
				return across == 4 || across == 17 ? WarCodes.POLISHED_ANDESITE : road(x, z);
			}
			return street ? pavement(x, z) : pavement(z, x);
		}
		// Only the avenue in tile column 0 (x 65 to 85) carries the elevated line.
		if (avenue && Math.floorDiv(x - 65, 150) == 0) { // the elevated line
			int c = el(xm, y, z);
			if (c != WarCodes.NONE) return c;
		}
		if (street && !avenue) {
			// Street row 0 (z -1 to 20) is the main street, dressed only within 60 of the origin.
			boolean main = Math.floorDiv(z + 1, 76) == 0;
			if (main && Math.abs(x) <= 60) {
				int c = mainStreet(x, y, z, zm);
				if (c != WarCodes.NONE) return c;
			}
			// The sidewalk cells right against a row of facades get that row's street-face blocks.
			if (zm == 0 || zm == 21) {
				int c = rowFront(x, y, z);
				if (c != WarCodes.NONE) return c;
			}
			// Track rails at zm 8 and 13, in the middle of the roadway.
			if (y == 64 && (zm == 8 || zm == 13)) return WarCodes.val(WarCodes.RAIL, 1);
			return lamps(x, zm, y);
		}
		return avenue && !street ? lamps(z, xm, y) : WarCodes.NONE;
	}

	private static int road(int x, int z) {
		// A hash below 0.22 gives andesite, otherwise cobblestone, per column.
		return RealmNoise.hash(x, z, 5701L) < 0.22 ? WarCodes.ANDESITE : WarCodes.COBBLE;
	}

	private static int lamps(int along, int across, int y) {
		// Posts on the outer sidewalk lines every 12 blocks at offset 6: a wall pole from 64 to 67
		// with a lantern at 68.
		if ((across == 1 || across == 20) && Math.floorMod(along, 12) == 6) {
			if (y >= 64 && y <= 67) return WarCodes.POLISHED_BLACKSTONE_WALL;
			if (y == 68) return WarCodes.LANTERN;
		}
		return WarCodes.NONE;
	}

	/** The elevated railway along the avenue, on pillars every ten blocks. */
	private static int el(int xm, int y, int z) {
		// Stops 4 short of REACH in z.
		if (y < 64 || y > 74 || Math.abs(z) > REACH - 4) return WarCodes.NONE;
		// Up to y 72 only pillars at xm 4 and 16 where z is a multiple of ten.
		if (y <= 72) return (xm == 4 || xm == 16) && Math.floorMod(z, 10) == 0
				? WarCodes.POLISHED_BLACKSTONE_WALL : WarCodes.NONE;
		if (xm < 3 || xm > 17) return WarCodes.NONE;
		// Deck at y 73 from xm 3 to 17 with iron edges; at y 74 railings on the edges linked along
		// z and two tracks at xm 7 and 13.
		if (y == 73) return xm == 3 || xm == 17 ? WarCodes.IRON_BLOCK : WarCodes.DEEPSLATE_TILES;
		return xm == 3 || xm == 17 ? WarCodes.IRON_BARS | 0x28000 :
				xm == 7 || xm == 13 ? WarCodes.val(WarCodes.RAIL, 3) : WarCodes.NONE;
	}

	/** Main street furnishings: fences, barrels, a stall and parked cars. */
	private static int mainStreet(int x, int y, int z, int zm) {
		// Works in ax so each item appears on both sides of x 0: the fence line at 57, barrels at
		// 58, panels at 56, and nothing past 57.
		int ax = Math.abs(x);
		boolean lanes = z >= LANES_Z0 && z <= LANES_Z1;
		if (ax == 57 && !lanes) {
			// The AIR at even z is a returned value, so it keeps the later checks in streets from
			// placing anything in those gaps.
			if (y == 64) return (z & 1) != 0 ? WarCodes.SPRUCE_FENCE | 0x28000
					: WarCodes.AIR;
			if (y == 65) return WarCodes.SPRUCE_SLAB;
			return WarCodes.NONE;
		}
		// Barrels also skip z -1 and 20, the sidewalk edges where rowFront dressing goes.
		if (ax == 58 && z != -1 && z != 20 && !lanes && (y == 64 || (y == 65 && (z & 1) == 0))) {
			return WarCodes.BARREL;
		}
		if (ax == 56 && y == 65) {
			int c = x > 0 ? WarPanels.at(x, y, z, 32, 2, 1, 3, x, 65, 15)
					: WarPanels.at(x, y, z, 32, 2, 1, 1, x, 65, 16);
			if (c != WarCodes.NONE) return c;
		}
		if (ax > 57) return WarCodes.NONE;
		// A market stall across x -20 to -18 at the first two z of the street.
		if (x >= -20 && x <= -18 && (z == -1 || z == 0) && y >= 64 && y <= 67) {
			if (y == 64) return WarCodes.SPRUCE_PLANKS;
			if (y == 65) {
				if (z == -1) return WarCodes.WHITE_CARPET;
				return x == -19 ? WarCodes.AIR : WarCodes.SPRUCE_FENCE;
			}
			if (y == 66) return WarCodes.DARK_OAK_SLAB;
			return z == 0 ? WarPanels.at(x, y, z, 30, 2, 1, 2, -20, 67, 0) : WarCodes.NONE;
		}
		int c = car(x, y, zm);
		if (c != WarCodes.NONE) return c;
		return WarCodes.NONE;
	}

	/**
	 * West end x of each car; a car is four blocks long in x and two wide in zm.
	 */
	private static final int[] CARS_NORTH = {-50, 41, 47}, CARS_SOUTH = {-30, -14, 34};
	/**
	 * Indexed by lane offset (0 north, 3 south) plus the car's position in its list.
	 */
	private static final int[] CAR_PAINT = {
		WarCodes.BLACK_CONCRETE, WarCodes.GREEN_TERRACOTTA, WarCodes.RED_TERRACOTTA,
		WarCodes.BLACK_CONCRETE, WarCodes.BROWN_TERRACOTTA, WarCodes.GRAY_CONCRETE };

	private static int car(int x, int y, int zm) {
		// North cars take zm 5 and 6, south cars zm 15 and 16, on the lower two blocks only.
		boolean north = zm == 5 || zm == 6, south = zm == 15 || zm == 16;
		if ((!north && !south) || y < 64 || y > 65) return WarCodes.NONE;
		int[] at = north ? CARS_NORTH : CARS_SOUTH;
		for (int i = 0; i < at.length; i++) {
			int p = x - at[i];
			if (p < 0 || p > 3) continue;
			// Example: x 42 with zm 5 matches the car at 41 (p 1); y 64 gives CAR_PAINT[1], green
			// terracotta, and y 65 gives a pane linked toward dz + 1 and along x.
			if (y == 64) return CAR_PAINT[(north ? 0 : 3) + i];
			// Each window pane links toward the other zm row of the same car and along x.
			return p == 1 || p == 2 ? WarCodes.GRAY_GLASS_PANE
					| (zm == 5 || zm == 15 ? 0x20000 : 0x8000)
					| 0x50000 : WarCodes.NONE;
		}
		return WarCodes.NONE;
	}

	// --- blocks --------------------------------------------------------------

	/** Row houses on both sides of a block, with yards between the rows. */
	private static int rows(int x, int y, int z, int xb, int zb, int bx, int bz) {
		int row, d;
		if (zb <= 15) {
			row = 0;
			d = zb;
		} else {
			if (zb < 38) return yard(x, y, z, xb, bx, bz);
			row = 1;
			d = 53 - zb;
		}
		// Lots are 8 wide, and the last lot takes the leftover so it spans xb 120 to 128 with
		// width 9; c is the column within the lot.
		int lot = Math.min(15, xb >> 3), c = xb - lot * 8;
		int w = lot == 15 ? 9 : 8;
		// Per-lot seed; rowFront builds the same value so its storey count and shop choice agree
		// with this one.
		long seed = ((long) bx * 7919 + bz) * 131 + row * 17L + lot;
		double h = RealmNoise.hash(seed, 3L, 5711L);
		int storeys = 3 + (int) (h * 3);
		// Each storey is four blocks: 3 storeys put the wall top at 75, 5 at 83.
		int wallTop = 63 + 4 * storeys;
		// main selects the two rows that face the main street: row 0 of block (-1, 0), facade at z
		// 21, and row 1 of block (-1, -1), facade at z -2.
		boolean main = bz == (row == 0 ? 0 : -1) && bx == -1;
		boolean shopfront = main && (RealmNoise.hash(seed, 11L, 5714L) < 0.55 || signOf(row, lot) >= 0);
		// Interiors from BrooklynShops fill the main-street rows behind the facade; a NONE from it
		// falls back to the solid shell below.
		if (main && d >= 1 && y >= 63 && y <= wallTop) {
			int in = BrooklynShops.cell(y, c, w, d, row, lot, shopfront, storeys, seed);
			if (in != WarCodes.NONE) return in;
		}
		if (y == 63) return WarCodes.SMOOTH_STONE;
		// Roof furniture never rises more than 10 above the wall top, so this cap cuts off the
		// rest.
		if (y > wallTop + 11) return WarCodes.NONE;
		int mat = MATERIALS[(int) (RealmNoise.hash(seed, 7L, 5712L) * MATERIALS.length)];
		int trim = RealmNoise.hash(seed, 9L, 5713L) < 0.5 ? WarCodes.STONE_BRICKS : WarCodes.SMOOTH_STONE;
		int out = row == 0 ? 0 : 2;
		if (y > wallTop) return roof(y, wallTop, c, w, d, seed);
		if (d == 0) return facade(y, c, w, mat, trim, shopfront, out, storeys);
		// keep the openings behind windows and door clear
		if (d == 1 && (isWindow(y, c, w, shopfront) || (c == 2 && (y == 64 || y == 65)))) return WarCodes.AIR;
		return mat;
	}

	/**
	 * Bricks fill three of ten slots, so the hash-indexed pick favours them.
	 */
	private static final int[] MATERIALS = {
		WarCodes.BRICKS, WarCodes.BRICKS, WarCodes.BRICKS, WarCodes.MUD_BRICKS,
		WarCodes.POLISHED_GRANITE, WarCodes.BROWN_TERRACOTTA, WarCodes.BROWN_TERRACOTTA, WarCodes.RED_TERRACOTTA,
		WarCodes.STONE_BRICKS, WarCodes.LIGHT_GRAY_TERRACOTTA };

	/** Sign panel for a lot of the north row, or -1. */
	private static int signOf(int row, int lot) {
		// Lots 2, 10 and 13 of row 0 have a sign panel, and rows() makes those lots shopfronts
		// whatever their hash.
		if (row == 0) return lot == 2 ? 21 : lot == 10 ? 24 : lot == 13 ? 27 : -1;
		return -1;
	}

	private static int posterOf(int row, int lot) {
		if (row == 1 && lot == 3) return 9;
		if (row == 0 && lot == 6) return 13;
		return row == 1 && lot == 11 ? 17 : -1;
	}

	/**
	 * Ground floor: shopfronts glaze y 65 and 66 from column 1 to w - 2 except the door column 2,
	 * and plain fronts only columns 5 and 6. Above, (y - 64) & 3 at 1 and 2 gives y 69 and 70, 73
	 * and 74, and so on, in columns 2 and w - 3.
	 */
	private static boolean isWindow(int y, int c, int w, boolean shopfront) {
		if (y < 64) return false;
		if (y <= 67) {
			if (shopfront) return (y == 65 || y == 66) && c >= 1 && c <= w - 2 && c != 2;
			return (y == 65 || y == 66) && (c == 5 || c == 6);
		}
		int yy = (y - 64) & 3;
		return (yy == 1 || yy == 2) && (c == 2 || c == w - 3);
	}

	private static int facade(int y, int c, int w, int mat, int trim, boolean shopfront, int out, int storeys) {
		// Column 0 is the party wall between lots: trim on the ground floor, wall material above.
		if (c == 0) return y <= 67 ? trim : mat;
		// rows() only passes out 0 or 2, so panes here link along x.
		int paneConn = out == 0 || out == 2 ? 0x50000 : 0x28000;
		if (y <= 67) {
			boolean door = c == 2;
			// The door faces away from the street side via WarCodes.back(out); its upper half at y
			// 65 carries 0x1000.
			if (door && y <= 65) return WarCodes.val(
					WarCodes.f(WarCodes.SPRUCE_DOOR, WarCodes.back(out)), 0) | (y == 65 ? 0x1000 : 0);
			if (isWindow(y, c, w, shopfront)) return WarCodes.GLASS_PANE | paneConn;
			if (shopfront) return y == 64 ? WarCodes.DARK_OAK_PLANKS :
					y == 67 ? WarCodes.DARK_OAK_PLANKS : mat;
			return y == 67 ? trim : mat;
		}
		if (isWindow(y, c, w, false)) return WarCodes.GLASS_PANE | paneConn;
		int yy = (y - 64) & 3;
		boolean col = c == 2 || c == w - 3;
		// Trim bands frame the window columns at the storey lines, and the top course of the wall
		// is trim too.
		if (col && (yy == 0 || yy == 3)) return trim;
		return y == 63 + 4 * storeys ? trim : mat;
	}

	private static int roof(int y, int wallTop, int c, int w, int d, long seed) {
		// k counts blocks above the wall top; k 1 is the roof deck and k 2 the parapet at the
		// front, back (d 15) and party column.
		int k = y - wallTop;
		if (k == 1) return d == 0 ? WarCodes.STONE_BRICKS : WarCodes.POLISHED_ANDESITE;
		if (k == 2 && (d == 0 || d == 15 || c == 0)) {
			return d == 0 ? WarCodes.STONE_BRICK_SLAB : WarCodes.BRICKS;
		}
		if (c == 1 && d == 12 && k <= 3) return WarCodes.BRICKS; // stair bulkhead
		// Some roofs carry a water tank.
		if (RealmNoise.hash(seed, 13L, 5715L) < 0.28) {
			// Tank centred on the lot: for w 8 the middle is between columns 3 and 4 (cx 3.5) and
			// between d 7 and 8. Legs stand at k 2 to 4, a drum of radius 2.3 from k 5 to 9, and a
			// lid at k 10.
			double cx = w / 2.0 - 0.5, cd = 7.5;
			double r = Math.hypot(c - cx, d - cd);
			if (k >= 2 && k <= 4) return ((c == w / 2 - 2 || c == w / 2 + 1) && (d == 6 || d == 9))
					? WarCodes.SPRUCE_FENCE : WarCodes.NONE; // tank stand
			if (k >= 5 && k <= 9 && r <= 2.3) return k == 5 ? WarCodes.SPRUCE_PLANKS : WarCodes.SPRUCE_LOG;
			if (k == 10 && r <= 1.6) return WarCodes.DARK_OAK_SLAB;
		}
		return WarCodes.NONE;
	}

	/** The blocks on a building's street face — signs, posters, shutter housings. */
	private static int frontOf(int x, int y, int z, int c, int w, int row, int lot,
			boolean shopfront, int storeys, long seed) {
		// Placed in the sidewalk cell just outside the facade; in is the opposite of the
		// street-facing side, so awning stairs face the building.
		int out = row == 0 ? 0 : 2, in = WarCodes.back(out);
		if (shopfront && y == 67 && c >= 1 && c <= w - 2) return WarCodes.f(
				(c & 1) == 0 ? WarCodes.QUARTZ_STAIRS : WarCodes.RED_NETHER_BRICK_STAIRS, in);
		int sign = shopfront ? BrooklynShops.sign(BrooklynShops.typeOf(row, lot)) : -1;
		if (sign >= 0 && y == 68) {
			// x - c is the world x of the lot's column 0, so lx is the door column's x; the 3-wide
			// sign is anchored from it, shifted by two when facing 0.
			int lx = x - c + 2;
			return WarPanels.at(x, y, z, sign, 3, 1, out, out == 2 ? lx : lx + 2, 68, z);
		}
		int poster = posterOf(row, lot);
		if (poster >= 0 && !shopfront && (y == 65 || y == 66)) {
			int lx = x - c + 3;
			return WarPanels.at(x, y, z, poster, 2, 2, out, out == 2 ? lx : lx + 1, 66, z);
		}
		// On 45% of hashes for lots of four or more storeys, iron trapdoors line each storey
		// course (y 68, 72, ...) below the wall top.
		if (storeys >= 4 && RealmNoise.hash(seed, 17L, 5716L) < 0.45 && y >= 68
				&& (y - 64) % 4 == 0 && y < 63 + 4 * storeys && c >= 1 && c <= w - 2) {
			return WarCodes.f(WarCodes.IRON_TRAPDOOR, out); // rolled shutter
		}
		return WarCodes.NONE;
	}

	private static int yard(int x, int y, int z, int xb, int bx, int bz) {
		// Ground at y 63 is grass, with coarse dirt where the column hash is below 0.2.
		if (y == 63) return RealmNoise.hash(x, z, 5717L) < 0.2 ? WarCodes.COARSE_DIRT : WarCodes.GRASS;
		int lot = Math.min(15, xb >> 3), c = xb - lot * 8;
		if (y == 64 && c == 0) return WarCodes.SPRUCE_FENCE | 0x28000;
		// Its own seed offset (977) keeps the yard choice apart from the house seeds of the same
		// lot.
		long seed = ((long) bx * 7919 + bz) * 131 + 977 + lot;
		if (RealmNoise.hash(seed, 19L, 5718L) < 0.35) {
			// One tree per chosen lot, at column 4 and zb 26. The trunk runs y 64 to 68 and the
			// leaves fill a ball of squared radius 8 centred at y 69.
			int zb = Math.floorMod(z + 1, 76) - 22, tx = 4, tz = 26;
			int dx = c - tx, dz = zb - tz, k = y - 64;
			if (dx == 0 && dz == 0 && k <= 4) return WarCodes.OAK_LOG;
			if (k >= 3 && k <= 7 && dx * dx + dz * dz + (k - 5) * (k - 5) <= 8) return WarCodes.OAK_LEAVES;
		}
		return WarCodes.NONE;
	}

	// --- the far towers ----------------------------------------------------------

	private static final int[] TOWER_MATS = {
		WarCodes.LIGHT_GRAY_TERRACOTTA, WarCodes.WHITE_TERRACOTTA, WarCodes.SMOOTH_SANDSTONE,
		WarCodes.STONE_BRICKS, WarCodes.POLISHED_ANDESITE, WarCodes.CALCITE,
		WarCodes.BRICKS, WarCodes.POLISHED_GRANITE };

	/**
	 * Splits each block into four x slots of 32 and two z halves, eight plots in all, each inset 3
	 * from its slot edges; a plot is skipped where its hash is below 0.22.
	 */
	private static int tower(int x, int y, int z, int xb, int zb, int bx, int bz, int cheb) {
		if (y == 63) return WarCodes.SMOOTH_STONE;
		int sx = Math.min(3, xb / 32), x0 = sx * 32 + 3, x1 = (sx == 3 ? 128 : sx * 32 + 31) - 3;
		int half = zb < 27 ? 0 : 1, z0 = half == 0 ? 2 : 29, z1 = half == 0 ? 24 : 51;
		long seed = ((long) bx * 7919 + bz) * 131 + sx * 2 + half + 4001;
		if (RealmNoise.hash(seed, 1L, 5721L) < 0.22) return WarCodes.NONE; // the skyline has gaps
		// far ramps from 0 at TOWERS_FROM to 1 at 400. It uses the queried column's own cheb, so
		// height is computed per column. Example: cheb 270 gives far 0.5 and adds 35; a height
		// hash of 0.5 adds 23, for height 82 and top y 145.
		double far = Math.max(0, Math.min(1, (cheb - TOWERS_FROM) / 260.0));
		int height = 24 + (int) (RealmNoise.hash(seed, 2L, 5722L) * 46 + far * 70);
		int top = 63 + height;
		if (y > top + 12) return WarCodes.NONE;
		// Setbacks: for height 82, inset 3 starts at y 119 (above 63 + 70.52) and inset 6 at y 134
		// (above 63 + 70.52).
		int inset = y > 63 + height * 0.86 ? 6 : y > 63 + height * 0.68 ? 3 : 0;
		int a0 = x0 + inset, a1 = x1 - inset, b0 = z0 + inset, b1 = z1 - inset;
		boolean spire = RealmNoise.hash(seed, 3L, 5723L) > 0.8;
		if (y > top) {
			int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
			// The spire is one column at the plot centre, bars with a lightning rod at top + 12.
			if (spire && xb == mx && zb == mz) {
				return y == top + 12 ? WarCodes.LIGHTNING_ROD : WarCodes.IRON_BARS;
			}
			return WarCodes.NONE;
		}
		if (xb < a0 || xb > a1 || zb < b0 || zb > b1) return WarCodes.NONE;
		int mat = TOWER_MATS[(int) (RealmNoise.hash(seed, 4L, 5724L) * TOWER_MATS.length)];
		boolean edgeX = xb == a0 || xb == a1, edgeZ = zb == b0 || zb == b1;
		if (y == top) return edgeX || edgeZ ? mat : WarCodes.POLISHED_ANDESITE;
		// The tower body is solid; only its outer faces get windows.
		if (!edgeX && !edgeZ) return mat;
		int along = edgeZ ? xb : zb, yy = (y - 64) % 4;
		// Two window rows per four-block storey, skipping every third column along the face, with
		// each window's colour from its own hash.
		if (Math.floorMod(along, 3) != 0 && (yy == 1 || yy == 2) && y > 67) {
			double lit = RealmNoise.hash(x * 31L + y, z, 5725L);
			return lit < 0.09 ? WarCodes.GLOWSTONE : lit < 0.45 ? WarCodes.BLACK_CONCRETE : WarCodes.GRAY_CONCRETE;
		}
		return mat;
	}

	/**
	 * Street-face dressing for the sidewalk cell beside a row facade: zm 21 faces row 0 of the
	 * block ahead, and zm 0 faces row 1 of the block behind, hence the bz - 1.
	 */
	static int rowFront(int x, int y, int z) {
		int zm = Math.floorMod(z + 1, 76), row = zm == 21 ? 0 : zm == 0 ? 1 : -1;
		if (row < 0 || y < 64) return WarCodes.NONE;
		int xm = Math.floorMod(x - 65, 150);
		if (xm <= 20) return WarCodes.NONE;
		int bx = Math.floorDiv(x - 65, 150), bz = Math.floorDiv(z + 1, 76) + (row == 0 ? 0 : -1);
		int ccx = 150 + 150 * bx, ccz = 76 * bz + 47;
		// Tower blocks get no street-face dressing.
		if (Math.max(Math.abs(ccx), Math.abs(ccz)) > TOWERS_FROM) return WarCodes.NONE;
		int xb = xm - 21, lot = Math.min(15, xb >> 3), c = xb - lot * 8;
		int w = lot == 15 ? 9 : 8;
		// Same seed, storey hash and shopfront rule as rows(), so signs and shutters line up with
		// the house they front.
		long seed = ((long) bx * 7919 + bz) * 131 + row * 17 + lot;
		int storeys = 3 + (int) (RealmNoise.hash(seed, 3L, 5711L) * 3);
		boolean main = bz == (row == 0 ? 0 : -1) && bx == -1;
		boolean shopfront = main && (RealmNoise.hash(seed, 11L, 5714L) < 0.55 || signOf(row, lot) >= 0);
		return frontOf(x, y, z, c, w, row, lot, shopfront, storeys, seed);
	}
}
