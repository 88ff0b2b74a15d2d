// Stand-in for the host's Mob: only the members this mod calls.
package net.minecraft.world.entity;

public class Mob {
}
