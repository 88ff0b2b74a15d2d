// Stand-in for the host's CustomModelData: only the members this mod calls.
package net.minecraft.world.item.component;

public class CustomModelData {
}
