package com.melmelix.ironman.story;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/** Non-registry wiring for the arc's content, run once during common setup. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class IronManSetup {
    private IronManSetup() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Runs in enqueueWork so the hook lands on the main thread after parallel mod setup.
        event.enqueueWork(Rockfall::hookMissile);
    }
}
