/*
 * One item class serves both canisters, told apart by a full flag fixed at construction. Its only
 * behaviour is the tooltip, which for a full canister shows the content in litres from ShipFuel
 * plus a hint, and for an empty one shows a hint alone.
 */
package com.melmelix.space.fuel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** An oil canister, empty or full; a full one is ship fuel. */
public class OilCanisterItem extends Item {

    private final boolean full;

    public OilCanisterItem(boolean full, Properties properties) {
        super(properties);
        this.full = full;
    }

    public boolean full() {
        return full;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        // With PER_CANISTER at 1500 units and PER_LITRE at 150 units, the full canister's tooltip
        // shows 1500 / 150 = 10 litres.
        if (full) {
            lines.add(Component.translatable("item.melmelix.oil_canister.litres",
                    ShipFuel.litres(ShipFuel.PER_CANISTER)).withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("item.melmelix.oil_canister.hint")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable("item.melmelix.empty_oil_canister.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
