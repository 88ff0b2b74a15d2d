// Stand-in for the host's SaddleItem: a saddle used on a creature.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.player.Player;

public class SaddleItem extends Item {
    public SaddleItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Used on a living saddleable creature that can take a saddle and has none: on the server it is saddled
     * with one saddle taken from the stack. Anything else passes.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof Saddleable s) || !target.isAlive() || !s.isSaddleable() || s.isSaddled()) return InteractionResult.PASS;
        if (!player.level().isClientSide) s.equipSaddle(stack.split(1), target.getSoundSource());
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }
}
