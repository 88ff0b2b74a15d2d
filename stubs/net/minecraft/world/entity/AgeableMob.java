// Stand-in for the host's AgeableMob: only the members this mod calls.
package net.minecraft.world.entity;

public class AgeableMob {
}
