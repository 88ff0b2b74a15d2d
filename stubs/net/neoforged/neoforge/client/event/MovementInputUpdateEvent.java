// Stand-in for the host's MovementInputUpdateEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class MovementInputUpdateEvent extends PlayerEvent {
    private final Input input;

    public MovementInputUpdateEvent(Player entity, Input input) {
        super(entity);
        this.input = input;
    }

    public Input getInput() {
        return input;
    }
}
