// Stand-in for the host's ItemInteractionResult: only the members this mod calls.
package net.minecraft.world;

public class ItemInteractionResult {
}
