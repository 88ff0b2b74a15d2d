package com.melmelix.ironman.lab.gantry;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.workshop.Workshop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gantry's stage plan and geometry helpers: which material each
 * placement step uses, and where the structure's parts sit around the core.
 */
public final class GantryDesign {
	private GantryDesign() {}

	// ── Material palette ────────────────────────────────────────────────

	/**
	 * One structural material. The {@code key} names its translation
	 * ({@code gantry.melmelix.mat.<key>}).
	 */
	public enum Mat {
		IRON("iron"),
		GOLD("gold"),
		TITANIUM("titanium"),
		CHIP("chip"),
		WIRING("wiring"),
		REDSTONE("redstone");

		public final String key;

		Mat(String key) {this.key = key;}

		/** The item that feeds this material. */
		public Item item() {
			return switch (this) {
				case IRON -> Items.IRON_INGOT;
				case GOLD -> Items.GOLD_INGOT;
				case TITANIUM -> BuiltInRegistries.ITEM.get(MelmeLixMod.id("titanium_ingot"));
				case CHIP -> BuiltInRegistries.ITEM.get(MelmeLixMod.id("electronic_chip"));
				case WIRING -> Workshop.COPPER_WIRING.get();
				case REDSTONE -> Items.REDSTONE;
			};
		}

		public Component label() {
			return Component.translatable("gantry.melmelix.mat." + key);
		}

		/** Total placed blocks of this material across the whole blueprint. */
		public int total() {
			int n = 0;
			// Counts every stage whose material is this one, so IRON is 12+12+12+12 = 48 and
			// TITANIUM is 8+8 = 16.
			for (Stage s : STAGES) n += s.mat == this ? s.count : 0;
			return n;
		}

		/** Which material an item feeds, or {@code null}. */
		public static Mat of(ItemStack stack) {
			if (stack.isEmpty()) return null;
			for (Mat m : values()) {
				Item i = m.item();
				// Skips a material whose item lookup came back as air, so an empty registry entry
				// never claims stacks.
				if (i != Items.AIR && stack.is(i)) return m;
			}
			return null;
		}
	}

	/** One placement stage: the next {@code count} blocks use material {@code mat}. */
	public record Stage(String key, Mat mat, int count) {}

	/** The blueprint's stages, in placement order. */
	public static final Stage[] STAGES = {
		new Stage("frame", Mat.IRON, 12),
		new Stage("deck", Mat.IRON, 12),
		new Stage("turrets", Mat.IRON, 12),
		new Stage("posts", Mat.IRON, 12),
		new Stage("lower_arms", Mat.GOLD, 12),
		new Stage("rams", Mat.TITANIUM, 8),
		new Stage("upper_arms", Mat.GOLD, 12),
		new Stage("heads", Mat.TITANIUM, 8),
		new Stage("support_arms", Mat.CHIP, 6),
		new Stage("controls", Mat.CHIP, 6),
		new Stage("hoses", Mat.WIRING, 8),
		new Stage("power", Mat.REDSTONE, 4),
	};

	/**
	 * Indices into STAGES; they must follow the array's order, so reordering or inserting a stage
	 * means renumbering these.
	 */
	public static final int FRAME = 0, DECK = 1, TURRETS = 2, POSTS = 3;
	public static final int LOWER_ARMS = 4, RAMS = 5, UPPER_ARMS = 6, HEADS = 7;
	public static final int SUPPORT_ARMS = 8, CONTROLS = 9, HOSES = 10, POWER = 11;
	public static final int TOTAL;

	static {
		// Summed once at class load; with the current stages TOTAL is 112.
		int n = 0;
		for (Stage s : STAGES) n += s.count;
		TOTAL = n;
	}

	/** Which stage placed-count {@code placed} is currently building. */
	public static int stageOf(int placed) {
		int start = 0;
		for (int i = 0; i < STAGES.length; i++) {
			// Stages are laid end to end: placed 0..11 is FRAME, 12..23 is DECK, and placed 48 is
			// the first LOWER_ARMS block.
			if (placed < start + STAGES[i].count) return i;
			start += STAGES[i].count;
		}
		// Any placed count at or beyond TOTAL (and only that) yields STAGES.length.
		return STAGES.length; // complete
	}

	/** Blocks of {@code s} placed within the first {@code placed} blocks. */
	public static int inStage(int s, int placed) {
		int start = 0;
		for (int i = 0; i < s; i++) start += STAGES[i].count;
		// Clamped to [0, count]: a stage not yet reached gives 0 and a finished one gives its full
		// count, e.g. inStage(RAMS, 60) = min(8, 60 - 60) = 0.
		return Math.max(0, Math.min(STAGES[s].count, placed - start));
	}

