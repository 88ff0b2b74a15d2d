/*
 * Maps the small integer codes produced by RealmPlan and DeadEarthPlan to block states, and wraps
 * each plan as a FlashbackSet that reports the block at a local position. A lookup goes from
 * `plan.at(lx, y, lz)` to a code, then through `state(code)` to a BlockState, or to null where the
 * palette has no entry. The palette is built once in the static initializer, before either set can
 * answer. The two entry points take the plans' ENTRY arrays as x, y, z.
 */
package com.melmelix.watcher;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.watcher.plan.DeadEarthPlan;
import com.melmelix.watcher.plan.RealmPlan;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Watcher's two sets: a palette and a {@code (lx, y, lz) -> code} function
 * for each, exposed as Flashback sets.
 */
public final class WatcherSets {
    private WatcherSets() {}

    public static final Vec3 REALM_ENTRY = new Vec3(RealmPlan.ENTRY[0], RealmPlan.ENTRY[1], RealmPlan.ENTRY[2]);
    public static final Vec3 EARTH_ENTRY = new Vec3(DeadEarthPlan.ENTRY[0], DeadEarthPlan.ENTRY[1], DeadEarthPlan.ENTRY[2]);

    /** Palette indexed by plan code; unset codes map to null. */
    private static final BlockState[] STATES = new BlockState[64];

    static {
        // Code 1 is explicit air, while 0 and any unset code give null, so a plan can tell
        // clearing a block apart from having no entry.
        STATES[1] = Blocks.AIR.defaultBlockState();
        put(2, Blocks.BLACK_STAINED_GLASS);
        put(3, Blocks.TINTED_GLASS);
        put(4, Blocks.PURPLE_STAINED_GLASS);
        put(5, Blocks.BLUE_STAINED_GLASS);
        put(6, Blocks.LIGHT_BLUE_STAINED_GLASS);
        put(7, Blocks.MAGENTA_STAINED_GLASS);
        put(8, Blocks.GLASS);
        put(20, Blocks.WHITE_STAINED_GLASS);

        put(9, Blocks.OBSIDIAN);
        put(10, Blocks.CRYING_OBSIDIAN);
        put(11, Blocks.SEA_LANTERN);
        put(12, Blocks.AMETHYST_BLOCK);
        put(13, Blocks.CALCITE);

        put(14, Blocks.PURPLE_STAINED_GLASS_PANE);
        put(15, Blocks.BLUE_STAINED_GLASS_PANE);
        put(16, Blocks.LIGHT_BLUE_STAINED_GLASS_PANE);
        put(17, Blocks.MAGENTA_STAINED_GLASS_PANE);
        put(18, Blocks.END_ROD);
        put(19, Blocks.AMETHYST_CLUSTER);
        put(21, Blocks.SMOOTH_QUARTZ);

        put(30, Blocks.LIGHT_GRAY_CONCRETE_POWDER);
        put(31, Blocks.GRAY_CONCRETE_POWDER);
        put(32, Blocks.TUFF);
        put(33, Blocks.GRAVEL);
        put(34, Blocks.COARSE_DIRT);
        put(35, Blocks.BASALT);
        put(36, Blocks.BLACKSTONE);
        put(37, Blocks.DEEPSLATE);

        put(38, Blocks.POLISHED_DEEPSLATE);
        put(39, Blocks.DEEPSLATE_TILES);
        put(40, Blocks.CRACKED_DEEPSLATE_TILES);
        put(41, Blocks.CHISELED_DEEPSLATE);
        put(42, Blocks.LIGHT_GRAY_CONCRETE);
        put(43, Blocks.GRAY_CONCRETE);
        put(44, Blocks.ANDESITE);
        put(45, Blocks.IRON_BARS);

        // Setting the entry directly yields the same default state that `put` would give.
        STATES[46] = Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();

        put(47, Blocks.DEAD_BUSH);

        put(48, Blocks.ORANGE_STAINED_GLASS);
        put(61, Blocks.SHROOMLIGHT);

        STATES[49] = Blocks.STONE.defaultBlockState();
        put(50, Blocks.COBBLED_DEEPSLATE);
        // Codes 50 and 51 both map to cobbled deepslate, so either code places the same block.
        put(51, Blocks.COBBLED_DEEPSLATE);
        put(52, Blocks.BLACK_CONCRETE);
        put(53, Blocks.YELLOW_TERRACOTTA);
        // This bone block lies along the X axis instead of its default upright Y axis.
        STATES[54] = Blocks.BONE_BLOCK.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        put(55, Blocks.CHAIN);
        put(56, Blocks.SOUL_SOIL);
        put(57, Blocks.SMOOTH_BASALT);
        put(58, Blocks.STONE_BRICKS);
        put(59, Blocks.CHISELED_STONE_BRICKS);
        put(60, Blocks.GLASS_PANE);
    }

    /**
     * Overwrites any earlier entry for the same code; a code of 64 or more would make the array
     * index throw.
     */
    private static void put(int code, Block block) {
        STATES[code] = block.defaultBlockState();
    }

    public static BlockState state(int code) {
        // Returns null for code 0, negative codes, codes of 64 and above, and gaps such as 22 to
        // 29. For example, state(1) is air but state(25) is null.
        return code > 0 && code < STATES.length ? STATES[code] : null;
    }

    /** The Flashback adapter for the Watcher's Realm. */
    public static final FlashbackSet REALM = new FlashbackSet() {
        // The Realm reports a vertical span of 10 to 180.
        @Override public int minY() { return 10; }
        @Override public int maxY() { return 180; }
        @Override public BlockState at(int lx, int y, int lz) { return WatcherSets.state(RealmPlan.at(lx, y, lz)); }
        @Override
        public boolean inPlay(int lx, int lz, int playRadius) {
            // playRadius is ignored here; whether a column is in play comes only from the plan's
            // stage test.
            return RealmPlan.onStage(lx, lz);
        }

    };

    /** The Flashback adapter for the dead Earth. */
    public static final FlashbackSet DEAD_EARTH = new FlashbackSet() {
        // The dead Earth uses a higher floor, spanning 39 to 183.
        @Override public int minY() { return 39; }
        @Override public int maxY() { return 183; }
        @Override public BlockState at(int lx, int y, int lz) { return WatcherSets.state(DeadEarthPlan.at(lx, y, lz)); }
        @Override
        public boolean inPlay(int lx, int lz, int playRadius) {
            // A fixed disc of radius 86 around the local origin, with playRadius ignored. (60, 60)
            // is about 84.9 away and in play, while (61, 61) is about 86.3 and out.
            return Math.hypot(lx, lz) <= 86.0;
        }
    };

}
