// Stand-in for the host's Monster: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Monster {
}
