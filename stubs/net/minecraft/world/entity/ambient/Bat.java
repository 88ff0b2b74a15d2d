// Stand-in for the host's Bat: only the members this mod calls.
package net.minecraft.world.entity.ambient;

public class Bat {
}
