// Stand-in for the host's WorldData: only the members this mod calls.
package net.minecraft.world.level.storage;

public class WorldData {
}
