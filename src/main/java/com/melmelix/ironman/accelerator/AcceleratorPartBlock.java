/*
 * Casing block that stands in for the ring, post and window blocks of the accelerator. KIND
 * records which of those blocks it replaced, and FORMED switches its look. Formed parts draw
 * nothing and let skylight through, and the non-deepslate ones shrink to a tube shape. Unformed
 * parts render a model, with glass kinds kept bright and see-through. A part holds no block entity
 * of its own, so breaking or removing it reverts the structure through the nearby core.
 */
package com.melmelix.ironman.accelerator;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A part of the accelerator's casing. {@link Kind} records which block the part
 * replaced; breaking it drops that block and reverts the structure.
 */
public class AcceleratorPartBlock extends Block {
    public static final MapCodec<AcceleratorPartBlock> CODEC = simpleCodec(AcceleratorPartBlock::new);
    /**
     * Shared with AcceleratorBlock, so core and casing use the same property.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);

    /** The block a part replaced. */
    public enum Kind implements StringRepresentable {
        IRON("iron"),
        TITANIUM("titanium"),
        DEEPSLATE("deepslate"),
        GLASS("glass");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Shape of formed non-deepslate parts. */
    private static final VoxelShape TUBE = Block.box(1, 2, 1, 15, 14, 15);

    public AcceleratorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unformed iron is the default; the actual kind is set from kindOf.
        registerDefaultState(stateDefinition.any().setValue(KIND, Kind.IRON).setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND, FORMED);
    }

    /**
     * Anything that is not iron, titanium or blue stained glass maps to DEEPSLATE, so all six
     * deepslate variants share that kind.
     */
    static Kind kindOf(BlockState was) {
        if (was.is(Blocks.IRON_BLOCK)) return Kind.IRON;
        if (was.is(LabComputerRegistry.TITANIUM_BLOCK.get())) return Kind.TITANIUM;
        return was.is(Blocks.BLUE_STAINED_GLASS) ? Kind.GLASS : Kind.DEEPSLATE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Formed deepslate posts keep a full cube; the other formed kinds use the tube.
        return state.getValue(FORMED) && state.getValue(KIND) != Kind.DEEPSLATE ? TUBE : Shapes.block();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(FORMED) || state.getValue(KIND) == Kind.GLASS;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Unformed solid kinds use 0.2, the usual value for full opaque cubes, so they darken
        // their neighbours; glass and formed parts use 1.
        return !state.getValue(FORMED) && state.getValue(KIND) != Kind.GLASS ? 0.2f : 1f;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        // Faces between two glass parts are hidden as in vanilla glass. Because && binds tighter
        // than ||, the super check still applies to every kind.
        return state.getValue(KIND) == Kind.GLASS && adjacent.is(this)
                && adjacent.getValue(KIND) == Kind.GLASS || super.skipRendering(state, adjacent, direction);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY;
    }

    /**
     * Server-only. Finds the core for pos and, for a non-creative player holding a suitable tool,
     * drops the block this position originally held, then reverts the structure. A null original
     * drops nothing, and no core means no effect at all.
     */
    static void broken(Level level, BlockPos pos, BlockState state, Player player) {
        if (level.isClientSide) {
            return;
        }
        AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, pos);
        if (be == null) {
            return;
        }
        BlockState was = be.originalAt(pos);
        if (was != null && !player.isCreative() && player.hasCorrectToolForDrops(was)) {
            Block.popResource(level, pos, new ItemStack(was.getBlock()));
        }
        // Revert runs whether or not anything dropped.
        be.revert(pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removal by any means other than a state change of this block also reverts the structure.
        if (!AcceleratorBlockEntity.busy && !state.is(newState.getBlock())
                && !level.isClientSide) {
            // The core is looked up with around because this block has no block entity; if none is
            // found, nothing is reverted.
            AcceleratorBlockEntity be = AcceleratorBlockEntity.around(level, pos);
            if (be != null) {
                be.revert(pos);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
