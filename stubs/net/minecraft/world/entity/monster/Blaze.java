// Stand-in for the host's Blaze: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Blaze {
}
