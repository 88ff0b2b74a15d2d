// Stand-in for the host's Ghast: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Ghast {
}
