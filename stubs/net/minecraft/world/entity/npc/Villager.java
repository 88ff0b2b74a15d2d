// Stand-in for the host's Villager: only the members this mod calls.
package net.minecraft.world.entity.npc;

public class Villager {
}
