// Stand-in for the host's LlamaRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class LlamaRenderer {
}
