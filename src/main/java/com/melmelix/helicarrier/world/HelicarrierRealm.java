/*
 * Works out the block at each world position of the helicarrier hub realm and fills chunks with
 * its extras. at() hands positions inside a HelicarrierLayout interior to HelicarrierInterior.
 * Everywhere else it reads a numeric code from HullShape: 0 yields null, 18 becomes iron bars
 * joined to their neighbours, and any other code indexes a lazily built table of block states. The
 * table is cached in a static volatile field, so threads that reach the first call together may
 * each build an array before one is published. populate() runs interior placement first, then
 * parked-vehicle spawning, for each chunk.
 */
package com.melmelix.helicarrier.world;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HelicarrierLayout;
import com.melmelix.helicarrier.interior.HelicarrierInterior;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * The helicarrier hub realm: hull blocks come from {@link HullShape} codes, the
 * hand-built interior from {@link HelicarrierInterior}, and the parked vehicles
 * from {@link HubParking}.
 */
public class HelicarrierRealm extends Realm {

    /**
     * Null until the first table() call publishes the finished array; its index is the hull code.
     */
    private static volatile BlockState[] states;

    @Override
    public int minY() {
        return 94;
    }

    @Override
    public int maxY() {
        return 206;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // A chunk spans x0 to x0 + 15; the test asks whether that span overlaps x from -164 to
        // 200. For example, chunkX -11 gives x0 = -176, and -161 >= -164 passes.
        int x0 = chunkX * 16, z0 = chunkZ * 16;
        // The z bound mirrors around 0 at ROTORS[1][1] + 30.
        return x0 + 15 >= -164 && x0 <= 200
                && z0 + 15 >= -(HelicarrierLayout.ROTORS[1][1] + 22 + 8)
                && z0 <= HelicarrierLayout.ROTORS[1][1] + 22 + 8;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // Interior cells take precedence over any hull code at the same position.
        if (HelicarrierLayout.interiorAt(x, y, z) != null) {
            return HelicarrierInterior.at(x, y, z);
        }
        int code = HullShape.at(x, y, z);
        if (code == 0) return null;
        // Bars are rebuilt per position because their sides depend on neighbours, so table entry
        // 18 is never returned by at().
        if (code == 18) return bars(x, y, z);
        return table()[code];
    }

    private static BlockState bars(int x, int y, int z) {
        // North checks z - 1, south z + 1, west x - 1 and east x + 1, each through
        // HullShape.barsConnect on that neighbour's code.
        return Blocks.IRON_BARS.defaultBlockState()
                .setValue(IronBarsBlock.NORTH, HullShape.barsConnect(HullShape.at(x, y, z - 1)))
                .setValue(IronBarsBlock.SOUTH, HullShape.barsConnect(HullShape.at(x, y, z + 1)))
                .setValue(IronBarsBlock.WEST, HullShape.barsConnect(HullShape.at(x - 1, y, z)))
                .setValue(IronBarsBlock.EAST, HullShape.barsConnect(HullShape.at(x + 1, y, z)));
    }

    private static BlockState[] table() {
        BlockState[] s = states;
        // Fast path once a table has been published.
        if (s != null) return s;
        // Size 41 covers codes 0 to 40, and slot 0 stays null. Any code outside that range would
        // index past the array.
        s = new BlockState[41];
        put(s, 1, Blocks.GRAY_CONCRETE);
        put(s, 2, Blocks.LIGHT_GRAY_CONCRETE);
        put(s, 3, Blocks.POLISHED_ANDESITE);
        put(s, 4, Blocks.GRAY_CONCRETE);
        put(s, 5, Blocks.DEEPSLATE_TILES);
        put(s, 6, Blocks.POLISHED_DEEPSLATE);
        put(s, 7, Blocks.IRON_BLOCK);
        put(s, 8, Blocks.GRAY_CONCRETE);
        put(s, 9, Blocks.SMOOTH_BASALT);
        put(s, 10, Blocks.WHITE_CONCRETE);
        put(s, 11, Blocks.YELLOW_CONCRETE);
        put(s, 12, Blocks.BLACK_CONCRETE);
        put(s, 13, Blocks.SEA_LANTERN);
        put(s, 14, Blocks.OCHRE_FROGLIGHT);
        s[15] = Blocks.WAXED_COPPER_BULB.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true);
        put(s, 16, Blocks.CYAN_STAINED_GLASS);
        put(s, 17, Blocks.LIGHT_BLUE_STAINED_GLASS);
        put(s, 18, Blocks.IRON_BARS);
        put(s, 19, Blocks.BARRIER);
        s[20] = Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.HALF, Half.TOP);
        put(s, 21, Blocks.WAXED_COPPER_BLOCK);
        put(s, 22, Blocks.WAXED_CUT_COPPER);
        put(s, 23, Blocks.WAXED_COPPER_GRATE);
        // Chains along each axis.
        s[24] = Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        s[25] = Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
        s[26] = Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
        s[27] = Blocks.POLISHED_ANDESITE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST);
        // Rotor blocks by size and axis.
        var rotor = HubWorldRegistry.ROTOR.get();
        s[28] = rotor.defaultBlockState()
                .setValue(HubRotorBlock.SIZE, 0).setValue(HubRotorBlock.AXIS, Direction.Axis.Y);
        s[29] = rotor.defaultBlockState()
                .setValue(HubRotorBlock.SIZE, 1).setValue(HubRotorBlock.AXIS, Direction.Axis.Z);
        s[30] = rotor.defaultBlockState()
                .setValue(HubRotorBlock.SIZE, 2).setValue(HubRotorBlock.AXIS, Direction.Axis.X);
        s[31] = rotor.defaultBlockState()
                .setValue(HubRotorBlock.SIZE, 2).setValue(HubRotorBlock.AXIS, Direction.Axis.Z);
        // Upside-down stairs, a slab and a full-strength light block.
        s[39] = Blocks.POLISHED_ANDESITE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.TOP);
        s[37] = Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState();
        s[40] = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
        put(s, 32, Blocks.WHITE_CONCRETE);
        put(s, 33, Blocks.POLISHED_BLACKSTONE);
        put(s, 34, Blocks.REDSTONE_TORCH);
        put(s, 35, Blocks.LIGHTNING_ROD);
        put(s, 36, Blocks.SHROOMLIGHT);
        // A barrel facing up.
        s[38] = Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP);
        // Codes without an entry fall back to gray concrete.
        for (int i = 1; i < s.length; i++) {
            if (s[i] == null) s[i] = Blocks.GRAY_CONCRETE.defaultBlockState();
        }
        // The array is complete before the volatile write, so readers never see a partly filled
        // table.
        return states = s;
    }

    private static void put(BlockState[] arr, int code, Block block) {
        arr[code] = block.defaultBlockState();
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        // Interior blocks are placed before vehicles are spawned for the same chunk.
        HelicarrierInterior.populate(level, chunk);
        HubParking.populate(level, chunk);
    }

    @Override
    public boolean alwaysLand() {
        return true;
    }

    @Override
    public BlockPos landing() {
        // BlockPos.containing floors each coordinate of the arrival point, so an arrival of (10.5,
        // 161.0, -3.2) lands at block (10, 161, -4).
        return BlockPos.containing(Helicarrier.ARRIVAL);
    }
}
