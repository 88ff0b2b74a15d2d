package com.melmelix.xgene.optic;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * The Optic Visor, worn in the head slot. It is what holds an optic carrier's beam in check:
 * with it on, the beam is charged and aimed ({@link OpticBlast#controlled}); without it, the
 * eyes fire on their own ({@link OpticWild}). It is drawn by OpticVisorLayer, not as armour.
 */
public class OpticVisorItem extends Item implements Equipable {

    public OpticVisorItem(Properties properties) {
        super(properties);
    }

    /** Whether the player wears the visor in the head slot. */
    public static boolean worn(Player player) {
        return player != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof OpticVisorItem;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_IRON;
    }

    /** Right click swaps it with whatever is worn on the head. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!player.isCreative() && EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return InteractionResultHolder.fail(held);
        }
        // The visor goes on first, then the old head piece (if any) comes into the hand.
        player.setItemSlot(EquipmentSlot.HEAD, held.copy());
        if (!level.isClientSide()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    getEquipSound(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? ItemStack.EMPTY : worn.copy(),
                level.isClientSide());
    }
}
