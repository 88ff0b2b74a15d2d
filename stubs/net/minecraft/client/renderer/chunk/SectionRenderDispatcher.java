// Stand-in for the host's SectionRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
}
