// Stand-in for the host's IEntityWithComplexSpawn: only the members this mod calls.
package net.neoforged.neoforge.entity;

public interface IEntityWithComplexSpawn {
}
