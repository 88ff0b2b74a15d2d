// Stand-in for the host's BiomeColors: only the members this mod calls.
package net.minecraft.client.renderer;

public class BiomeColors {
}
