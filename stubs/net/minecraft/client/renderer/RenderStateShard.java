// Stand-in for the host's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
