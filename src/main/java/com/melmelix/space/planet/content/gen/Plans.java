package com.melmelix.space.planet.content.gen;

import com.melmelix.world.asgard.gen.Noise;

import java.util.HashMap;
import java.util.Map;

/**
 * Planner: turns a {@link Poi} into a built {@link Plan} (memoised). The dispatcher
 * picks the builder from the POI {@link Poi.Kind}.
 */
public final class Plans {

	private static final Map<String, Plan> CACHE = new HashMap<>();

	private Plans() {}

	/** The structure for a POI, cached by id. Thread-safe under {@link #CACHE}'s monitor. */
	public static Plan of(Poi p) {
		// The build runs while holding the lock, so concurrent callers for the same id wait and
		// get the one cached plan.
		synchronized (CACHE) {
			Plan plan = CACHE.get(p.id());
			if (plan == null) {
				plan = build(p);
				CACHE.put(p.id(), plan);
			}
			return plan;
		}
	}

	/** Dispatch. The one hand-authored place is special-cased first. */
	static Plan build(Poi p) {
		// Identity check, so only that exact POI instance takes the hand-authored plan.
		if (p == HollowstarPlans.POI) return HollowstarPlans.plan();
		return switch (p.kind()) {
			case TOWN, OUTPOST -> TownPlans.build(p);
			case VAULT -> VaultPlans.build(p);
			case RUIN -> RuinPlans.build(p);
			case WRECK -> WreckPlans.build(p);
			case MYSTERY -> MysteryPlans.build(p);
		};
	}

	/**
	 * The landing pad of a settlement as {@code [x, floor, z, radius]} in world
	 * coordinates; the local offset and radius depend on theme and kind. {@code null}
	 * for POIs that are not settlements.
	 */
	public static int[] pad(Poi p) {
		if (!p.kind().settlement()) return null;
		// Each entry is local {u, v, radius}; v is always 0, so the pad sits on the u axis.
		int[] xy = switch (p.theme()) {
			case EUROPA  -> new int[] { 13, 0,  7 };
			case NEPTUNE -> new int[] { 43, 0,  9 };
			default      -> p.kind() == Poi.Kind.OUTPOST
					? new int[] { 9, 0,  7 }
					: new int[] { 22, 0,  9 };
		};
		int[] d = xy;
		// The local offset is turned into world x and z by the POI yaw; the radius passes through
		// unchanged.
		return new int[] { Plan.wx(p, d[0], d[1]), p.floor(), Plan.wz(p, d[0], d[1]), d[2] };
	}

	/** Deterministic per-column hash keyed on the POI's {@link Poi#seed()}. */
	static double hash(Poi p, int x, int z) { return Noise.hash(x, z, p.seed()); }

	/** Deterministic 3D hash keyed on the POI's {@link Poi#seed()}. */
	static double hash3(Poi p, int x, int y, int z) { return Noise.hash3(x, y, z, p.seed()); }

	/* -------- shared palette + mechanisms ---------------------------------- */

	/** Material palette for one place: body, floors and path, glass, light, post, accent, hazard and two awning colours. */
	static record Pal(CMat wall, CMat trim, CMat roof, CMat floor,
			CMat floor2, CMat path, CMat glass, CMat light,
			CMat post, CMat accent,
			CMat hazard, CMat awningA, CMat awningB) { }

