package com.melmelix.knowhere.casino.props;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The bar's water sink. Operable: right-click empty-handed to run the water, or
 * fill a bucket/bottle with your item ({@link CasinoProps} handles that leg).
 * Running water animates and is switched back off by a scheduled tick.
 */
public class BarSinkBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<BarSinkBlock> CODEC = simpleCodec(BarSinkBlock::new);
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public BarSinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Start running at {@code pos}: set RUNNING, play the water sounds, and schedule
     *  the shutoff {@code ticks} from now (at least 10). */
    public static void run(ServerLevel level, BlockPos pos, int ticks) {
        // Re-reads the state so callers need only a position; anything that is no longer a sink is
        // ignored.
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof BarSinkBlock)) return;
        // The fill sound and state change happen only on the off-to-on edge, so repeated use while
        // running just adds rain and a new tick.
        if (!st.getValue(RUNNING)) {
            level.setBlock(pos, st.setValue(RUNNING, true), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS,
                    0.5F, 1.2F + level.random.nextFloat() * 0.2F);
        }
        level.playSound(null, pos, SoundEvents.WEATHER_RAIN, SoundSource.BLOCKS, 0.25F, 1.8F);
        // The shutoff delay is clamped to at least 10 ticks, so run(level, pos, 0) still stays on
        // for 10 ticks. Each call schedules another tick, and the first one to fire turns the
        // water off.
        level.scheduleTick(pos, st.getBlock(), Math.max(10, ticks));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick can arrive after something else has already cleared RUNNING, so the click only
        // plays on a real on-to-off change.
        if (state.getValue(RUNNING)) {
            level.setBlock(pos, state.setValue(RUNNING, false), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 1.6F);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles are client-side only and appear only while RUNNING is true.
        if (!state.getValue(RUNNING)) return;
        net.minecraft.core.Direction facing = state.getValue(FACING);
        // The spout sits slightly behind the block centre, against the facing.
        double spoutOff = 0.55;
        // With spoutOff 0.55 the shift is 0.05 against the facing: facing north (stepZ -1) gives
        // sz = z + 0.55, and facing east (stepX 1) gives sx = x + 0.45.
        double sx = pos.getX() + 0.5 - facing.getStepX() * (spoutOff - 0.5);
        double sz = pos.getZ() + 0.5 - facing.getStepZ() * (spoutOff - 0.5);
        // The stream — falling drips from the spout through most of its height.
        for (int i = 0; i < 3; i++) {
            // Drips start from y + 0.77 up to y + 1.22, spread ±0.03 horizontally around the
            // spout.
            level.addParticle(ParticleTypes.DRIPPING_WATER,
                    sx + (random.nextDouble() - 0.5) * 0.06,
                    pos.getY() + 1.22 - random.nextDouble() * 0.45,
                    sz + (random.nextDouble() - 0.5) * 0.06, 0, 0, 0);
        }
        // Where the stream lands: a soft splash plus popping bubbles in the basin.
        level.addParticle(ParticleTypes.SPLASH,
                sx + (random.nextDouble() - 0.5) * 0.3, pos.getY() + 0.72,
                sz + (random.nextDouble() - 0.5) * 0.3, 0, 0.05, 0);
        // The bubbles spread wider (±0.2) than the splash (±0.15), so they cover the basin rather
        // than the landing point.
        level.addParticle(ParticleTypes.BUBBLE_POP,
                sx + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.7,
                sz + (random.nextDouble() - 0.5) * 0.4, 0, 0, 0);
    }
}
