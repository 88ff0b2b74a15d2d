/*
 * Stores a BlueprintData component (design id, owner, name, built-in mark) on stacks of this item.
 * of builds such a stack from a design, and data reads the component back only when the stack
 * really is this item. The tick, name and tooltip overrides all read their values through data.
 */
package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A suit blueprint: carries a design's id, owner, name and built-in mark as {@link BlueprintData}. */
public class SuitBlueprintItem extends Item {
    public SuitBlueprintItem(Properties properties) {
        super(properties);
    }

    /** A fresh blueprint for {@code design}. */
    public static ItemStack of(SuitDesignData design) {
        // The registry entry is cast to ItemLike so the stack can be built from it.
        ItemStack stack = new ItemStack((ItemLike) FabRegistry.SUIT_BLUEPRINT.get());
        stack.set(FabRegistry.BLUEPRINT.get(),
                new BlueprintData(design.id(), design.owner(), design.name(), design.builtinMark()));
        return stack;
    }

    /** The blueprint the stack carries, or null if it isn't one. */
    public static BlueprintData data(ItemStack stack) {
        // A stack of any other item returns null even if it carries the component.
        return stack.getItem() instanceof SuitBlueprintItem
                ? stack.get(FabRegistry.BLUEPRINT.get()) : null;
    }

    /** Lets {@link DefaultDesigns} drop a blueprint whose built-in design was removed; otherwise ticks normally. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity,
                              int slot, boolean selected) {
        BlueprintData d = data(stack);
        // When DefaultDesigns.dropRemoved returns true, the normal tick is skipped for this call.
        if (d != null && DefaultDesigns.dropRemoved(stack, level, d.builtinMark())) return;
        super.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public Component getName(ItemStack stack) {
        BlueprintData d = data(stack);
        // A blueprint with an empty name, or no data at all, keeps the item's default name.
        return d != null && !d.name().isEmpty()
                ? Component.translatable("item.melmelix.suit_blueprint.named", d.name())
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BlueprintData d = data(stack);
        // A stack with no blueprint data shows only the blank line.
        if (d == null) {
            tooltip.add(Component.translatable("item.melmelix.suit_blueprint.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The built-in flag picks the default or custom label.
        tooltip.add(Component.translatable(d.builtin()
                        ? "item.melmelix.suit_blueprint.default"
                        : "item.melmelix.suit_blueprint.custom")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.melmelix.suit_blueprint.use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
