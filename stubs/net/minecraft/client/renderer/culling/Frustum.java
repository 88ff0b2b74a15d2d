// Stand-in for the host's Frustum: only the members this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
