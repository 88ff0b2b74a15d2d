/*
 * Registers DriftIslandRenderer as the renderer for the drift island entity type when the
 * client-only mod bus fires renderer registration.
 */
package com.melmelix.quantum.realm.islands.client;

import com.melmelix.quantum.realm.islands.DriftIslands;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IslandClient
{
    private IslandClient()
    {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerEntityRenderer(DriftIslands.DRIFT_ISLAND.get(), DriftIslandRenderer::new);
    }
}
