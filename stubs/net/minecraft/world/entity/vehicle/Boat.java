// Stand-in for the host's Boat: only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public class Boat {
}
