// Stand-in for the host's ItemContainerContents: only the members this mod calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
