// Stand-in for the host's Strider: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Strider {
}
