// Stand-in for the host's ServerLevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

public class ServerLevelAccessor {
}
