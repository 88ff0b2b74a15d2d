/*
 * Stores which ShipBlueprint a stack names as the enum constant's name in the stack's custom data.
 * of() writes that name, ship() reads it back, and the tooltip shows the ship's name, its stage
 * count and a hint.
 */
package com.melmelix.space.factory;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/** The plan for one ship class, kept in the stack's custom data. */
public class ShipBlueprintItem extends Item {

    public ShipBlueprintItem(Properties properties) { super(properties); }

    public static ItemStack of(ShipBlueprint ship) {
        ItemStack stack = new ItemStack(Factory.SHIP_BLUEPRINT.get());
        CompoundTag tag = new CompoundTag();
        // Stores name() rather than the ordinal, so reordering the constants keeps existing stacks
        // pointing at the same ship, but renaming a constant does not.
        tag.putString("Ship", ship.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static ShipBlueprint ship(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack with no custom data or no "Ship" key yields an empty name. That name, or any
        // name matching no constant, falls through to STARFIGHTER, so every stack resolves to some
        // blueprint.
        String name = tag.getString("Ship");
        for (ShipBlueprint s : ShipBlueprint.values()) if (s.name().equals(name)) return s;
        return ShipBlueprint.STARFIGHTER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        ShipBlueprint ship = ship(stack);
        tooltip.add(Component.translatable(ship.langKey()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.melmelix.ship_blueprint.stages", ship.stageCount())
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.melmelix.ship_blueprint.hint").withStyle(ChatFormatting.GRAY));
    }
}
