// Stand-in for the host's Interaction: only the members this mod calls.
package net.minecraft.world.entity;

public class Interaction {
}
