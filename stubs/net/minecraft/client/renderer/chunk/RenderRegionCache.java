// Stand-in for the host's RenderRegionCache: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
