// Stand-in for the host's Fireworks: only the members this mod calls.
package net.minecraft.world.item.component;

public class Fireworks {
}