	static Pal pal(Poi.Theme theme) {
		return switch (theme) {
			case EUROPA -> new Pal(             CMat.WHITE_CONCRETE, CMat.LIGHT_BLUE_CONCRETE, CMat.SMOOTH_QUARTZ, CMat.SMOOTH_STONE, CMat.POLISHED_DEEPSLATE, CMat.POLISHED_ANDESITE, CMat.LIGHT_BLUE_GLASS, CMat.SEA_LANTERN, CMat.IRON_BLOCK, CMat.PRISMARINE_BRICKS, CMat.YELLOW_CONCRETE, CMat.WOOL_CYAN, CMat.WOOL_WHITE);
			case NEPTUNE -> new Pal(              CMat.LIGHT_GRAY_CONCRETE, CMat.POLISHED_DEEPSLATE, CMat.GRAY_CONCRETE, CMat.POLISHED_DEEPSLATE, CMat.DEEPSLATE_TILES, CMat.SMOOTH_STONE, CMat.GLASS, CMat.SEA_LANTERN, CMat.IRON_BLOCK, CMat.ORANGE_CONCRETE, CMat.YELLOW_CONCRETE, CMat.WOOL_ORANGE, CMat.WOOL_WHITE);
			case VENUS -> new Pal(                CMat.SMOOTH_QUARTZ, CMat.CUT_COPPER, CMat.QUARTZ_BRICKS, CMat.CALCITE, CMat.SMOOTH_STONE, CMat.POLISHED_ANDESITE, CMat.GLASS, CMat.OCHRE_LIGHT, CMat.CUT_COPPER, CMat.CHISELED_COPPER, CMat.YELLOW_CONCRETE, CMat.WOOL_WHITE, CMat.WOOL_ORANGE);
			case IO -> new Pal(                     CMat.POLISHED_BLACKSTONE, CMat.CUT_COPPER, CMat.BLACKSTONE_BRICKS, CMat.SMOOTH_BASALT, CMat.POLISHED_BASALT, CMat.POLISHED_TUFF, CMat.ORANGE_GLASS, CMat.SHROOMLIGHT, CMat.CUT_COPPER, CMat.EXPOSED_COPPER, CMat.YELLOW_CONCRETE, CMat.WOOL_ORANGE, CMat.WOOL_GRAY);
			case GANYMEDE -> new Pal(       CMat.POLISHED_ANDESITE, CMat.IRON_BLOCK, CMat.SMOOTH_STONE, CMat.SMOOTH_STONE, CMat.POLISHED_DEEPSLATE, CMat.POLISHED_DEEPSLATE, CMat.CYAN_GLASS, CMat.SEA_LANTERN, CMat.POLISHED_BASALT, CMat.CYAN_CONCRETE, CMat.YELLOW_CONCRETE, CMat.WOOL_CYAN, CMat.WOOL_WHITE);
			case CALLISTO -> new Pal(       CMat.TUFF_BRICKS, CMat.WEATHERED_COPPER, CMat.POLISHED_TUFF, CMat.POLISHED_TUFF, CMat.CHISELED_TUFF, CMat.POLISHED_ANDESITE, CMat.GLASS, CMat.LANTERN, CMat.WEATHERED_COPPER, CMat.OXIDIZED_COPPER, CMat.YELLOW_CONCRETE, CMat.WOOL_GRAY, CMat.WOOL_ORANGE);
			case TRITON -> new Pal(         CMat.WHITE_CONCRETE, CMat.POLISHED_DEEPSLATE, CMat.SNOW, CMat.POLISHED_DEEPSLATE, CMat.DEEPSLATE_TILES, CMat.POLISHED_ANDESITE, CMat.LIGHT_BLUE_GLASS, CMat.SOUL_LANTERN, CMat.POLISHED_DEEPSLATE, CMat.LIGHT_BLUE_CONCRETE, CMat.YELLOW_CONCRETE, CMat.WOOL_CYAN, CMat.WOOL_WHITE);
			default -> new Pal(             CMat.SMOOTH_STONE, CMat.IRON_BLOCK, CMat.SMOOTH_STONE, CMat.SMOOTH_STONE, CMat.POLISHED_DEEPSLATE, CMat.POLISHED_ANDESITE, CMat.GLASS, CMat.SEA_LANTERN, CMat.IRON_BLOCK, CMat.CYAN_CONCRETE, CMat.YELLOW_CONCRETE, CMat.WOOL_WHITE, CMat.WOOL_GRAY);
		};
	}

	/**
	 * Ship pad: a round disc of {@code deck} edged by a {@code rim}/{@code light}
	 * band, with a yellow hazard ring and a white cross at the centre; the air above
	 * is cleared and a {@link Plan.Type#PAD} marker is placed at the centre.
	 */
	static void pad(Plan.Builder b, int cu, int cv, int y, int r,
			CMat deck, CMat rim, CMat light) {
		for (int u = cu - r - 1; u <= cu + r + 1; u++)
			for (int v = cv - r - 1; v <= cv + r + 1; v++) {
				double d = Math.hypot(u - cu, v - cv);
				if (d > r + 0.5) continue;
				CMat m;
				// A cell is rim when it lies within half a block of the radius.
				if (d > r - 0.5) {
					// rim ring, with light bands where the angle lands on a 30° stop
					double k = Math.atan2(v - cv, u - cu) / (Math.PI / 6);
					// A light band covers arc cells within 0.6 blocks of a stop, giving twelve
					// light patches around the rim.
					m = Math.abs(k - Math.rint(k)) * d * Math.PI / 6.0 < 0.6
							? light : rim;
				} else if (d > r * 0.62 && d < r * 0.62 + 1.1)
					m = CMat.YELLOW_CONCRETE; // hazard ring
				else if (d < r * 0.4 && (Math.abs(u - cu) < 1 || Math.abs(v - cv) < 1))
					m = CMat.WHITE_CONCRETE; // centre cross
				else m = deck;
				b.set(u, y, v, m);
				// clear ten blocks of headroom above the deck
				for (int h = 1; h <= 10; h++) b.set(u, y + h, v, CMat.AIR);
			}
		b.mark(Plan.Type.PAD, cu, y, cv, r);
	}

