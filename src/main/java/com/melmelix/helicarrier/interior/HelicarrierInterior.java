/*
 * Maps each interior coordinate to a block state using only layout data, never blocks already in
 * the world. at asks HelicarrierLayout.interiorAt whether the coordinate is inside, then fetches
 * the packed code from HubInteriorLayout.at and passes it to state. state splits the code with
 * HubInteriorLayout.kind, facing and extra and switches on the kind. Pane and bar kinds go on to
 * joined, which reads the four horizontal neighbour codes from the same layout, so those cells
 * also depend on their neighbours' codes.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.helicarrier.HelicarrierLayout;

import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Computes hub interior block states per coordinate from {@link HubInteriorLayout}.
 */
public final class HelicarrierInterior {
    private HelicarrierInterior() {}

    /** Resolve one interior block from the layout; null when the coordinate is outside the interior. */
    public static BlockState at(int x, int y, int z) {
        // Null marks a coordinate outside the interior, distinct from AIR, which kind 0 and
        // unknown kinds produce for cells inside it.
        if (HelicarrierLayout.interiorAt(x, y, z) == null) return null;
        return state(HubInteriorLayout.at(x, y, z), x, y, z);
    }

    /** No-op. */
    public static void populate(WorldGenLevel level, ChunkPos chunk) {}

