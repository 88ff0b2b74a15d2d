package com.melmelix.world.structure;

import com.melmelix.registry.ModEntities;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.world.ArtifactRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Builds the Shield outpost around a centre: a glass command cube, two prefab halls
 * joined to it by looping tubes, a fenced yard with vehicles, dishes, crates and cranes,
 * and posted agents.
 */
final class ShieldOutpostBuilder {
	static final int PAD = 38;
	static final int BLEND = 6;
	static final int FENCE = 34;
	static final int CUBE = 12;
	static final int CUBE_H = 12;
	static final int WALK_IN = 7;
	static final int WALK_OUT = 10;
	private final WorldGenLevel level;
	private final BoundingBox box;
	private final BlockPos centre;
	private final int ox;
	private final int oz;
	private final int cy;
	private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
	/** Fence, bar and wall positions, connected in one pass at the end. */
	private final List<BlockPos> connect = new ArrayList<>();

	private ShieldOutpostBuilder(WorldGenLevel level, BoundingBox box, BlockPos centre, int cy) {
		this.level = level;
		this.box = box;
		this.centre = centre.immutable();
		this.ox = centre.getX();
		this.oz = centre.getZ();
		this.cy = cy;
	}

	// ---------- ground grading (flat bench at deck height, blended into the terrain) ----------

