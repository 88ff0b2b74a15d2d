package com.melmelix.knowhere.arcade;

import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The arcade's neon sign: a blackstone backing wall on two posts in the plane
 * x = -25 (z 45..57, y 133..137) with the sign block set into it at {@link #ANCHOR}.
 */
public final class ArcadeSign {
    private ArcadeSign() {
    }

    /**
     * Registry key marking the wall as built; a new key makes it build again.
     */
    public static final String KEY = "knowhere_arcade_sign_2";

    /** Wall plane, wall z and y range, and post column y range. */
    public static final int X = -25;
    public static final int Z0 = 45;
    public static final int Z1 = 57;
    public static final int Y0 = 133;
    public static final int Y1 = 137;
    public static final int POST_Y0 = 130;
    public static final int POST_Y1 = 132;
    /** Position of the sign block within the backing wall. */
    public static final BlockPos ANCHOR = new BlockPos(X, 135, 51);
    /** Direction the sign faces. */
    public static final Direction FACING = Direction.EAST;

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "melmelix");

    public static final DeferredBlock<ArcadeSignBlock> SIGN = BLOCKS.register("arcade_neon_sign",
            () -> new ArcadeSignBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 6.0f)
                    .sound(SoundType.POLISHED_DEEPSLATE)
                    .lightLevel(s -> 12)
                    .noLootTable()));

    /** The casino's sign; same block class as the arcade sign. */
    public static final DeferredBlock<ArcadeSignBlock> CASINO_SIGN = BLOCKS.register("casino_neon_sign",
            () -> new ArcadeSignBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 6.0f)
                    .sound(SoundType.STONE)
                    .lightLevel(s -> 12)
                    .noLootTable()));

    /**
     * One block entity type is shared by both sign blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcadeSignBlockEntity>> SIGN_BE =
            BLOCK_ENTITIES.register("arcade_neon_sign",
                    () -> BlockEntityType.Builder.of(ArcadeSignBlockEntity::new, SIGN.get(), CASINO_SIGN.get())
                            .build(null));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }

    /**
     * Builds the sign wall once the arcade and casino are placed and both wall ends
     * are loaded, then records it in the artifact registry so it is built only once.
     */
    public static void ensure(ServerLevel level) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // Waits on both buildings so the wall is never placed before what it stands beside.
        if (registry.isPlaced(KEY) || !registry.isPlaced("knowhere_arcade_7")
                || !registry.isPlaced("knowhere_casino_4")) {
            return;
        }
        // Only the two wall ends are checked; the chunks between them are assumed loaded too.
        if (!level.isLoaded(new BlockPos(X, 133, Z0))
                || !level.isLoaded(new BlockPos(X, 133, Z1))) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState post = Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState();
        // Posts under both ends of the wall.
        for (int y = POST_Y0; y <= POST_Y1; y++) {
            put(level, pos.set(X, y, Z0), post);
            put(level, pos.set(X, y, Z1), post);
        }
        // Rim gets bricks and the interior plain blackstone; the sign then overwrites one interior
        // block.
        for (int y = Y0; y <= Y1; y++) {
            for (int z = Z0; z <= Z1; z++) {
                boolean rim = y == Y0 || y == Y1 || z == Z0 || z == Z1;
                put(level, pos.set(X, y, z),
                        rim ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            }
        }
        put(level, pos.set(ANCHOR.getX(), ANCHOR.getY(), ANCHOR.getZ()),
                SIGN.get().defaultBlockState().setValue(ArcadeSignBlock.FACING, FACING));
        // Recorded last, so a partly built wall can never be marked as done.
        registry.placed(KEY, level.dimension(), ANCHOR);
    }

    /** Write a block only when it differs. */
    private static void put(ServerLevel level, BlockPos pos, BlockState want) {
        // Reference compare is sound because block states are shared instances; skipping equal
        // states avoids redundant updates.
        if (level.getBlockState(pos) != want) {
            level.setBlock(pos, want, 3);
        }
    }
}
