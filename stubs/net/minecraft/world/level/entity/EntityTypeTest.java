// Stand-in for the host's EntityTypeTest: only the members this mod calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest<T, U> {
}
