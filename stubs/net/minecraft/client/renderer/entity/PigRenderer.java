// Stand-in for the host's PigRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class PigRenderer {
}
