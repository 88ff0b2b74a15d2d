// Stand-in for the host's WorldBorder: only the members this mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
}
