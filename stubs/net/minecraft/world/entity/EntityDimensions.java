// Stand-in for the host's EntityDimensions: only the members this mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
