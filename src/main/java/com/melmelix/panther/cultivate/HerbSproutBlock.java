package com.melmelix.panther.cultivate;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.world.wakanda.region.RegionRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The heart herb sprout — a crop whose seed is the {@code heart_herb}
 * item itself. It only stands on {@code melmelix:ancestral_soil} and
 * only grows while a vibranium block lies beneath that soil, one age per
 * scheduled tick. At full age a hand harvest yields the herb.
 */
public class HerbSproutBlock extends CropBlock {

    /**
     * Builds the block from its properties alone, so the codec carries no extra state.
     */
    public static final MapCodec<HerbSproutBlock> CODEC = simpleCodec(HerbSproutBlock::new);

    /**
     * Matches the crop age range 0..7, so it must stay equal to the maximum age of the inherited
     * AGE property.
     */
    public static final int MAX = 7;
    /**
     * Ticks in one game day. STEP = 24000 / 7 = 3428 in integer division, so seven stages take
     * 23996 ticks.
     */
    public static final int DAY = 24000;
    /** ticks per growth stage, so a nourished sprout matures in about one day */
    public static final int STEP = DAY / MAX;
    /** re-check delay while the sprout is not nourished */
    private static final int WAIT = 600;

    public HerbSproutBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    /**
     * The sprout is nourished when the block below is ancestral soil and
     * the block below that is vibranium.
     */
    public static boolean nourished(LevelReader level, BlockPos pos) {
        // Needs exactly two blocks: ancestral soil directly below and vibranium two blocks below.
        // Any other block in either spot stops growth.
        return level.getBlockState(pos.below()).is(HerbCultivation.ANCESTRAL_SOIL.get())
                && level.getBlockState(pos.below(2)).is(LabComputerRegistry.VIBRANIUM_BLOCK.get());
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(HerbCultivation.ANCESTRAL_SOIL.get());
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Checks the block below so the sprout breaks once its ancestral soil is gone.
        return mayPlaceOn(level.getBlockState(pos.below()), level, pos.below());
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // growth runs on scheduled ticks only, never random ticks
        return false;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        super.onPlace(state, level, pos, old, movedByPiston);
        // Only starts the schedule when the sprout is newly placed. Age changes keep the same
        // block and must not schedule again, because tick already reschedules itself.
        if (!level.isClientSide && !old.is(this) && !isMaxAge(state)) {
            level.scheduleTick(pos, this, STEP);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks still fire after the soil is lost, so the sprout is dropped here with no
        // drops.
        if (!state.canSurvive(level, pos)) {
            level.destroyBlock(pos, false);
            return;
        }
        // No further tick is scheduled at full age, which ends the chain.
        if (isMaxAge(state)) return;
        if (!nourished(level, pos)) {
            // not nourished: check again later so growth resumes once it is
            level.scheduleTick(pos, this, WAIT);
            return;
        }
        // Grows one age per tick. With MAX 7, an age of 6 becomes 7 and the chain stops below.
        int age = getAge(state) + 1;
        // Only updates clients, without neighbour updates.
        level.setBlock(pos, getStateForAge(age), Block.UPDATE_CLIENTS);
        level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, pos, 10);
        // The final stage chimes and schedules nothing. Earlier stages wait STEP ticks for the
        // next one.
        if (age >= MAX) {
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 0.7F);
        } else {
            level.scheduleTick(pos, this, STEP);
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // bonemeal cannot speed up growth
        return false;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        // the seed is the heart herb itself, the same item a harvest yields
        return RegionRegistry.HEART_HERB_ITEM.get();
    }

    /**
     * Harvest by hand only works at full age. Anything younger passes so other interactions go
     * through.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!isMaxAge(state)) return InteractionResult.PASS;
        // Drops one herb and removes the sprout only on the server. The client just reports
        // success.
        if (level instanceof ServerLevel server) {
            Block.popResource(server, pos, new ItemStack(RegionRegistry.HEART_HERB_ITEM.get()));
            server.removeBlock(pos, false);
            server.playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              BlockEntity blockEntity, ItemStack tool) {
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    /**
     * Runs on the client only. A ripe sprout shows witch sparks about 1 tick in 3, and a
     * nourished, growing sprout shows green sparks about 1 tick in 8.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (isMaxAge(state)) {
            if (random.nextInt(3) == 0) {
                level.addParticle(ParticleTypes.WITCH,
                        pos.getX() + 0.3 + random.nextDouble() * 0.4,
                        pos.getY() + 0.5 + random.nextDouble() * 0.4,
                        pos.getZ() + 0.3 + random.nextDouble() * 0.4,
                        0.0, 0.02, 0.0);
            }
        } else if (random.nextInt(8) == 0 && nourished(level, pos)) {
            level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    pos.getX() + random.nextDouble(), pos.getY() + 0.2 + random.nextDouble() * 0.4,
                    pos.getZ() + random.nextDouble(), 0.0, 0.0, 0.0);
        }
    }
}
