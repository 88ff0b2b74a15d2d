// Stand-in for the host's Cat: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    /** An untamed cat given raw fish eats it and, unless AnimalTameEvent is canceled, is tamed by the player. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.SALMON)) return super.mobInteract(player, hand);
        stack.consume(1, player);
        if (!level().isClientSide && !NeoForge.EVENT_BUS.post(new AnimalTameEvent(this, player)).isCanceled()) {
            setTame(true, true);
            setOwnerUUID(player.getUUID());
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
}
