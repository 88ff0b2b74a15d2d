// Stand-in for the host's ProjectileImpactEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    private final HitResult rayTraceResult;

    /**
     * Any entity is accepted here, unlike NeoForge, which takes a Projectile, so getProjectile
     * throws ClassCastException for other entities.
     */
    public ProjectileImpactEvent(Entity entity, HitResult rayTraceResult) {
        super(entity);
        this.rayTraceResult = rayTraceResult;
    }

    public HitResult getRayTraceResult() {
        return rayTraceResult;
    }

    public Projectile getProjectile() {
        return (Projectile) getEntity();
    }
}
