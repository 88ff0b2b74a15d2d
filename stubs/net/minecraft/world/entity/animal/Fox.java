// Stand-in for the host's Fox: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Fox {
}
