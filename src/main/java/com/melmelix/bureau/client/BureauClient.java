package com.melmelix.bureau.client;

import com.melmelix.MelmeLixMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** The Bureau's client wiring: registers the realm's sky. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BureauClient {

    private BureauClient() {
    }

    /**
     * The id has to match the dimension type's effects key, or this sky is never used.
     */
    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        // One sky for the whole realm.
        event.register(MelmeLixMod.id("temporal_bureau"), new BureauSky());
    }
}
