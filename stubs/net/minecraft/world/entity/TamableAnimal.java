// Stand-in for the host's TamableAnimal: only the members this mod calls.
package net.minecraft.world.entity;

public class TamableAnimal {
}
