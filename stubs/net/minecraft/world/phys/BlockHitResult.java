// Stand-in for the host's BlockHitResult: only the members this mod calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
