// Stand-in for the host's ChestedHorseRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ChestedHorseRenderer<T> {
}
