// Stand-in for the host's Tiers: only the members this mod calls.
package net.minecraft.world.item;

public class Tiers {
}
