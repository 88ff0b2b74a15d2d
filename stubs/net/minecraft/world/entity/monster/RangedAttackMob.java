// Stand-in for the host's RangedAttackMob: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class RangedAttackMob {
}
