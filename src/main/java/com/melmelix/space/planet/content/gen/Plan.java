package com.melmelix.space.planet.content.gen;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The built shape of one {@link Poi}: materials recorded in the POI's own LOCAL
 * (u, y, v) frame, plus world-placed markers. Facing blocks are turned by the POI
 * {@link Poi#yaw()} when written, and the yaw decides how a local (u, v) column maps
 * to a world (x, z) cell. A chunk takes only the plans whose {@link #touches footprint}
 * crosses it.
 */
public final class Plan {

	/** The POI this plan was built for. */
	public final Poi poi;
	/** Inclusive LOCAL bounds of the plan box. */
	final int u0, u1, y0, y1, v0, v1;
	/** Box size along u, y and v. */
	final int nu, ny, nv;
	/** Per-cell material, indexed {@code ((u - u0) * nv + (v - v0)) * ny + (y - y0)}. The
	 *  stored id is a 1-based {@link CMat} ordinal, 0 meaning "no author". */
	final byte[] mats;
	/** Markers in world coordinates. */
	final List<Marker> markers;
	/** Inclusive world bounds of the whole plan box. */
	public final int minX, maxX, minY, maxY, minZ, maxZ;

	/** Kinds of authored fixture a {@link Marker} can pin down. */
	public enum Type {
		CHEST, NPC, SENTRY, WARDEN, TRIGGER, DART_SRC, FLAME, FALL, LEVER, SEAL, PAD, PUMP,
		QUARTERMASTER, ENTRY, RELIC, SALVAGE, ARENA, GLYPH, LORE, SPARK, MINIBOSS, GATE
	}

	/** A marked spot: world cell + type + a per-instance {@code data} int. */
	public record Marker(Type type, int x, int y, int z, int data) { }

	/** Loot tables a plan's chests can draw from. */
	public enum Loot {
		VAULT_HOARD, VAULT_CACHE, RUIN, WRECK, MYSTERY, TOWN_STORE;

		/** Lower-case table stem, e.g. {@code vault_hoard}. */
		public String id() { return name().toLowerCase(Locale.ROOT); }
	}

	@FunctionalInterface public interface Sink { void set(int x, int y, int z, CMat m); }

	Plan(Builder b) {
		this.poi = b.poi;
		this.u0 = b.u0; this.u1 = b.u1; this.y0 = b.y0; this.y1 = b.y1; this.v0 = b.v0; this.v1 = b.v1;
		this.nu = b.nu; this.ny = b.ny; this.nv = b.nv; this.mats = b.mats;
		this.markers = Collections.unmodifiableList(new ArrayList<>(b.markers));
		// The box corners (u0, v0) and (u1, v1) map to opposite world corners under any quarter
		// turn, so min and max of these two points give the full world box.
		int ax = wx(poi, u0, v0), bx = wx(poi, u1, v1);
		int az = wz(poi, u0, v0), bz = wz(poi, u1, v1);
		this.minX = Math.min(ax, bx); this.maxX = Math.max(ax, bx);
		this.minZ = Math.min(az, bz); this.maxZ = Math.max(az, bz);
		this.minY = y0; this.maxY = y1;
	}

	/** All markers. */
	public List<Marker> markers() { return markers; }

	/** Markers of one {@link Type}. */
	public List<Marker> markers(Type type) {
		List<Marker> out = new ArrayList<>();
		for (Marker m : markers) if (m.type() == type) out.add(m);
		return out;
	}

	/* -------- local ↔ world ------------------------------------------------ */

	/** World x for local (u, v) under this POI's yaw (poi.x() at u = v = 0). */
	public static int wx(Poi p, int u, int v) {
		return switch (p.yaw() & 3) {
			case 0 -> p.x() + u; case 1 -> p.x() - v; case 2 -> p.x() - u; default -> p.x() + v;
		};
	}

	/** World z for local (u, v) under this POI's yaw (poi.z() at u = v = 0). */
	public static int wz(Poi p, int u, int v) {
		return switch (p.yaw() & 3) {
			case 0 -> p.z() + v; case 1 -> p.z() + u; case 2 -> p.z() - v; default -> p.z() - u;
		};
	}

	/* -------- query -------------------------------------------------------- */

	/** The material at a world cell, or {@code null} (not part of the plan, or no author). */
	public CMat at(int x, int y, int z) {
		// A cell outside the world box is rejected before the yaw inverse, so the index below
		// never sees a column from another part of the grid.
		if (x < this.minX || x > this.maxX || z < this.minZ || z > this.maxZ || y < y0 || y > y1) return null;
		int u, v;
		switch (poi.yaw() & 3) {
			case 0 -> { u = x - poi.x(); v = z - poi.z(); }
			// Inverse of wx/wz for yaw 1: wx = x0 - v and wz = z0 + u, so v = x0 - x and u = z -
			// z0. Each branch must stay the exact inverse of its case in wx and wz.
			case 1 -> { v = poi.x() - x; u = z - poi.z(); }
			case 2 -> { u = poi.x() - x; v = poi.z() - z; }
			default -> { v = x - poi.x(); u = poi.z() - z; }
		}
		// For yaw 1 or 3 the world box is the turned box, so a cell inside it can still fall
		// outside the local u/v range; this second check keeps the index in bounds.
		if (u < u0 || u > u1 || v < v0 || v > v1) return null;
		// Stored ids are 1-based, so the mask and the minus one undo the +1 written by the
		// builder; 0 stays "no author".
		int m = mats[((u - u0) * nv + (v - v0)) * ny + (y - y0)] & 0xFF;
		return m == 0 ? null : CMat.of(m - 1);
	}

	/** Whether this plan can write into the chunk at ({@code chunkX, chunkZ}). */
	public boolean touches(int chunkX, int chunkZ) {
		// Chunk origin in blocks: chunk 3 starts at x = 48 and covers 48..63.
		int x0 = chunkX << 4, z0 = chunkZ << 4;
		// Inclusive interval overlap on x and z only; y is not tested because a chunk spans the
		// full height.
		return x0 <= maxX && x0 + 15 >= minX && z0 <= maxZ && z0 + 15 >= minZ;
	}

	/** Emit every block of this plan that lands in the given chunk. */
	public void forChunk(int chunkX, int chunkZ, Sink out) {
		if (!touches(chunkX, chunkZ)) return;
		// Clamp the loop to the overlap of the plan box and the chunk, so only cells in this chunk
		// are visited.
		int ax = Math.max(minX, chunkX << 4), bx = Math.min(maxX, (chunkX << 4) + 15);
		int az = Math.max(minZ, chunkZ << 4), bz = Math.min(maxZ, (chunkZ << 4) + 15);
		for (int x = ax; x <= bx; x++)
			for (int z = az; z <= bz; z++)
				for (int y = y0; y <= y1; y++) {
					CMat m = at(x, y, z);
					if (m != null) out.set(x, y, z, m);
				}
	}

	/** Number of cells that carry a material. */
	public int count() { int n = 0; for (byte b : mats) if (b != 0) n++; return n; }

	/**
	 * Builder working in local coords: fill solids, carve rooms (which marks cells
	 * {@link #isInside inside}), then call {@link #shell} to wrap the carved volume.
	 * Writes outside the declared bounds are ignored; facing blocks are turned to the yaw.
	 */
	public static final class Builder {
		final Poi poi;
		final int u0, u1, y0, y1, v0, v1, nu, ny, nv;
		final byte[] mats;
		/** Cells that were carved to air. */
		final BitSet inside;
		final List<Marker> markers = new ArrayList<>();

		/** @param u0,u1 inclusive local bounds along {@code u}; {@code v} across. */
		public Builder(Poi poi, int u0, int u1, int y0, int y1, int v0, int v1) {
			this.poi = poi;
			this.u0 = u0; this.u1 = u1; this.y0 = y0; this.y1 = y1; this.v0 = v0; this.v1 = v1;
			this.nu = u1 - u0 + 1; this.ny = y1 - y0 + 1; this.nv = v1 - v0 + 1;
			// The three sizes multiply with no overflow check, so very large bounds can overflow
			// int.
			this.mats = new byte[nu * ny * nv];
			this.inside = new BitSet(nu * ny * nv);
		}

		/** POI this builder is building. */
		public Poi poi() { return poi; }

		private int idx(int u, int y, int v) {
			if (u < u0 || u > u1 || v < v0 || v > v1 || y < y0 || y > y1) return -1;
			return ((u - u0) * nv + (v - v0)) * ny + (y - y0);
		}

		/** Write one block at a local cell; silently ignores out-of-bounds cells. */
		public void set(int u, int y, int v, CMat m) {
			int i = idx(u, y, v);
			// Facing blocks are turned to the POI yaw here, at write time, so authors place them
			// in local facing.
			if (i >= 0) mats[i] = (byte) (Plan.turn(m, poi.yaw()).ordinal() + 1);
		}

		/** Clear a cell back to "no author". */
		public void unset(int u, int y, int v) { int i = idx(u, y, v); if (i >= 0) mats[i] = 0; }

		/** Material at a cell, or {@code null} if empty/out of bounds. */
		public CMat get(int u, int y, int v) {
			int i = idx(u, y, v);
			if (i < 0 || mats[i] == 0) return null;
			return CMat.of((mats[i] & 0xFF) - 1);
		}

		/** Whether this cell was carved. */
		public boolean isInside(int u, int y, int v) { int i = idx(u, y, v); return i >= 0 && inside.get(i); }

		/** Solid axis-aligned box, inclusive corners in any order. */
		public void fill(int ua, int ub, int ya, int yb, int va, int vb, CMat m) {
			for (int u = Math.min(ua, ub); u <= Math.max(ua, ub); u++)
				for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++)
					for (int v = Math.min(va, vb); v <= Math.max(va, vb); v++)
						set(u, y, v, m);
		}

		/** Like {@link #fill} but writes AIR and MARKS the cells inside so a {@link #shell}
		 *  wraps them, producing walk-in rooms. */
		public void carve(int ua, int ub, int ya, int yb, int va, int vb) {
			for (int u = Math.min(ua, ub); u <= Math.max(ua, ub); u++)
				for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++)
					for (int v = Math.min(va, vb); v <= Math.max(va, vb); v++)
						carveCell(u, y, v);
		}

		/** Carve a single cell to air and mark it inside. */
		public void carveCell(int u, int y, int v) {
			int i = idx(u, y, v);
			// Carved cells hold AIR as a real material, not 0, so the shell and at() treat them as
			// authored.
			if (i >= 0) { inside.set(i); mats[i] = (byte) (CMat.AIR.ordinal() + 1); }
		}

		/** Carve a vertical cylinder of the given radius from {@code ya} to {@code yb}, marking it inside. */
		public void carveCylinder(double cu, double cv, double r, int ya, int yb) {
			for (int u = (int) Math.floor(cu - r); u <= (int) Math.ceil(cu + r); u++)
				for (int v = (int) Math.floor(cv - r); v <= (int) Math.ceil(cv + r); v++)
					if (Math.hypot(u - cu, v - cv) <= r)
						for (int y = ya; y <= yb; y++) carveCell(u, y, v);
		}

		/**
		 * Dome: carve a {@code r}-radius, {@code h}-tall dome rising from {@code ya},
		 * marking the interior inside.
		 */
		public void carveDome(double cu, double cv, double r, double h, int ya) {
			for (int u = (int) Math.floor(cu - r); u <= (int) Math.ceil(cu + r); u++)
				for (int v = (int) Math.floor(cv - r); v <= (int) Math.ceil(cv + r); v++) {
					double d = Math.hypot(u - cu, v - cv) / r;
					if (d > 1.0) continue;
					// Height follows an ellipse: at d = 0 the dome rises h blocks, at d = 0.6 it
					// rises floor(0.8 h).
					int top = ya + (int) Math.floor(h * Math.sqrt(1.0 - d * d));
					for (int y = ya; y <= top; y++) carveCell(u, y, v);
				}
		}

		/**
		 * Draw a SHELL around the inside volume: every non-inside cell directly below,
		 * above or 4-adjacent to an inside cell gets the material the {@code skin} callback
		 * returns, unless the callback returns {@code null} or the cell already has a
		 * material. Call AFTER carving.
		 */
		public void shell(Skin skin) {
			for (int u = u0; u <= u1; u++)
				for (int v = v0; v <= v1; v++)
					for (int y = y0; y <= y1; y++) {
						int i = idx(u, y, v);
						// Inside cells are never skinned; only cells next to a carved one are.
						if (inside.get(i)) continue;
						boolean diag = isInside(u, y + 1, v), under = isInside(u, y - 1, v),
								side = isInside(u + 1, y, v) || isInside(u - 1, y, v)
								|| isInside(u, y, v + 1) || isInside(u, y, v - 1);
						if (!diag && !under && !side) continue;
						// The above-neighbour check wins, then below, then sides, so a cell both
						// under a room and beside one gets kind 0.
						CMat m = skin.at(u, y, v, diag ? 0 : under ? 1 : 2);
						// The shell never overwrites a cell that already has a material, so filled
						// and carved blocks survive; its material is turned to the yaw like set().
						if (m != null && mats[i] == 0) mats[i] = (byte) (Plan.turn(m, poi.yaw()).ordinal() + 1);
					}
		}

		/** A shell material for one outside cell: {@code kind} is 0 = below an inside cell
		 *  (floor), 1 = above an inside cell (ceiling), 2 = beside one (wall). */
		@FunctionalInterface
		public interface Skin { CMat at(int u, int y, int v, int kind); }

		/** Drop a marker at a local cell, stored in world coordinates. */
		public void mark(Type t, int u, int y, int v, int data) {
			markers.add(new Marker(t, wx(poi, u, v), y, wz(poi, u, v), data));
		}

		public Plan build() { return new Plan(this); }
	}

	/* -------- facings ------------------------------------------------------ */

	/** Facing variants of one block per row, in N, E, S, W order. */
	private static final CMat[][] DIRS = {
		{ CMat.CHEST_N, CMat.CHEST_E, CMat.CHEST_S, CMat.CHEST_W },
		{ CMat.LEVER_N, CMat.LEVER_E, CMat.LEVER_S, CMat.LEVER_W },
		{ CMat.DISPENSER_N, CMat.DISPENSER_E, CMat.DISPENSER_S, CMat.DISPENSER_W },
		{ CMat.PUMP_N, CMat.PUMP_E, CMat.PUMP_S, CMat.PUMP_W },
		{ CMat.TERMINAL_N, CMat.TERMINAL_E, CMat.TERMINAL_S, CMat.TERMINAL_W },
		{ CMat.LADDER_N, CMat.LADDER_E, CMat.LADDER_S, CMat.LADDER_W },
	};

	/** Turns a facing block by {@code quarters} quarter turns; other blocks pass through. */
	static CMat turn(CMat m, int quarters) {
		// Yaw 0 and multiples of 4 keep every facing as written.
		if ((quarters & 3) == 0) return m;
		for (CMat[] row : DIRS)
			for (int i = 0; i < 4; i++) if (row[i] == m) return row[(i + quarters) & 3];
		return m;
	}
}
