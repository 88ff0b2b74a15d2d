// Stand-in for the host's NameTagItem: a name tag used on a creature.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class NameTagItem extends Item {
    public NameTagItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * A tag with a custom name, used on a living entity that is not a player: on the server the entity
     * takes that name (a mob is kept from despawning) and the tag is used up, unless in creative.
     * Anything else passes.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name == null || target instanceof Player) return InteractionResult.PASS;
        if (!player.level().isClientSide) {
            target.setCustomName(name);
            if (target instanceof Mob mob) mob.setPersistenceRequired();
            stack.consume(1, player);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }
}
