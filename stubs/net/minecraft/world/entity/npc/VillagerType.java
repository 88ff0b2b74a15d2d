// Stand-in for the host's VillagerType: only the members this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerType {
}
