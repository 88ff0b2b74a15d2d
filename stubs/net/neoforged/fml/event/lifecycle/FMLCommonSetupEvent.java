// Stand-in for the host's FMLCommonSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {
    }

    /** Runs the work at once (the stand-in has one thread). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
