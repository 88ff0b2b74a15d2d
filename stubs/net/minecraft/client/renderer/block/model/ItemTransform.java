// Stand-in for the host's ItemTransform: only the members this mod calls.
package net.minecraft.client.renderer.block.model;

public class ItemTransform {
}
