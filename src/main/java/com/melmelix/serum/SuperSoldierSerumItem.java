package com.melmelix.serum;

import com.melmelix.accessory.CoreSlot;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Super Soldier Serum, the serum power worn in the core slot (see
 * {@link CoreSlot#isSerum}). Using it from the hand puts it on.
 */
public class SuperSoldierSerumItem extends Item {

    public SuperSoldierSerumItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Wearing is handed to the core slot; its result decides whether the use succeeds.
        return CoreSlot.equip(level, player, hand);
    }
}
