// Stand-in for the host's PostChain: only the members this mod calls.
package net.minecraft.client.renderer;

public class PostChain {
}
