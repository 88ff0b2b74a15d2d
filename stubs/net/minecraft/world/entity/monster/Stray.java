// Stand-in for the host's Stray: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Stray {
}
