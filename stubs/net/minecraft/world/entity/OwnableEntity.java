// Stand-in for the host's OwnableEntity: only the members this mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
}
