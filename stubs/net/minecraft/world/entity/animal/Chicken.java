// Stand-in for the host's Chicken: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Chicken {
}
