/*
 * At client setup, registers the rage meter painter with the held-ability bars and adds a Gamma
 * form render layer that draws cracks.
 */
package com.melmelix.gamma.moves.client;

import com.melmelix.client.BarMeters;
import com.melmelix.gamma.client.GammaFormClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side wiring: the rage meter painter and the crack overlay layer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MovesClientSetup {
    private MovesClientSetup() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The work is queued onto the main thread instead of running on the parallel setup thread.
        event.enqueueWork(() -> {
            BarMeters.registerPainter(RageHud::paint);
            // The layer ignores the light value and passes everything else on to the crack
            // drawing.
            GammaFormClient.LAYERS.add((player, model, pose, buffers, light, partial) ->
                    MovesFxClient.cracks(player, model, pose, buffers, partial));
        });
    }
}
