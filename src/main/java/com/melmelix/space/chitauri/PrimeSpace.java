/*
 * Keeps a Chitauri zone on the sector grid following Chitauri Prime. Once every 200 server ticks
 * it works out the body's position from the overworld game time, then re-adds the zone
 * "chitauri_prime" at that point, passing APPROACH and the Chitauri faction.
 */
package com.melmelix.space.chitauri;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.Sectors;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Every 200 server ticks, registers Chitauri Prime's current position as a
 * Chitauri zone on the sector grid.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PrimeSpace {
    private PrimeSpace() {
    }

    public static final double APPROACH = 4500.0;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Remainder 1 rather than 0 fires the update when the count is 1, 201, 401 and so on.
        if (event.getServer().getTickCount() % 200 != 1) return;
        Vec3 at = SpaceSystem.position(SpaceSystem.Body.CHITAURI_PRIME,
                event.getServer().overworld().getGameTime());
        Sectors.addZone("chitauri_prime", at, APPROACH, Faction.CHITAURI, 3.0F);
    }
}
