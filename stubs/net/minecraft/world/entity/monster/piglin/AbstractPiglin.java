// Stand-in for the host's AbstractPiglin: only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
