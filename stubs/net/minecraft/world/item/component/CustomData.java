// Stand-in for the host's CustomData: only the members this mod calls.
package net.minecraft.world.item.component;

public class CustomData {
}
