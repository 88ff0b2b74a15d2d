// Stand-in for the host's Goat: only the members this mod calls.
package net.minecraft.world.entity.animal.goat;

public class Goat {
}
