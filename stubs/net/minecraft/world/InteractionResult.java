// Stand-in for the host's InteractionResult: only the members this mod calls.
package net.minecraft.world;

public class InteractionResult {
}
