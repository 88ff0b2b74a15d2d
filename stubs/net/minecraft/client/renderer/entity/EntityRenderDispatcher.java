// Stand-in for the host's EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
