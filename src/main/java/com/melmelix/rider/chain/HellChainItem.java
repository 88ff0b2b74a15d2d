package com.melmelix.rider.chain;

import com.melmelix.rider.Rider;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The Hell Chain. Holding use spins it up; letting go launches the vortex after
 * a full spin ({@link ChainVortex#onRelease}), else casts the lasso
 * ({@link ChainLasso#release}) with the ticks spun. Left-click swings are the
 * whip's ({@link ChainWhip}). Only its owner with the Flame on can spin it;
 * a chain anywhere but its owner's inventory burns away ({@link ChainManifest#keep}).
 */
public class HellChainItem extends Item {

    public HellChainItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!ChainManifest.owns(player, stack) || !Rider.isFlameOn(player) || ChainLasso.busy(player)) {
            return InteractionResultHolder.pass(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            if (!ChainVortex.onRelease(player)) ChainLasso.release(player, getUseDuration(stack, entity) - timeLeft);
        }
    }

    /** Spun as long as use is held. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** The spin is drawn by the chain's own pose, not a stock animation. */
    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server side: burns away once it may no longer be kept; nothing is dropped.
        if (level instanceof ServerLevel && !ChainManifest.keep(stack, entity)) {
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped one is gone at once.
        if (!entity.level().isClientSide) {
            entity.discard();
        }
        return true;
    }
}
