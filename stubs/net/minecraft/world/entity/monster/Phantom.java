// Stand-in for the host's Phantom: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Phantom {
}
