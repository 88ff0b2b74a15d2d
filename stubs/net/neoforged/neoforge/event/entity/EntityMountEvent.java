// Stand-in for the host's EntityMountEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    private final Level level;
    private final boolean mounting;

    /**
     * getEntity returns the separate first argument, which need not be the mounting entity, while
     * NeoForge makes the mounting entity the event's entity.
     */
    public EntityMountEvent(Entity entity, Entity entityMounting, Entity entityBeingMounted, Level level,
            boolean mounting) {
        super(entity);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.level = level;
        this.mounting = mounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public Entity getEntityBeingMounted() {
        return entityBeingMounted;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isMounting() {
        return mounting;
    }

    public boolean isDismounting() {
        return !mounting;
    }
}
