// Stand-in for the host's Camel: only the members this mod calls.
package net.minecraft.world.entity.animal.camel;

public class Camel {
}
