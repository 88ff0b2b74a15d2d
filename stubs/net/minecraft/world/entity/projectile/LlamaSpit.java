// Stand-in for the host's LlamaSpit: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class LlamaSpit {
}
