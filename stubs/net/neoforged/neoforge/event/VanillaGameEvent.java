// Stand-in for the host's VanillaGameEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Entity cause;

    public VanillaGameEvent(Entity cause) {
        this.cause = cause;
    }

    public Entity getCause() {
        return cause;
    }
}
