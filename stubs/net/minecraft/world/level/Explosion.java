// Stand-in for the host's Explosion: only the members this mod calls.
package net.minecraft.world.level;

public class Explosion {
}
