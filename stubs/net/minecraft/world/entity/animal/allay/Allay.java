// Stand-in for the host's Allay: only the members this mod calls.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
