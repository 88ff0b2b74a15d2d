// Stand-in for the host's Tier: only the members this mod calls.
package net.minecraft.world.item;

public class Tier {
}
