// Stand-in for the host's Tool: only the members this mod calls.
package net.minecraft.world.item.component;

public class Tool {
}
