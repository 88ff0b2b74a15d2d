// Stand-in for the host's Mirror: only the members this mod calls.
package net.minecraft.world.level.block;

public class Mirror {
}