	/** Blocks of material {@code m} used within the first {@code placed} steps. */
	public static int matPlaced(Mat m, int placed) {
		int n = 0;
		for (int i = 0; i < STAGES.length; i++)
			if (STAGES[i].mat == m) n += inStage(i, placed);
		return n;
	}

	/** The items used within the first {@code placed} steps, split into full stacks. */
	public static List<ItemStack> contents(int placed) {
		List<ItemStack> out = new ArrayList<>();
		for (Mat m : Mat.values()) {
			int n = matPlaced(m, placed);
			Item item = m.item();
			// Items that resolve to air are skipped, so a missing item never produces empty stacks
			// or an endless loop.
			while (n > 0 && item != Items.AIR) {
				// Splits into stacks of at most the item's max size, so 48 iron ingots become one
				// stack of 48 and 80 would become 64 + 16.
				int k = Math.min(n, item.getDefaultMaxStackSize());
				out.add(new ItemStack(item, k));
				n -= k;
			}
		}
		return out;
	}

	// ── Geometry (relative to the core block: y 0 = frame row, +Y up) ──

	/** (lateral, forward) columns of the three pillars. */
	public static final int[][] PILLARS = {{-2, 0}, {2, 0}, {0, -2}};

	/**
	 * (lateral, height, forward, kind) slots of every structure part except
	 * the core; kind 1 marks a pillar block, kind 0 the platform.
	 */
	public static final int[][] PARTS = buildParts();

	private static int[][] buildParts() {
		List<int[]> p = new ArrayList<>();
		// base ring (the core fills the centre)
		for (int x = -1; x <= 1; x++)
			for (int z = -1; z <= 1; z++)
				if (x != 0 || z != 0) p.add(new int[] {x, 0, z, 0});
		// three-high pillars
		for (int[] c : PILLARS)
			for (int y = 0; y <= 2; y++)
				p.add(new int[] {c[0], y, c[1], 1});
		return p.toArray(new int[0][]);
	}

	/** World cell of stack-part slot ({@code lx} lateral, {@code ly} up, {@code lz} forward). */
	public static BlockPos cell(BlockPos core, Direction facing, int lx, int ly, int lz) {
		// Lateral runs toward the counter-clockwise side of facing, and forward runs along facing.
		return core.relative(facing.getCounterClockWise(), lx).relative(facing, lz).above(ly);
	}

	/**
	 * Continuous local (lateral, up, forward) offset to a world point, measured
	 * from the horizontal centre of the core block.
	 */
	public static Vec3 point(BlockPos core, Direction facing, double lx, double ly, double lz) {
		Direction l = facing.getCounterClockWise();
		// The +0.5 centres the point in the core's column horizontally; height is taken from the
		// block's bottom face.
		return new Vec3(core.getX() + 0.5 + l.getStepX() * lx + facing.getStepX() * lz,
			core.getY() + ly,
			core.getZ() + 0.5 + l.getStepZ() * lx + facing.getStepZ() * lz);
	}

	/**
	 * True iff the whole footprint + stack box is replaceable. {@code skipCore}
	 * leaves the core cell itself unchecked.
	 */
	public static boolean clear(Level level, BlockPos core, Direction facing, boolean skipCore) {
		// When skipCore is set, the core cell may already be occupied, so only the surrounding
		// cells are checked.
		if (!skipCore && !level.getBlockState(core).canBeReplaced()) return false;
		for (int[] c : PARTS) {
			if (!level.getBlockState(cell(core, facing, c[0], c[1], c[2])).canBeReplaced())
				return false;
		}
		// The 3×3 space above the base ring, two blocks high.
		for (int x = -1; x <= 1; x++)
			for (int z = -1; z <= 1; z++)
				for (int y = 1; y <= 2; y++)
					if (!level.getBlockState(cell(core, facing, x, y, z)).canBeReplaced())
						return false;
		return true;
	}

	/** Box around the whole gantry. */
	public static AABB bounds(BlockPos core) {
		// Covers 5×5 horizontally around the core and 4 blocks high (y 0 to 3), which holds the
		// three-high pillars at ±2.
		return new AABB(core).inflate(2, 0, 2).expandTowards(0, 3, 0);
	}

	// ── Assembly feed (the computer pipeline) ───────────────────────────

	/** Search radius for the lab computer. */
	public static final int COMPUTER_RANGE = 12;

	/** A powered lab computer within {@link #COMPUTER_RANGE} of {@code pos}. */
	public static BlockPos poweredComputerNear(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
		return com.melmelix.ironman.lab.computer.LabComputers.poweredNear(level, pos, COMPUTER_RANGE);
	}

	public static final int FINISH_STEPS = 3;

	/** Kit colour used when no dye is set. */
	public static final int DEFAULT_COLOUR = 0xE3B21C;

	public static final double HOLOGRAM_RANGE = 16;

	public static final double CLICK_RANGE = 8;

	public static final float DECK_TOP = 0.375f, INTAKE_TOP = 0.735f;
}
