// Stand-in for the host's SlotAccess: only the members this mod calls.
package net.minecraft.world.entity;

public class SlotAccess {
}
