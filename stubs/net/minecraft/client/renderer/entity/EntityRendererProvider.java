// Stand-in for the host's EntityRendererProvider: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public interface Context {
    }
}
