/*
 * Registers a nest block and a burrow block under the "melmelix" namespace, each paired with a
 * block item of the same name. Both blocks are instances of Low, which is also how isHome
 * recognises a home. register must be called with the mod event bus so both registers take part in
 * registration.
 */
package com.melmelix.quantum.realm.fauna;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The two homes species can make: a nest and a burrow, each registered as a
 * block with a matching item.
 */
public final class EcoBlocks {
    private EcoBlocks() {
    }

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /** A twig cradle — short, faintly glowing. */
    public static final DeferredBlock<Low> NEST = BLOCKS.registerBlock("realm_nest",
            p -> new Low(p, 6),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(0.6f).sound(SoundType.GRASS).noOcclusion()
                    .lightLevel(s -> 4));

    /** A scooped dip in the ground — half a block high. */
    public static final DeferredBlock<Low> BURROW = BLOCKS.registerBlock("realm_burrow",
            p -> new Low(p, 8),
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.8f)
                    .sound(SoundType.GRAVEL).noOcclusion());

    /**
     * The supplier resolves NEST.get() only when item registration runs, after the block exists;
     * resolving it while the class initialises would fail.
     */
    public static final DeferredItem<BlockItem> NEST_ITEM = ITEMS.register("realm_nest",
            () -> new BlockItem(NEST.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> BURROW_ITEM = ITEMS.register("realm_burrow",
            () -> new BlockItem(BURROW.get(), new Item.Properties()));

    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * Any Low instance counts, so both nests and burrows match, whatever their state.
     */
    public static boolean isHome(BlockState s) {
        return s.getBlock() instanceof Low;
    }

    /** Full-width block of a given height (in pixels), used for nests and burrows. */
    public static final class Low extends Block {
        private final VoxelShape shape;

        public Low(Properties props, double height) {
            super(props);
            // Block.box works in pixels from 0 to 16, so height 6 gives a nest 6/16 of a block
            // tall and 8 gives a half-block burrow.
            this.shape = Block.box(0, 0, 0, 16, height, 16);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            // The same shape is returned for every state, position and context.
            return shape;
        }
    }
}
