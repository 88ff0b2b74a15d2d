// Stand-in for the host's CompassItemPropertyFunction: only the members this mod calls.
package net.minecraft.client.renderer.item;

public class CompassItemPropertyFunction {
}
