// Stand-in for the host's HorseMarkingLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class HorseMarkingLayer {
}
