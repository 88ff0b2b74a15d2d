package com.melmelix.panther.cultivate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The faintly glowing purple soil the heart herb grows on. Using a heart herb on its top face
 * plants a {@link HerbSproutBlock} above it, for a player who may know about herb cultivation
 * ({@link HerbCultivation#knows}); the sprout grows while vibranium lies beneath the soil.
 */
public class AncestralSoilBlock extends Block {

    public static final MapCodec<AncestralSoilBlock> CODEC = simpleCodec(AncestralSoilBlock::new);

    public AncestralSoilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a heart herb, only into the air above the soil.
        if (!HerbCultivation.flower(stack) || hit.getDirection() != Direction.UP
                || !level.getBlockState(pos.above()).isAir()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer sp) {
            if (!HerbCultivation.knows(sp)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            level.setBlockAndUpdate(pos.above(), HerbCultivation.HERB_SPROUT.get().defaultBlockState());
            level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.0F);
            if (!sp.getAbilities().instabuild) stack.shrink(1);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A rare purple mote over the soil.
        if (random.nextInt(12) != 0) return;
        level.addParticle(ParticleTypes.WITCH, pos.getX() + random.nextDouble(), pos.getY() + 1.05,
                pos.getZ() + random.nextDouble(), 0.0, 0.01, 0.0);
    }
}
