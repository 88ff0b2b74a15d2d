// Stand-in for the host's NoopRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class NoopRenderer {
}
