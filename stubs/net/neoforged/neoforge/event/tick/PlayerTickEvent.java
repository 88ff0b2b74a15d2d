// Stand-in for the host's PlayerTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class PlayerTickEvent extends PlayerEvent {
    public PlayerTickEvent(Player entity) {
        super(entity);
    }

    public static class Pre extends PlayerTickEvent {
        public Pre(Player entity) {
            super(entity);
        }
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player entity) {
            super(entity);
        }
    }
}
