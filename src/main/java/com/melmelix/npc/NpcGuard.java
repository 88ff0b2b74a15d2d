/*
 * Cancels teleport and dimension-travel events for any NpcEntity, so NPCs stay where they are; the
 * annotation registers both static handlers on the event bus, and they share no state.
 */
package com.melmelix.npc;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/** NPCs keep their place: no teleports and no dimension changes. */
@EventBusSubscriber(modid = "melmelix")
public final class NpcGuard {

    private NpcGuard() {}

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof NpcEntity) event.setCanceled(true);
    }

    /**
     * StoryAnchor.onTravel also cancels this for NpcEntity, at high priority; this
     * default-priority handler cancels it again.
     */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof NpcEntity) event.setCanceled(true);
    }
}
