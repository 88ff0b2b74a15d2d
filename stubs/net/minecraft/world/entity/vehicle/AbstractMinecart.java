// Stand-in for the host's AbstractMinecart: only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public class AbstractMinecart {
}
