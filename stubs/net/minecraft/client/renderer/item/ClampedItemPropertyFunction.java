// Stand-in for the host's ClampedItemPropertyFunction: only the members this mod calls.
package net.minecraft.client.renderer.item;

public class ClampedItemPropertyFunction {
}
