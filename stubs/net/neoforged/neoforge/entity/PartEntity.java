// Stand-in for the host's PartEntity: only the members this mod calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A hitbox piece of a larger entity; lives in its parent's level and is never saved. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
