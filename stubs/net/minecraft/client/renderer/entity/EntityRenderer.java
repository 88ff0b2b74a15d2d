// Stand-in for the host's EntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
