// Stand-in for the host's Saddleable: only the members this mod calls.
package net.minecraft.world.entity;

public interface Saddleable {
}
