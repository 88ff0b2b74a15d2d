// Stand-in for the host's IronGolem: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class IronGolem {
}
