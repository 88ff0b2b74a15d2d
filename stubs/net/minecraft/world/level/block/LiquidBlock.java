// Stand-in for the host's LiquidBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    /** A liquid has no outline: a click passes through it. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /** The surface (no fluid above it) holds up an entity above it that can stand on this fluid. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        FluidState fluid = state.getFluidState();
        float height = fluid.getHeight(level, pos);
        // The game gives a fixed half-block collision shape, only to a source block, whereas this
        // stub uses the fluid's own height, any level, and needs no fluid above.
        return context instanceof EntityCollisionContext c && c.getEntity() instanceof LivingEntity e && e.canStandOnFluid(fluid)
                && level.getFluidState(pos.above()).isEmpty() && e.getY() >= pos.getY() + height - 1.0E-5
                ? Block.box(0.0, 0.0, 0.0, 16.0, height * 16.0, 16.0) : Shapes.empty();
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Builds a new FluidState on each call that keeps only whether LEVEL is 0, unlike the
        // game's cached per-level states.
        return new FluidState(fluid, state.getValue(LEVEL) == 0);
    }
}
