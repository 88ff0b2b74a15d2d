package com.melmelix.space.ship.interior;

import com.melmelix.client.LowPerf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A ship module's bay inside the interior. The {@link #LEVEL} state shows the module's level and {@link #FAULT} marks
 * a faulted module; right-click hands the bay over to {@link ShipFaults#use}.
 */
public class ModuleBayBlock extends Block {
    /**
     * The front face: placement turns it toward the player, and the fault effects come out of this
     * side.
     */
    public static final DirectionProperty FACING =
            BlockStateProperties.HORIZONTAL_FACING;
    /** The level the bay shows, 0 to 6; above 0 the bay glows dimly. */
    public static final IntegerProperty LEVEL =
            IntegerProperty.create("level", 0, 6);
    /** Set while the bay's module is faulted. */
    public static final BooleanProperty FAULT =
            BooleanProperty.create("fault");

    private final ShipStations.Bay bay;

    public ModuleBayBlock(ShipStations.Bay bay, BlockBehaviour.Properties properties) {
        super(properties);
        this.bay = bay;
        // A freshly placed bay faces north, shows level 0 and is not faulted until the game sets
        // its state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(LEVEL, 0).setValue(FAULT, false));
    }

    public ShipStations.Bay bay() { return bay; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEVEL, FAULT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the direction opposite to the player's look, so the front faces whoever placed the
        // bay.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server side acts. The client gets a success result just so the arm swings.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            ShipFaults.use(sp, pos, bay, state.getValue(FAULT));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** While FAULT is set, the bay throws sparks and smoke off its front face (the FACING side) and now and then
     *  plays an arc crackle. Silent otherwise. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos,
            RandomSource random) {
        if (!state.getValue(FAULT)) return;
        Direction f = state.getValue(FACING);
        // A step of 0.56 puts the emitter just outside the half-block face, so particles do not
        // spawn inside the block.
        double x = pos.getX() + 0.5 + f.getStepX() * 0.56;
        double z = pos.getZ() + 0.5 + f.getStepZ() * 0.56;
        // Swapping the step components gives an axis along the face; for NORTH (0,-1) this is
        // (-1,0), a fan along x.
        double sx = f.getStepZ(), sz = f.getStepX(); // across the bay's face: the spray's fan runs along this
        // The number of tries is cut down in low-performance mode. Each try then has a
        // one-in-three chance of making a spark.
        int sparks = LowPerf.particles(3);
        for (int i = 0; i < sparks; i++) {
            if (random.nextInt(3) != 0) continue; // only about one try in three sparks
            // The offset stays within ±0.35 of the face centre.
            double a = (random.nextDouble() - 0.5) * 0.7;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    x + sx * a, pos.getY() + 0.25 + random.nextDouble() * 0.5, z + sz * a,
                    f.getStepX() * 0.08 + (random.nextDouble() - 0.5) * 0.05, 0.03 + random.nextDouble() * 0.05,
                    f.getStepZ() * 0.08 + (random.nextDouble() - 0.5) * 0.05);
        }
        // Smoke comes about one tick in 3, or one in 8 in low-performance mode.
        if (random.nextInt(LowPerf.on() ? 8 : 3) == 0) {
            level.addParticle(ParticleTypes.SMOKE, x, pos.getY() + 0.8, z,
                    f.getStepX() * 0.01, 0.03, f.getStepZ() * 0.01);
        }
        // The crackle plays about one tick in 14 and only on this client, at a random pitch from
        // 0.85 to 1.15.
        if (random.nextInt(14) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    InteriorSounds.FAULT_ARC.get(), SoundSource.BLOCKS, 0.55F,
                    0.85F + random.nextFloat() * 0.3F, false);
        }
    }
}
