// Stand-in for the host's EventHooks: only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts the place event for a block already set at the snapshot's position; true when cancelled. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(blockSnapshot.getLevel(),
                blockSnapshot.getPos(), blockSnapshot.getCurrentState(), blockSnapshot, entity);
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }
}