	/** Grades one column to the bench top {@code top} (= cy inside the pad): clears terrain
	 * above, fills any hole below, and faces it with sand, a coarse-dirt/gravel road and
	 * scattered smooth sandstone. Returns false outside the graded area. */
	static boolean ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
			int dx, int dz, int surface, int cy) {
		int cheb = Math.max(Math.abs(dx), Math.abs(dz));
		// The graded area is a square, not a circle, because the distance is Chebyshev (the larger
		// of |dx| and |dz|). The pad reaches to 38 and the blend ring to 44; anything beyond is
		// left untouched.
		if (cheb > PAD + BLEND) return false; // outside the graded area
		// Beyond the pad the top blends from the bench height toward the natural surface.
		int top = cy;
		if (cheb > PAD) {
			// With a divisor of 7, t runs from 1/7 to 6/7 across the blend ring, so the top stops
			// short of the natural surface. For example, with cy=64, surface=71 and cheb=41, t=3/7
			// and top=67.
			double t = (cheb - PAD) / 7.0;
			top = (int) Math.round(cy + (surface - cy) * t);
		}
		// Clear terrain above the top, capped at cy+34.
		for (int y = top + 1; y <= Math.min(Math.max(surface, top) + 4, cy + 34); y++) {
			level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
		}
		// Fill the hole below the top, reaching no deeper than cy-24.
		for (int y = Math.max(surface + 1, cy - 24); y < top; y++) {
			level.setBlock(p.set(x, y, z), Blocks.SANDSTONE.defaultBlockState(), 2);
		}
		BlockState face = Blocks.SAND.defaultBlockState();
		if (cheb <= PAD - 4) {
			// The noise is sampled at world x and z, so the road and sandstone pattern lines up
			// across chunk borders.
			float n = CraterPiece.noise(x, z, 21);
			// Coarse-dirt/gravel road out through the south gate and along the parking strip.
			boolean road = (Math.abs(dx) <= 2 && dz >= 24) || (dx >= 6 && dx <= 16 && dz >= 25 && dz <= 31);
			if (road) {
				face = n < 0.75 ? Blocks.COARSE_DIRT.defaultBlockState()
						: Blocks.GRAVEL.defaultBlockState();
			} else if (n < 0.12) {
				face = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
			}
		}
		// A sandstone block always sits under the face, so the sand or gravel top has something
		// solid beneath it.
		level.setBlock(p.set(x, top - 1, z), Blocks.SANDSTONE.defaultBlockState(), 2);
		level.setBlock(p.set(x, top, z), face, 2);
		return true;
	}

	/**
	 * Order matters here. The tubes come first, so the halls and the cube then cut their own
	 * openings over the tube ends. Everything that connects must be placed before connectAll, and
	 * the agents come last so they stand on finished blocks.
	 */
	static void build(WorldGenLevel level, BoundingBox chunkBox, BlockPos centre, int cy) {
		ShieldOutpostBuilder b = new ShieldOutpostBuilder(level, chunkBox, centre, cy);
		b.tubes();
		b.prefab(-6, -24, 6, -14, true);  // north hall
		b.prefab(-6, 14, 6, 24, false);   // south hall
		b.cube();        // command cube at the centre
		b.fence();
		b.yard();
		b.lights();
		b.connectAll();  // connect fences/walls once everything is placed
		b.agents();
	}

	private boolean in(int dx, int y, int dz) {
		return box.isInside(ox + dx, y, oz + dz);
	}

	private void set(int dx, int y, int dz, BlockState s) {
		if (!in(dx, y, dz)) return;
		level.setBlock(p.set(ox + dx, y, oz + dz), s, 2);
		if (s.getBlock() instanceof CrossCollisionBlock || s.getBlock() instanceof WallBlock) {
			// The position is copied because p is the shared mutable cursor, and the next set call
			// would otherwise move every stored entry.
			connect.add(p.immutable());
		}
	}

	private void set(int dx, int y, int dz, Block b) {
		set(dx, y, dz, b.defaultBlockState());
	}

	private BlockState get(int dx, int y, int dz) {
		return level.getBlockState(p.set(ox + dx, y, oz + dz));
	}

	private void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
		// Only x and z are clipped to the chunk box here. The y range is left to set, whose in()
		// check drops anything outside the box.
		for (int x = Math.max(x0, box.minX() - ox); x <= Math.min(x1, box.maxX() - ox); x++) {
			for (int z = Math.max(z0, box.minZ() - oz); z <= Math.min(z1, box.maxZ() - oz); z++) {
				for (int y = y0; y <= y1; y++) set(x, y, z, s);
			}
		}
	}

	private void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
		fill(x0, y0, z0, x1, y1, z1, b.defaultBlockState());
	}

	private void connectAll() {
		for (BlockPos at : connect) {
			BlockState s = level.getBlockState(at);
			// Connections are computed only after every block is placed, so each fence, bar or
			// wall sees its final neighbours.
			BlockState joined = Block.updateFromNeighbourShapes(s, level, at);
			// UPDATE_KNOWN_SHAPE stops this change from triggering shape updates on neighbours, so
			// the pass does not cascade.
			if (joined != s) level.setBlock(at, joined, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			// Neighbours in chunks not yet generated cannot be seen now. Marking the position lets
			// the game redo the shape when that chunk is finished.
			level.getChunk(at).markPosForPostprocessing(at);
		}
	}

	// ---------- the tube network ----------

	private static double tubeDistance(double x, double z) {
		double d = Double.MAX_VALUE;
		// from the cube's west face, looping round to the north hall
		d = Math.min(d, segment(x, z, -12, 0, -18, 0));
		// This is the west half (side -1) of a circle of radius 9 centred at (-18,-9). Its ends at
		// (-18,0) and (-18,-18) meet the straight runs on either side of it.
		d = Math.min(d, halfCircle(x, z, -18, -9, 9, -1));
		d = Math.min(d, segment(x, z, -18, -18, -6, -18));
		d = Math.min(d, segment(x, z, 0, -14, 0, -12));
		// from the cube's east face, looping round to the south hall
		d = Math.min(d, segment(x, z, 12, 0, 18, 0));
		d = Math.min(d, halfCircle(x, z, 18, 9, 9, 1));
		d = Math.min(d, segment(x, z, 18, 18, 6, 18));
		d = Math.min(d, segment(x, z, 0, 14, 0, 12));
		return d;
	}

	private static double segment(double x, double z, double x0, double z0, double x1, double z1) {
		double vx = x1 - x0;
		double vz = z1 - z0;
		// All segments in tubeDistance have nonzero length, so the denominator is never 0.
		// Clamping t to 0..1 measures distance to the nearest endpoint beyond the ends.
		double t = ((x - x0) * vx + (z - z0) * vz) / (vx * vx + vz * vz);
		t = Math.max(0, Math.min(1, t));
		double ex = (x0 + vx * t) - x;
		double ez = (z0 + vz * t) - z;
		return Math.sqrt(ex * ex + ez * ez);
	}

	private static double halfCircle(double x, double z, double cx, double cz, double r, int side) {
		// On the chosen side of the centre, the distance is to the arc. On the other side, it is
		// to the nearer of the two arc ends, (cx, cz-r) and (cx, cz+r).
		if ((x - cx) * side >= 0) return Math.abs(Math.hypot(x - cx, z - cz) - r);
		return Math.min(Math.hypot(x - cx, z - cz + r), Math.hypot(x - cx, z - cz - r));
	}

	/** Two glass-walled concrete tubes linking the cube to the halls. */
	private void tubes() {
		for (int x = box.minX() - ox; x <= box.maxX() - ox; x++) {
			for (int z = box.minZ() - oz; z <= box.maxZ() - oz; z++) {
				// The limits cover the loops, whose outer edge reaches x = ±(18+9+2.3). The rest
				// of the chunk skips the distance sum.
				if (Math.abs(x) > 32 || Math.abs(z) > 24) continue;
				double d = tubeDistance(x, z);
				if (d > 2.3) continue;
				// The distance bands decide what each column becomes: up to 1.3 is walkable floor,
				// from 1.3 to 2.3 is wall, and the roof at cy+4 covers up to 1.8.
				boolean inside = d <= 1.3;
				set(x, cy, z, inside ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_CONCRETE);
				if (inside) {
					// walkable interior, short ceiling
					for (int y = cy + 1; y <= cy + 3; y++) set(x, y, z, Blocks.AIR);
				} else {
					set(x, cy + 1, z, Blocks.WHITE_CONCRETE);
					set(x, cy + 2, z, Blocks.WHITE_STAINED_GLASS);
					set(x, cy + 3, z, d <= 1.8 ? Blocks.WHITE_CONCRETE : Blocks.SMOOTH_QUARTZ);
				}
				// roof with lamps along the middle
				if (d <= 1.8) {
					// Lamps sit only within 0.6 of the centre line, on every fifth diagonal.
					boolean lamp = d < 0.6 && Math.floorMod(x + z, 5) == 0;
					set(x, cy + 4, z, lamp ? Blocks.SEA_LANTERN : Blocks.SMOOTH_QUARTZ);
				}
			}
		}
	}

	// ---------- the two prefab halls ----------

	/**
	 * A flat-roofed prefab hall: concrete walls with glass bands, a lamped ceiling,
	 * openings to its tube and toward the cube, a doorway on the outer end, slab seats,
	 * map tables and barrels inside, and a dish and lightning rod on the roof.
	 */
	private void prefab(int x0, int z0, int x1, int z1, boolean north) {
		int top = cy + 5;
		fill(x0, cy, z0, x1, cy, z1, Blocks.POLISHED_ANDESITE); // floor
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
				for (int y = cy + 1; y < top; y++) {
					if (!edge) { set(x, y, z, Blocks.AIR); continue; }
					boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
					boolean window = !corner && (y == cy + 2 || y == cy + 3) && Math.floorMod(x + z, 3) != 0;
					set(x, y, z, corner ? Blocks.WHITE_CONCRETE
							: window ? Blocks.GLASS
							: y == cy + 1 ? Blocks.GRAY_CONCRETE : Blocks.LIGHT_GRAY_CONCRETE);
				}
				// ceiling with embedded lamps
				boolean lamp = !edge && Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0;
				set(x, top, z, lamp ? Blocks.SEA_LANTERN
						: edge ? Blocks.GRAY_CONCRETE : Blocks.LIGHT_GRAY_CONCRETE);
			}
		}
		// opening to the tube
		int tubeZ = north ? -18 : 18;
		// The tube ends meet the halls at x=-6 (north) and x=6 (south), which are x0 and x1 of the
		// two calls in build.
		int tubeX = north ? x0 : x1;
		fill(tubeX, cy + 1, tubeZ - 1, tubeX, cy + 3, tubeZ + 1, Blocks.AIR);
		// open the end facing the cube and a doorway on the outer end
		int link = north ? z1 : z0;
		int out = north ? z0 : z1;
		fill(-1, cy + 1, link, 1, cy + 3, link, Blocks.AIR);
		fill(-1, cy + 1, out, 1, cy + 2, out, Blocks.AIR);
		// slab seats along the outer wall, dark glass above every other one
		int side = north ? z0 + 1 : z1 - 1;
		for (int x = x0 + 2; x <= x1 - 2; x++) {
			// The range |x| <= 1 is the doorway cut into the outer wall just above.
			if (Math.abs(x) <= 1) continue; // keep the doorway clear
			set(x, cy + 1, side, Blocks.SMOOTH_STONE_SLAB);
			if (Math.floorMod(x, 2) == 0) set(x, cy + 2, side, Blocks.BLACK_STAINED_GLASS);
		}
		// map tables and barrels
		int mx = north ? 3 : -3;
		int mz = north ? -20 : 20;
		set(mx, cy + 1, mz, Blocks.CARTOGRAPHY_TABLE);
		set(mx + 1, cy + 1, mz, Blocks.CARTOGRAPHY_TABLE);
		set(north ? x1 - 1 : x0 + 1, cy + 1, north ? z1 - 2 : z0 + 2, Blocks.BARREL);
		set(north ? x1 - 1 : x0 + 1, cy + 1, north ? z1 - 3 : z0 + 3, Blocks.BARREL);
		// rooftop dish
		int dx = north ? 3 : -3;
		int dz = north ? -21 : 21;
		dish(dx, top + 1, dz);
		// chain mast topped with a lightning rod
		int ax = north ? -4 : 4, az = north ? -22 : 22;
		for (int y = top + 1; y <= top + 5; y++) set(ax, y, az, Blocks.CHAIN);
		set(ax, top + 6, az, Blocks.LIGHTNING_ROD);
	}

	// ---------- the command cube ----------

	private void cube() {
		int roof = cy + CUBE_H + 1;
		for (int x = -CUBE; x <= CUBE; x++) {
			for (int z = -CUBE; z <= CUBE; z++) {
				int cheb = Math.max(Math.abs(x), Math.abs(z));
				// Columns with cheb < CUBE are interior and get air and a roof. Only the ring at
				// exactly CUBE becomes the shell.
				if (cheb < CUBE) {
					for (int y = cy + 1; y < roof; y++) set(x, y, z, Blocks.AIR);
					// glass roof with concrete beams and lamps at the crossings
					boolean beam = Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0;
					boolean lamp = Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0;
					set(x, roof, z, lamp ? Blocks.SEA_LANTERN
							: beam ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_STAINED_GLASS);
				} else {
					// glass shell with concrete posts every 4 blocks and rails at floor, mid height and roof
					boolean post = (Math.abs(x) == CUBE && Math.floorMod(z, 4) == 0)
							|| (Math.abs(z) == CUBE && Math.floorMod(x, 4) == 0);
					for (int y = cy + 1; y <= roof; y++) {
						boolean rail = y == cy + 1 || y == cy + 7 || y == roof;
						set(x, y, z, post || rail ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_STAINED_GLASS);
					}
					// foundation where the bowl left a hole
					for (int y = cy - 3; y <= cy; y++) {
						// in() is checked before get, so no block is read outside the chunk box.
						if (in(x, y, z) && get(x, y, z).isAir()) set(x, y, z, Blocks.STONE);
					}
				}
			}
		}
		// corner lanterns with iron caps
		for (int sx : new int[] {-1, 1}) {
			for (int sz : new int[] {-1, 1}) {
				set(sx * CUBE, roof + 1, sz * CUBE, Blocks.SEA_LANTERN);
				set(sx * (CUBE - 1), roof + 1, sz * CUBE, Blocks.IRON_BLOCK);
				set(sx * CUBE, roof + 1, sz * (CUBE - 1), Blocks.IRON_BLOCK);
			}
		}
		// doorways in all four faces
		fill(-CUBE, cy + 1, -1, -CUBE, cy + 3, 1, Blocks.AIR);
		fill(CUBE, cy + 1, -1, CUBE, cy + 3, 1, Blocks.AIR);
		fill(-1, cy + 1, -CUBE, 1, cy + 3, -CUBE, Blocks.AIR);
		fill(-1, cy + 1, CUBE, 1, cy + 3, CUBE, Blocks.AIR);
		catwalk();
		// invisible light blocks inside the cube
		for (int x = -8; x <= 8; x += 8) {
			for (int z = -8; z <= 8; z += 8) {
				// The light is placed only into air, so it never replaces the catwalk, columns or
				// other placed blocks.
				if (in(x, cy + 9, z) && get(x, cy + 9, z).isAir()) {
					set(x, cy + 9, z, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15));
				}
			}
		}
	}

	/** Grated catwalk ring inside the cube, hung on chains over the crater, with a spur
	 * toward the centre and an iron column and ladder down on the east side. */
	private void catwalk() {
		BlockState grate = Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP);
		for (int x = -10; x <= 10; x++) {
			for (int z = -10; z <= 10; z++) {
				int cheb = Math.max(Math.abs(x), Math.abs(z));
				// The ring covers Chebyshev distances 7 to 10 from the centre.
				if (cheb < WALK_IN || cheb > 10) continue;
				// solid floor where the ground reaches deck height
				int floor = CraterPiece.floorAt(centre, x, z, cy);
				if (floor >= cy) {
					set(x, cy, z, Blocks.POLISHED_ANDESITE);
				} else {
					set(x, cy, z, grate);
					// Chains hang only from the inner edge, on every fourth diagonal, down to the
					// crater floor below.
					if (cheb == WALK_IN && Math.floorMod(x + z, 4) == 0) {
						for (int y = floor + 1; y < cy; y++) set(x, y, z, Blocks.CHAIN);
					}
				}
				// railing on the inner edge, open where the spur leaves
				if (cheb == WALK_IN && (x != WALK_IN || Math.abs(z) > 0)) {
					set(x, cy + 1, z, Blocks.IRON_BARS);
				}
			}
		}
		// spur toward the centre
		for (int x = 4; x < WALK_IN; x++) {
			set(x, cy, 0, grate);
			set(x, cy + 1, -1, Blocks.IRON_BARS);
			set(x, cy + 1, 1, Blocks.IRON_BARS);
		}
		// iron column and ladder down to the crater floor
		int bottom = CraterPiece.floorAt(centre, 3, 0, cy);
		// The column runs from the crater floor under x=2 up to the deck.
		for (int y = CraterPiece.floorAt(centre, 2, 0, cy); y <= cy; y++) {
			set(2, y, 0, Blocks.IRON_BLOCK);
		}
		set(2, cy + 1, 0, Blocks.IRON_BARS);
		set(3, cy + 1, -1, Blocks.IRON_BARS);
		set(3, cy + 1, 1, Blocks.IRON_BARS);
		// A ladder facing east hangs on the block to its west, which is the iron column at x=2.
		BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST);
		for (int y = bottom + 1; y <= cy; y++) set(3, y, 0, ladder);
	}

	// ---------- the perimeter: fence, booths, masts ----------

	private void fence() {
		int r = FENCE; // fence ring
		for (int i = -r; i <= r; i++) {
			for (int[] at : new int[][] {{i, -r}, {i, r}, {-r, i}, {r, i}}) {
				int x = at[0], z = at[1];
				// gate gap in the south side
				if (z == r && Math.abs(x) <= 3) continue;
				boolean post = Math.floorMod(x + z, 4) == 0 || (Math.abs(x) == r && Math.abs(z) == r)
						|| (z == r && Math.abs(x) == 4);
				for (int y = cy + 1; y <= cy + 3; y++) {
					set(x, y, z, post ? Blocks.ANDESITE_WALL : Blocks.IRON_BARS);
				}
				if (post) set(x, cy + 4, z, Blocks.CHAIN);
			}
		}
		// red and white slab barrier across part of the gate
		for (int x = -3; x <= -1; x++) set(x, cy + 1, r,
				(x % 2 == 0 ? Blocks.RED_NETHER_BRICK_SLAB : Blocks.QUARTZ_SLAB)
						.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
		// The booths sit at x -7..-5 and 5..7. Each door is placed on its gate-facing wall, at
		// x=-5 or x=5.
		booth(-7, r - 4); // guard booths beside the gate
		booth(5, r - 4);

		int m = 32; // light masts just inside the fence
		for (int[] at : new int[][] {{-m, -m}, {m, -m}, {-m, m}, {m, m},
				{0, -m}, {-m, 0}, {m, 0}, {-5, m - 4}, {5, m - 6}}) {
			mast(at[0], at[1]);
		}
	}

	private void booth(int x0, int z0) {
		for (int x = x0; x <= x0 + 2; x++) {
			for (int z = z0; z <= z0 + 2; z++) {
				boolean edge = x == x0 || x == x0 + 2 || z == z0 || z == z0 + 2;
				set(x, cy + 1, z, edge ? Blocks.WHITE_CONCRETE : Blocks.AIR);
				set(x, cy + 2, z, edge ? Blocks.GLASS : Blocks.AIR);
				set(x, cy + 3, z, Blocks.SMOOTH_STONE_SLAB);
			}
		}
		// door on the side facing the gate
		int door = x0 < 0 ? x0 + 2 : x0;
		set(door, cy + 1, z0 + 1, Blocks.AIR);
		set(door, cy + 2, z0 + 1, Blocks.AIR);
	}

	private void mast(int x, int z) {
		set(x, cy + 1, z, Blocks.IRON_BLOCK);
		for (int y = cy + 2; y <= cy + 11; y++) set(x, y, z, Blocks.CHAIN);
		set(x, cy + 12, z, Blocks.IRON_BLOCK);
		// The two lanterns stick out along the fence side the mast stands by.
		boolean alongX = Math.abs(z) >= Math.abs(x);
		set(x + (alongX ? 1 : 0), cy + 12, z + (alongX ? 0 : 1), Blocks.SEA_LANTERN);
		set(x - (alongX ? 1 : 0), cy + 12, z - (alongX ? 0 : 1), Blocks.SEA_LANTERN);
		set(x, cy + 13, z, Blocks.IRON_TRAPDOOR);
	}

	// ---------- the working yard ----------

	private void yard() {
		// trailers
		trailer(16, -31, false);
		trailer(21, -31, false);
		trailer(26, -31, false);
		trailer(-31, 22, true);
		trailer(-31, 27, true);
		// SUVs parked in the southern yard...
		suv(8, 26, false);
		suv(12, 26, false);
		// ...and one more near the north hall
		suv(16, -19, true);
		// truck beside the trailers
		truck(22, -12);
		// dishes in the yard
		dish(-22, cy + 1, 8);
		dish(-28, cy + 1, 8);
		dish(28, cy + 1, -4);
		// crate stacks
		crates(-18, 26);
		crates(27, -21);
		crates(-31, -25);
		crates(8, -30);
		crates(-12, 14);
		// two cranes with hanging lights
		crane(27, 28, 14, 14);
		crane(-28, -30, -14, -14);
	}

	/** A 9 x 4 trailer with windows, a door with a step, a roof and a barrel inside. */
	private void trailer(int x0, int z0, boolean alongX) {
		int w = 4, l = 9;
		for (int i = 0; i < l; i++) {
			for (int j = 0; j < w; j++) {
				// alongX picks which world axis the length i runs along. j is always the width.
				int x = x0 + (alongX ? i : j), z = z0 + (alongX ? j : i);
				boolean edge = i == 0 || i == l - 1 || j == 0 || j == w - 1;
				for (int y = cy + 1; y <= cy + 3; y++) {
					BlockState s;
					if (!edge) s = Blocks.AIR.defaultBlockState();
					else if (y == cy + 2 && (i == 2 || i == 6) && (j == 0 || j == w - 1))
						s = Blocks.GLASS.defaultBlockState();
					else s = (y == cy + 3 ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_CONCRETE).defaultBlockState();
					set(x, y, z, s);
				}
				set(x, cy + 4, z, Blocks.SMOOTH_STONE_SLAB);
			}
		}
		// door in the middle of the j == 0 side, with a step outside
		int dx = x0 + (alongX ? 4 : 0), dz = z0 + (alongX ? 0 : 4);
		set(dx, cy + 1, dz, Blocks.AIR);
		set(dx, cy + 2, dz, Blocks.AIR);
		set(dx - (alongX ? 0 : 1), cy + 1, dz - (alongX ? 1 : 0), Blocks.SMOOTH_STONE_SLAB);
		// barrel inside
		set(x0 + (alongX ? 7 : 2), cy + 1, z0 + (alongX ? 2 : 7), Blocks.BARREL);
	}

	/** Black SUV, five long, with a glass cabin and headlights at the i == 4 end. */
	private void suv(int x0, int z0, boolean alongX) {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				int x = x0 + (alongX ? i : j), z = z0 + (alongX ? j : i);
				boolean lamp = i == 4 && j != 1;
				set(x, cy + 1, z, lamp ? Blocks.WHITE_CONCRETE : Blocks.BLACK_CONCRETE);
				if (i >= 1 && i <= 3) {
					// cabin
					set(x, cy + 2, z, i == 3 || j != 1 ? Blocks.BLACK_STAINED_GLASS : Blocks.BLACK_CONCRETE);
					set(x, cy + 3, z, Blocks.BLACK_CONCRETE);
				} else if (i == 0) {
					set(x, cy + 2, z, Blocks.BLACK_CONCRETE); // hood line
				}
			}
		}
	}

	/** Boxy truck. */
	private void truck(int x0, int z0) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 3; j++) {
				int x = x0 + i, z = z0 + j;
				if (i < 6) { // cargo box
					for (int y = cy + 1; y <= cy + 3; y++)
						set(x, y, z, y == cy + 2 ? Blocks.BLACK_CONCRETE : Blocks.LIGHT_GRAY_CONCRETE);
				} else { // cab
					set(x, cy + 1, z, Blocks.GRAY_CONCRETE);
					if (i == 6) {
						set(x, cy + 2, z, Blocks.GRAY_STAINED_GLASS);
						set(x, cy + 3, z, Blocks.GRAY_CONCRETE);
					}
				}
			}
		}
	}

	/** Satellite dish: concrete and andesite pedestal, 3x3 white dish leaning up, lightning rod tip. */
	private void dish(int x, int base, int z) {
		set(x, base, z, Blocks.LIGHT_GRAY_CONCRETE);     // pedestal
		set(x, base + 1, z, Blocks.POLISHED_ANDESITE);
		for (int j = -1; j <= 1; j++) {
			for (int k = -1; k <= 1; k++) {
				// The top row (k=1) shifts one block east, which tilts the dish.
				int lean = k == 1 ? 1 : 0; // dish tilts toward the sky
				set(x + lean, base + 3 + k, z + j, j == 0 && k == 0 ? Blocks.SMOOTH_QUARTZ : Blocks.WHITE_CONCRETE);
			}
		}
		set(x - 1, base + 3, z, Blocks.LIGHTNING_ROD.defaultBlockState()
				.setValue(LightningRodBlock.FACING, Direction.WEST));
	}

	/** Supply-crate stack: 3x2 footprint, 1-2 high. */
	private void crates(int x0, int z0) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				// The noise uses world coordinates, so a stack split across two chunks is drawn
				// the same way in both.
				float n = CraterPiece.noise(ox + x0 + i, oz + z0 + j, 33);
				if (n < 0.15) continue; // leave gaps
				Block b = n < 0.5 ? Blocks.BARREL : n < 0.8 ? Blocks.SPRUCE_PLANKS : Blocks.GREEN_TERRACOTTA;
				set(x0 + i, cy + 1, z0 + j, b);
				if (n > 0.7) set(x0 + i, cy + 2, z0 + j, n > 0.85 ? Blocks.BARREL : Blocks.SPRUCE_PLANKS);
			}
		}
	}

	/** Crane: black and yellow 3x3 base, a yellow boom rising to the tip at (tx, tz),
	 * sea lanterns at the tip and a lantern hanging below it. */
	private void crane(int bx, int bz, int tx, int tz) {
		// footprint 3x3 on the ground
		for (int x = bx - 1; x <= bx + 1; x++) {
			for (int z = bz - 1; z <= bz + 1; z++) {
				set(x, cy + 1, z, Blocks.BLACK_CONCRETE);
				set(x, cy + 2, z, x == bx && z == bz ? Blocks.BLACK_STAINED_GLASS : Blocks.YELLOW_CONCRETE);
			}
		}
		int ty = cy + 20;      // boom tip height
		int by = cy + 3;       // boom foot height
		// boom: rasterise base -> tip, two samples per block along the dominant axis
		int steps = Math.max(Math.max(Math.abs(tx - bx), Math.abs(tz - bz)), ty - by) * 2;
		for (int s = 0; s <= steps; s++) {
			double t = (double) s / steps;
			int x = (int) Math.round(bx + (tx - bx) * t);
			int y = (int) Math.round(by + (ty - by) * t);
			int z = (int) Math.round(bz + (tz - bz) * t);
			set(x, y, z, Blocks.YELLOW_CONCRETE);
		}
		// tip lights and the hanging lantern
		set(tx, ty + 1, tz, Blocks.SEA_LANTERN);
		set(tx, ty - 1, tz, Blocks.SEA_LANTERN);
		set(tx, ty - 2, tz, Blocks.LANTERN.defaultBlockState()
				.setValue(LanternBlock.HANGING, true));
	}

	// ---------- lighting ----------

	/** Invisible light blocks on a grid across the yard, outside the cube. */
	private void lights() {
		BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 13);
		for (int x = -31; x <= 31; x += 7) {
			for (int z = -31; z <= 31; z += 7) {
				// Skipping points with Chebyshev distance under 13 leaves out the cube, which has
				// its own lights.
				if (Math.max(Math.abs(x), Math.abs(z)) < 13) continue;
				if (in(x, cy + 2, z) && get(x, cy + 2, z).isAir()) set(x, cy + 2, z, light);
			}
		}
	}

	/** Agent posts: x, z and height above the deck. */
	private static final int[][] POSTS = {
			{-2, 31, 1}, {2, 31, 1},       // the gate
			{-9, -9, 1}, {9, 9, 1},        // inside the cube
			{0, -27, 1},
			{-16, 6, 1}, {20, -20, 1},
			{10, 23, 1}, {-25, 12, 1},
			{26, -8, 1}, {-3, -19, 1},
			{3, 19, 1},
	};

	private void agents() {
		for (int[] post : POSTS) {
			int y = cy + post[2];
			// Only the chunk whose box holds a post spawns its agent, so each agent appears once.
			if (!in(post[0], y, post[1])) continue;
			BlockPos at = new BlockPos(ox + post[0], y, oz + post[1]);
			ShieldAgentEntity agent = new ShieldAgentEntity(ModEntities.SHIELD_AGENT.get(), level.getLevel());
			agent.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
					(post[0] * 53 + post[1] * 17) % 360, 0);
			agent.setYHeadRot(agent.getYRot());
			agent.setPost(at);
			level.addFreshEntity(agent);
		}
		// Only the chunk holding the centre column records the outpost, so it is registered once.
		if (in(0, cy, 0)) {
			ArtifactRegistry.get(level.getLevel()).placed("shield_outpost", Level.OVERWORLD,
					new BlockPos(ox, cy, oz));
		}
	}
}
