// Stand-in for the host's CamelRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class CamelRenderer {
}
