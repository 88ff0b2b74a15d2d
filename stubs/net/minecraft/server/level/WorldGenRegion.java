// Stand-in for the host's WorldGenRegion: only the members this mod calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
