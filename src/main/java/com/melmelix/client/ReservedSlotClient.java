/*
 * Cancels the pre-render tooltip event on the client whenever the hovered stack's item is a
 * ReservedSlotItem, so those items show no tooltip.
 */
package com.melmelix.client;

import com.melmelix.storm.ReservedSlotItem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Suppresses tooltips for reserved slot items.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ReservedSlotClient {

    private ReservedSlotClient() {}

    @SubscribeEvent
    public static void onTooltip(RenderTooltipEvent.Pre event) {
        if (event.getItemStack().getItem() instanceof ReservedSlotItem) {
            event.setCanceled(true);
        }
    }
}
