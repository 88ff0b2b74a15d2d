package com.melmelix.quantum.realm.chronopolis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A per-chunk block buffer for worldgen: a palette-indexed grid of columns over a
 * fixed height range, plus the spawns and chests recorded for the chunk.
 */
public final class ChronoBuf {

	/** Leave whatever terrain/decoration already stands there. */
	public static final short KEEP = -1;

	// Height range covered by the buffer. Blocks outside it are ignored.
	public static final int Y0 = -192;
	/**
	 * Y0 + H - 1 = -192 + 448 - 1 = 255 = TOP, so every y in Y0..TOP has exactly one slot per
	 * column.
	 */
	public static final int H  = 448;
	public static final int TOP = 255;

	// ------------------------------------------------------------------
	// Palette — one global table shared by every buffer.
	// ------------------------------------------------------------------

	private static final ConcurrentHashMap<String, Short> IDS = new ConcurrentHashMap<>();
	private static final List<String> SPECS = new ArrayList<>();

	public static final short AIR = id("minecraft:air");

	public static short id(String spec) {
		Short hit = IDS.get(spec);
		if (hit != null) {
			return hit;
		}
		// The slow path is serialised so that two threads registering the same spec get the same
		// id and SPECS indices stay equal to ids.
		synchronized (SPECS) {
			// A spec without a namespace is stored under "minecraft:"; both spellings
			// map to the same id.
			String key = spec.indexOf(':') >= 0 ? spec : "minecraft:" + spec;
			Short again = IDS.get(key);
			if (again == null) {
				// Ids are handed out in order of first registration, so they depend on the order
				// specs are first used; AIR is registered first and gets 0.
				again = (short) SPECS.size();
				SPECS.add(key);
				IDS.put(key, again);
			}
			// The spelling asked for is mapped too, so the next lookup of an unqualified spec hits
			// the fast path.
			IDS.put(spec, again);
			return again;
		}
	}

	public static String spec(int id) {
		synchronized (SPECS) {
			// An id out of range, including KEEP, reads back as air.
			return id >= 0 && id < SPECS.size() ? SPECS.get(id) : "minecraft:air";
		}
	}

	public static int count() {
		synchronized (SPECS) {
			return SPECS.size();
		}
	}

	// ------------------------------------------------------------------
	// Buffer.
	// ------------------------------------------------------------------

	/** An entity to spawn in this chunk. */
	public record Spawn(String kind, double x, double y, double z, float yaw, int variant) {}

	public final int cx, cz;
	public final int x0, z0;

	final short[] grid; // lx(0..15), lz(0..15), y(Y0..TOP) → id, KEEP if untouched
	/**
	 * lo and hi only ever widen; setting a slot back to KEEP or air leaves them unchanged.
	 */
	final short[] lo;   // first set index per column, H if empty
	final short[] hi;   // last  set index per column, -1  if empty

	public final List<Spawn> spawns = new ArrayList<>();
	/** Positions of the chests set in this chunk, as {x, y, z}. */
	public final List<int[]> chests = new ArrayList<>();

	public ChronoBuf(int cx, int cz) {
		this.cx = cx;
		this.cz = cz;
		this.x0 = cx << 4;
		this.z0 = cz << 4;
		this.grid = new short[16 * 16 * H];
		this.lo = new short[256];
		this.hi = new short[256];
		Arrays.fill(grid, KEEP);
		Arrays.fill(lo, (short) H);
		Arrays.fill(hi, (short) -1);
	}

	public boolean in(int x, int z) {
		return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
	}

	public void set(int x, int y, int z, short id) {
		if (y < Y0 || y > TOP || !in(x, z)) {
			return;
		}
		// Columns are laid out x-major: col = lx * 16 + lz, and each column holds H consecutive
		// heights.
		int col = (x - x0) * 16 + (z - z0);
		int i = y - Y0;
		grid[col * H + i] = id;
		if (i < lo[col]) {
			lo[col] = (short) i;
		}
		if (i > hi[col]) {
			hi[col] = (short) i;
		}
	}

	public void set(int x, int y, int z, String spec) {
		set(x, y, z, id(spec));
	}

	/**
	 * Paints only where the buffer is still untouched or holds air.
	 */
	public void setIfOpen(int x, int y, int z, short id) {
		short at = get(x, y, z);
		if (at == KEEP || at == AIR) {
			set(x, y, z, id);
		}
	}

	public short get(int x, int y, int z) {
		if (y < Y0 || y > TOP || x < x0 || x >= x0 + 16 || z < z0 || z >= z0 + 16) {
			return KEEP;
		}
		return grid[((x - x0) * 16 + (z - z0)) * H + (y - Y0)];
	}

	public void column(int x, int z, int y0, int y1, short id) {
		if (!in(x, z)) {
			return;
		}
		int col = (x - x0) * 16 + (z - z0);
		int base = col * H;
		// The range is clipped to Y0..TOP; for y0 = -300, y1 = 300 it fills indices 0..447.
		int a = Math.max(Y0, y0) - Y0;
		int b = Math.min(TOP, y1) - Y0;
		if (a > b) {
			return;
		}
		for (int i = a; i <= b; i++) {
			grid[base + i] = id;
		}
		if (a < lo[col]) {
			lo[col] = (short) a;
		}
		if (b > hi[col]) {
			hi[col] = (short) b;
		}
	}

	public void box(int ax, int ay, int az, int bx, int by, int bz, short id) {
		// Bounds are clipped to this chunk, so a box spanning many chunks only loops over the
		// columns it owns.
		for (int x = Math.max(ax, x0); x <= Math.min(bx, x0 + 15); x++) {
			for (int z = Math.max(az, z0); z <= Math.min(bz, z0 + 15); z++) {
				column(x, z, ay, by, id);
			}
		}
	}

	/** Records a spawn if its position falls within this chunk. */
	public void spawn(String kind, double x, double y, double z, float yaw, int variant) {
		// Floor rather than a cast, so a spawn at x = -0.5 counts in block -1, not 0.
		if (in((int) Math.floor(x), (int) Math.floor(z))) {
			spawns.add(new Spawn(kind, x, y, z, yaw, variant));
		}
	}

	public void chest(int x, int y, int z, String facing) {
		if (!in(x, z)) {
			return;
		}
		set(x, y, z, "minecraft:chest[facing=" + facing + "]");
		chests.add(new int[] { x, y, z });
	}

	// ------------------------------------------------------------------
	// Queries by local column coordinates.
	// ------------------------------------------------------------------

	public short raw(int lx, int y, int lz) {
		return y < Y0 || y > TOP ? KEEP : grid[(lx * 16 + lz) * H + (y - Y0)];
	}

	/**
	 * For an empty column this gives Y0 + H, one above TOP.
	 */
	public int lowest(int lx, int lz) {
		return lo[lx * 16 + lz] + Y0;
	}

	/**
	 * For an empty column this gives Y0 - 1.
	 */
	public int highest(int lx, int lz) {
		return hi[lx * 16 + lz] + Y0;
	}
}
