// Stand-in for the host's ElderGuardian: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}
