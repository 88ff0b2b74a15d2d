// Stand-in for the host's ArmorMaterial: only the members this mod calls.
package net.minecraft.world.item;

public class ArmorMaterial {
}
