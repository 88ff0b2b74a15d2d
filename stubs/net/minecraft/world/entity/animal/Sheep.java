// Stand-in for the host's Sheep: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Sheep {
}
