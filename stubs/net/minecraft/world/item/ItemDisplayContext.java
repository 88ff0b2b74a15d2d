// Stand-in for the host's ItemDisplayContext: only the members this mod calls.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
