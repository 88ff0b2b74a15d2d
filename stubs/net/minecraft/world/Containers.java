// Stand-in for the host's Containers: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropContents(Level level, Entity at, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                at.spawnAtLocation(container.removeItemNoUpdate(i));
            }
        }
    }
}
