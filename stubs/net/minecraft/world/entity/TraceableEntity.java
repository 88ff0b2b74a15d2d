// Stand-in for the host's TraceableEntity: only the members this mod calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
