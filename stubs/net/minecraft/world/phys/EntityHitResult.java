// Stand-in for the host's EntityHitResult: only the members this mod calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
