// Stand-in for the host's DimensionSpecialEffects: only the members this mod calls.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
}
