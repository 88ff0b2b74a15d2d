// Stand-in for the host's AnimalTameEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class AnimalTameEvent extends LivingEvent implements ICancellableEvent {
    private final Player tamer;

    public AnimalTameEvent(Animal entity, Player tamer) {
        super(entity);
        this.tamer = tamer;
    }

    public Animal getAnimal() {
        return (Animal) super.getEntity();
    }

    public Player getTamer() {
        return tamer;
    }
}
