// Stand-in for the host's ServerLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}
