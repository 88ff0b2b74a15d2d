// Stand-in for the host's EntityCollisionContext: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
