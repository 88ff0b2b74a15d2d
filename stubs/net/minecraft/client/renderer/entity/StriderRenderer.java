// Stand-in for the host's StriderRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class StriderRenderer {
}