    /**
     * Indexed by HubInteriorLayout.facing(code), so facing values 0 to 3 mean north, east, south
     * and west in that order, and the value must stay in that range.
     */
    private static final Direction[] DIRS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Every code yields a state: kind picks the block, face and extra fill its properties. Several
     * kinds share a block, for example 1 and 6 both give smooth stone, and 2 and 10 both give
     * white concrete.
     */
    static BlockState state(int code, int x, int y, int z) {
        int k = HubInteriorLayout.kind(code);
        // face is looked up for every code, including kinds that ignore it, so the facing field
        // must be in range for all codes.
        Direction face = DIRS[HubInteriorLayout.facing(code)];
        return switch (k) {
            case 0 -> Blocks.AIR.defaultBlockState();
            case 1, 6 -> Blocks.SMOOTH_STONE.defaultBlockState();
            case 2 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 3 -> Blocks.POLISHED_DIORITE.defaultBlockState();
            case 4 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case 5 -> Blocks.IRON_BLOCK.defaultBlockState();
            case 7 -> Blocks.CALCITE.defaultBlockState();
            case 8 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case 9 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 10 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 11 -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case 12 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case 13 -> Blocks.QUARTZ_BRICKS.defaultBlockState();
            case 14 -> Blocks.GLASS.defaultBlockState();
            // Pane and bar kinds need their connection properties set, which the default state
            // leaves false.
            case 15 -> joined(Blocks.GLASS_PANE.defaultBlockState(), x, y, z);
            case 16 -> joined(Blocks.LIGHT_BLUE_STAINED_GLASS_PANE.defaultBlockState(), x, y, z);
            case 17 -> joined(Blocks.WHITE_STAINED_GLASS_PANE.defaultBlockState(), x, y, z);
            case 18 -> joined(Blocks.IRON_BARS.defaultBlockState(), x, y, z);
            case 19 -> Blocks.CHAIN.defaultBlockState();
            case 20 -> HubInteriorRegistry.LIGHT_PANEL.get().defaultBlockState();
            case 21 -> HubInteriorRegistry.LIGHT_STRIP.get().defaultBlockState();
            case 22 -> HubInteriorRegistry.MONITOR.get().defaultBlockState()
                    .setValue(HubMonitorBlock.FACING, face)
                    .setValue(HubMonitorBlock.SCREEN, Math.min(2, HubInteriorLayout.extra(code)));
            case 23 -> HubInteriorRegistry.DISPLAY.get().defaultBlockState()
                    .setValue(HubDisplayBlock.FACING, face)
                    .setValue(HubDisplayBlock.KIND, HubDisplayKind.byIndex(HubInteriorLayout.extra(code)));
            case 24 -> HubInteriorRegistry.HOLOTABLE.get().defaultBlockState();
            case 25 -> HubInteriorRegistry.CRYO_CHAMBER.get().defaultBlockState()
                    .setValue(CryoChamberBlock.FACING, face);
            case 26 -> HubInteriorRegistry.CRYO_CASING.get().defaultBlockState()
                    .setValue(CryoCasingBlock.FACING, face)
                    .setValue(CryoCasingBlock.PART, Math.max(1, Math.min(3, HubInteriorLayout.extra(code))));
            case 27 -> HubInteriorRegistry.VAULT_PEDESTAL.get().defaultBlockState();
            case 28 -> {
                // low bits pick the stair material, bit 2 flips it to the top half
                int n = HubInteriorLayout.extra(code);
                // Example: extra 6 is binary 110, so n & 3 is 2 for smooth quartz, and bit 2 is
                // set, giving the top half.
                BlockState stair = switch (n & 3) {
                    case 1 -> Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState();
                    case 2 -> Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState();
                    case 3 -> Blocks.POLISHED_DIORITE_STAIRS.defaultBlockState();
                    default -> Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
                };
                yield stair.setValue(StairBlock.FACING, face)
                        .setValue(StairBlock.HALF, (n & 4) != 0 ? Half.TOP : Half.BOTTOM);
            }
            case 29 -> Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, HubInteriorLayout.extra(code) == 1 ? SlabType.BOTTOM : SlabType.TOP);
            case 30 -> Blocks.WHITE_WOOL.defaultBlockState();
            case 31 -> Blocks.WHITE_CARPET.defaultBlockState();
            case 32 -> Blocks.LIGHT_BLUE_CARPET.defaultBlockState();
            case 33 -> Blocks.AMETHYST_CLUSTER.defaultBlockState();
            case 34 -> Blocks.END_ROD.defaultBlockState();
            case 35 -> Blocks.PACKED_ICE.defaultBlockState();
            case 36 -> Blocks.BLUE_ICE.defaultBlockState();
            case 37 -> Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
            case 38 -> Blocks.BOOKSHELF.defaultBlockState();
            case 39 -> Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
            case 40 -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case 41 -> Blocks.DARK_PRISMARINE.defaultBlockState();
            case 42 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case 43 -> Blocks.BARREL.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP);
            case 44 -> {
                int half = HubInteriorLayout.extra(code);
                // Extra 2 gives an open bottom-half trapdoor, extra 1 a closed top-half one, and
                // any other value a closed bottom-half one.
                yield Blocks.IRON_TRAPDOOR.defaultBlockState()
                        .setValue(TrapDoorBlock.FACING, face)
                        .setValue(TrapDoorBlock.OPEN, half == 2)
                        .setValue(TrapDoorBlock.HALF, half == 1 ? Half.TOP : Half.BOTTOM);
            }
            case 45 -> Blocks.LIGHTNING_ROD.defaultBlockState()
                    .setValue(LightningRodBlock.FACING,
                            HubInteriorLayout.extra(code) == 1 ? Direction.UP
                                    : HubInteriorLayout.extra(code) == 2 ? Direction.DOWN : face);
            // The remainder picks the plant, so extra 4 gives azalea like extra 1; remainder 0 and
            // negative remainders fall to fern.
            case 46 -> switch (HubInteriorLayout.extra(code) % 3) {
                case 1 -> Blocks.POTTED_AZALEA.defaultBlockState();
                case 2 -> Blocks.POTTED_BAMBOO.defaultBlockState();
                default -> Blocks.POTTED_FERN.defaultBlockState();
            };
            case 47 -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, HubInteriorLayout.extra(code) == 1 ? SlabType.TOP : SlabType.BOTTOM);
            case 48 -> Blocks.CHAIN.defaultBlockState()
                    .setValue(BlockStateProperties.AXIS,
                            face.getAxis() == Direction.Axis.X ? Direction.Axis.X : Direction.Axis.Z);
            case 49 -> Blocks.BREWING_STAND.defaultBlockState();
            case 50 -> Blocks.CAULDRON.defaultBlockState();
            case 51 -> Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
            case 52 -> Blocks.RED_CONCRETE.defaultBlockState();
            case 53 -> Blocks.SEA_LANTERN.defaultBlockState();
            // 15 is the highest level a light block accepts.
            case 54 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
            case 55 -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            case 56 -> Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
            case 57 -> Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
            case 58 -> Blocks.BLAST_FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
            case 59 -> Blocks.TARGET.defaultBlockState();
            case 60 -> Blocks.TINTED_GLASS.defaultBlockState();
            case 61 -> Blocks.ANVIL.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
            case 62 -> Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
            case 63 -> Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
            case 64 -> HubInteriorRegistry.PROP.get().defaultBlockState()
                    .setValue(HubPropBlock.FACING, face)
                    .setValue(HubPropBlock.KIND, Math.min(22, HubInteriorLayout.extra(code)));
            case 65 -> GammaMaterials.GAMMA_TANK.get().defaultBlockState()
                    .setValue(GammaTankBlock.FACING, face)
                    .setValue(GammaTankBlock.CONNECTED, HubInteriorLayout.extra(code) == 1);
            case 66 -> {
                // Extra is a bit set: bit 0 upper half, bit 1 open, bit 2 right hinge, so extra 5
                // gives a closed upper half hinged right. Each door half comes from its own layout
                // cell; nothing here adds the partner half.
                int extra = HubInteriorLayout.extra(code);
                yield Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, face)
                        .setValue(DoorBlock.HALF, (extra & 1) != 0 ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                        .setValue(DoorBlock.OPEN, (extra & 2) != 0)
                        .setValue(DoorBlock.HINGE, (extra & 4) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            }
            // Unknown kinds become air instead of failing.
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    /** Sets pane/bar connections from the neighbouring layout cells. */
    private static BlockState joined(BlockState s, int x, int y, int z) {
        // North is z - 1 and south z + 1, east x + 1 and west x - 1; joins decides from each
        // neighbour's kind whether this cell connects toward it.
        boolean n = HubInteriorLayout.joins(HubInteriorLayout.kind(HubInteriorLayout.at(x, y, z - 1)));
        boolean sth = HubInteriorLayout.joins(HubInteriorLayout.kind(HubInteriorLayout.at(x, y, z + 1)));
        boolean e = HubInteriorLayout.joins(HubInteriorLayout.kind(HubInteriorLayout.at(x + 1, y, z)));
        boolean w = HubInteriorLayout.joins(HubInteriorLayout.kind(HubInteriorLayout.at(x - 1, y, z)));
        // keep straight runs straight: drop the cross axis unless both axes are fully joined
        if (e && w && (!n || !sth)) { n = false; sth = false; } else if (n && sth && (!e || !w)) { e = false; w = false; }
        return s.setValue(CrossCollisionBlock.NORTH, n)
                .setValue(CrossCollisionBlock.SOUTH, sth)
                .setValue(CrossCollisionBlock.EAST, e)
                .setValue(CrossCollisionBlock.WEST, w);
    }
}
