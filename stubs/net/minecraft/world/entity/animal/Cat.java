// Stand-in for the host's Cat: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Cat {
}
