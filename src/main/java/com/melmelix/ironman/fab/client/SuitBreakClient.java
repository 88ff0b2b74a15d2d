package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Broken suit pieces are tinted, both on the wearer and as items.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SuitBreakClient {

    private SuitBreakClient() {}

    /**
     * ARGB with full alpha. The white tint returned otherwise leaves the colours unchanged.
     */
    private static final int RED = 0xFFFF6A66;

    /** The tint drawn over the armour model: red for a broken piece, none otherwise. */
    public static int armourTint(ItemStack stack) {
        return SuitBreak.isBroken(stack) ? RED : 0xFFFFFFFF;
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        // the fabricated suit, the Mark 1 and the Exo-Suit
        List<Item> items = new ArrayList<>(List.of(
                FabRegistry.HELMET.get(), FabRegistry.CHESTPLATE.get(),
                FabRegistry.LEGGINGS.get(), FabRegistry.BOOTS.get(),
                ModItems.MARK1_HELMET.get(), ModItems.MARK1_CHESTPLATE.get(),
                ModItems.MARK1_LEGGINGS.get(), ModItems.MARK1_BOOTS.get(),
                FabRegistry.EXO_HELMET.get(), FabRegistry.EXO_CHESTPLATE.get(),
                FabRegistry.EXO_LEGGINGS.get(), FabRegistry.EXO_BOOTS.get()));
        // and every mark suit's pieces
        for (MarkSuit suit : MarkSuit.values()) items.addAll(suit.pieces());

        // Only tint layer 0 is recoloured, so any further layers keep their own colours.
        event.register((stack, tintIndex) ->
                tintIndex == 0 && SuitBreak.isBroken(stack) ? RED : 0xFFFFFFFF,
                items.toArray(new Item[0]));
    }
}
