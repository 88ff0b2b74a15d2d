// Stand-in for the host's Parrot: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Parrot {
}
