package com.melmelix.item;

import com.melmelix.accessory.CapeSlot;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A dyeable cape. Players wear it in the cape slot ({@link CapeSlot}); mobs wear it in the chest
 * slot. Its colour is the stack's dye, or the item's own {@link #defaultColor}.
 */
public class CapeItem extends Item implements Equipable {

    /** Cape red, the plain cape's colour. */
    public static final int RED = 0xB02E26;

    public CapeItem(Properties properties) {
        super(properties);
    }

    /** The colour of an undyed stack. */
    public int defaultColor() {
        return RED;
    }

    /** The stack's colour as 0xRRGGBB: its dye, else its item's default. */
    public static int color(ItemStack stack) {
        DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
        if (dye != null) return dye.rgb() & 0xFFFFFF;
        return stack.getItem() instanceof CapeItem cape ? cape.defaultColor() : RED;
    }

    /** A stack of {@code item} dyed {@code rgb}. */
    public static ItemStack dyed(ItemLike item, int rgb) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb & 0xFFFFFF, false));
        return stack;
    }

    /** Right-click puts it on in the cape slot. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return CapeSlot.equip(level, player, hand);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.CHEST;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_LEATHER;
    }
}
