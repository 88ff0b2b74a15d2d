// Stand-in for the host's WolfRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class WolfRenderer {
}
