// Stand-in for the host's ItemOverrides: only the members this mod calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
