package com.melmelix.kolkata.hunt;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A baton: using it throws it ({@link ThrownBaton}), at a gas chamber or anywhere else. */
public class BatonItem extends Item {

    public BatonItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The throw is only made server side; the client just swings.
        if (!level.isClientSide) {
            ThrownBaton.throwFrom(level, player);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITCH_THROW, SoundSource.PLAYERS, 0.6f, 1.2f);
            if (!player.isCreative()) stack.shrink(1);
        }
        player.getCooldowns().addCooldown(this, 10);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
