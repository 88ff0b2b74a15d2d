// Stand-in for the host's PlayerContainerEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class PlayerContainerEvent extends PlayerEvent {
    private final AbstractContainerMenu container;

    public PlayerContainerEvent(Player entity, AbstractContainerMenu container) {
        super(entity);
        this.container = container;
    }

    public AbstractContainerMenu getContainer() {
        return container;
    }

    public static class Open extends PlayerContainerEvent {
        public Open(Player entity, AbstractContainerMenu container) {
            super(entity, container);
        }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player entity, AbstractContainerMenu container) {
            super(entity, container);
        }
    }
}
