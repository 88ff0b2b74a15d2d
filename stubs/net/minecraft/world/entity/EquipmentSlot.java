// Stand-in for the host's EquipmentSlot: only the members this mod calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
