/*
 * Counts the combat scope forward once per client tick by calling CombatScope.tick from the
 * post-tick client event; there is no state of its own here.
 */
package com.melmelix.space.combat.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Runs the combat scope once per client tick. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CombatClientEvents {
    private CombatClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        CombatScope.tick();
    }
}
