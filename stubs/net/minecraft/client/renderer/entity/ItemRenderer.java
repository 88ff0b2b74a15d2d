// Stand-in for the host's ItemRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
