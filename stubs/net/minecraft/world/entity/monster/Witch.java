// Stand-in for the host's Witch: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Witch {
}
