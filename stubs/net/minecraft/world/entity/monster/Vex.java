// Stand-in for the host's Vex: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Vex {
}