	/**
	 * A fuel depot at local (cu, cv): a 7x5 trim-framed floor with corner posts, a roof
	 * with a light at its centre, a pump and a terminal facing {@code face}, and two
	 * accent columns behind them. The pump gets a {@link Plan.Type#PUMP} marker.
	 */
	static void depot(Plan.Builder b, int cu, int cv, int y, int face, Pal pal) {
		for (int a = -3; a <= 3; a++)
			for (int c = -2; c <= 2; c++) {
				// Offsets are turned by face so the depot's front follows face; rot(0,0) is always
				// the centre.
				int[] r = rot(a, c, face); // offset turned toward the front face
				int u = cu + r[0], v = cv + r[1];
				b.set(u, y, v, Math.abs(a) == 3 || Math.abs(c) == 2 ? pal.trim() : pal.floor2());
				boolean post = Math.abs(a) == 3 && Math.abs(c) == 2;
				// The four corners get three blocks of post; every other cell gets three blocks of
				// air.
				for (int h = 1; h <= 3; h++)
					b.set(u, y + h, v, post ? pal.post() : CMat.AIR);
				b.set(u, y + 4, v, Math.abs(a) == 3 || Math.abs(c) == 2 ? pal.trim() : pal.roof());
				b.set(u, y + 5, v, CMat.AIR);
			}
		// roof light at the centre
		int[] l = rot(0, 0, face);
		b.set(cu + l[0], y + 4, cv + l[1], pal.light());
		// The pump and terminal are picked by face, then the builder turns them again by the POI
		// yaw.
		CMat pump = new CMat[] { CMat.PUMP_N, CMat.PUMP_E,
				CMat.PUMP_S, CMat.PUMP_W }[face & 3];
		CMat term = new CMat[] { CMat.TERMINAL_N, CMat.TERMINAL_E,
				CMat.TERMINAL_S, CMat.TERMINAL_W }[face & 3];
		int[] pp = rot(-1, 0, face), tp = rot(1, 0, face);
		b.set(cu + pp[0], y + 1, cv + pp[1], pump);
		b.set(cu + tp[0], y + 1, cv + tp[1], term);
		// The PUMP marker is stored at the pump cell in world coordinates.
		b.mark(Plan.Type.PUMP, cu + pp[0], y + 1, cv + pp[1], 0);
		for (int a : new int[] { -2, 2 }) {
			// c = -1 places the two accent columns one step toward the back.
			int[] r = rot(a, -1, face);
			b.set(cu + r[0], y + 1, cv + r[1], pal.accent());
			b.set(cu + r[0], y + 2, cv + r[1], pal.accent());
		}
	}

	/** Turns a local offset (a, c) by the quarter turn {@code facing & 3}. */
	static int[] rot(int a, int c, int facing) {
		return switch (facing & 3) {
			case 0 -> new int[] { -a, -c };
			case 1 -> new int[] {  c, -a };
			case 2 -> new int[] {  a,  c };
			default -> new int[] { -c,  a };
		};
	}

	/** A lamppost at (u,v) on ground {@code y}: post, chain, post, light. */
	static void lamp(Plan.Builder b, int u, int v, int y, Pal pal) {
		b.set(u, y + 1, v, pal.post());
		b.set(u, y + 2, v, CMat.CHAIN);
		b.set(u, y + 3, v, pal.post());
		b.set(u, y + 4, v, pal.light());
	}

	/** 8 spiral steps around the shaft, ring positions in order around the centre. */
	static final int[][] RING = { {0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1} };

	/**
	 * A spiral stair: a 3x3 shaft carved at {@code (cu, cv)} with a {@code core} column
	 * in the middle and a {@code step} block on the surrounding 8-cell ring, one per
	 * level, so the stairs corkscrew. Every 9th level of the core is {@code light}.
	 */
	static void spiral(Plan.Builder b, int cu, int cv, int yBottom, int yTop,
			CMat step, CMat core, CMat light) {
		// The shaft is carved first so the core and steps written after it overwrite its air and
		// are still inside the carved volume.
		b.carve(cu - 1, cu + 1, yBottom + 1, yTop, cv - 1, cv + 1);
		for (int y = yBottom + 1; y <= yTop; y++)
			b.set(cu, y, cv, (y - yBottom) % 9 == 0 ? light : core);
		// One step fewer than the shaft height, so the top level stays free; with yBottom 10 and
		// yTop 20 there are 9 steps.
		int n = yTop - yBottom - 1;
		for (int k = 0; k < n; k++) {
			// Steps cycle through RING, one cell per level, and repeat every 8 levels.
			int[] c = RING[k % RING.length];
			b.set(cu + c[0], yBottom + 1 + k, cv + c[1], step);
		}
	}
}
