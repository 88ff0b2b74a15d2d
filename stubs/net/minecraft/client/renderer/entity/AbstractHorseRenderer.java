// Stand-in for the host's AbstractHorseRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class AbstractHorseRenderer<T, U> {
}
