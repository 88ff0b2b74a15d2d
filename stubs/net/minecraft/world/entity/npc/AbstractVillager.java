// Stand-in for the host's AbstractVillager: only the members this mod calls.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
