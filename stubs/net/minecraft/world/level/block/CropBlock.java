// Stand-in for the host's CropBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return 7;
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    protected ItemLike getBaseSeedId() {
        return this;
    }

    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The host also needs light level 8 or open sky for a crop to survive; here only the block
        // below counts.
        return mayPlaceOn(level.getBlockState(pos.below()), level, pos.below());
    }

    /**
     * In light 9 or more, a crop short of its last stage grows one stage, with odds of 1 in
     * (25 / speed + 1); the speed comes from the soil under it and around it.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getRawBrightness(pos, 0) < 9 || isMaxAge(state)) {
            return;
        }
        if (random.nextInt((int) (25.0F / getGrowthSpeed(level, pos)) + 1) == 0) {
            level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
        }
    }

    /** 1, plus for the soil below 1 (3 when moist), and a quarter of that for each soil block around it. */
    private float getGrowthSpeed(BlockGetter level, BlockPos pos) {
        float speed = 1.0F;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos under = pos.offset(dx, -1, dz);
                BlockState soil = level.getBlockState(under);
                if (!mayPlaceOn(soil, level, under)) {
                    continue;
                }
                float f = soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) > 0 ? 3.0F : 1.0F;
                speed += dx == 0 && dz == 0 ? f : f / 4.0F;
            }
        }
        // The host halves the speed when the same crop stands both east-or-west and north-or-south
        // of it, or on any diagonal; this stub never halves it.
        return speed;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // The host grows a random 2 to 5 stages; this stub always adds 2, capped, so age 6 gives
        // 7.
        int age = Math.min(getMaxAge(), getAge(state) + 2);
        level.setBlock(pos, getStateForAge(age), UPDATE_CLIENTS);
    }
}
