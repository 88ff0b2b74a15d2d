// Stand-in for the host's EquipmentSlotGroup: only the members this mod calls.
package net.minecraft.world.entity;

public class EquipmentSlotGroup {
}
