// Stand-in for the host's Interaction: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
