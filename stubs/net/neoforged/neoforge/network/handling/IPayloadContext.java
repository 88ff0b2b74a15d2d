// Stand-in for the host's IPayloadContext: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server side, the receiving player on the client side. */
    Player player();

    /** Runs the work at once (the stand-in has one thread). */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
