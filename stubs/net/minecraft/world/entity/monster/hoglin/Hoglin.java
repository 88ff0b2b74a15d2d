// Stand-in for the host's Hoglin: only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
