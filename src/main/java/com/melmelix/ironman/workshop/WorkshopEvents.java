package com.melmelix.ironman.workshop;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/**
 * Game-bus event wiring for the workshop.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WorkshopEvents {
    private WorkshopEvents() {}

    /** Sends every personal stock block entity in a newly watched chunk to the watching player. */
    @SubscribeEvent
    public static void onWatch(ChunkWatchEvent.Watch event) {
        // Only block entities already loaded in the chunk are sent; each personal one sends its
        // data on its own to the player who starts watching.
        for (BlockEntity be : event.getChunk().getBlockEntities().values()) {
            if (be instanceof PersonalStockBlockEntity personal) {
                personal.sendTo(event.getPlayer());
            }
        }
    }
}
