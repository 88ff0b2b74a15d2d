// Stand-in for the host's Pig: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Pig {
}
